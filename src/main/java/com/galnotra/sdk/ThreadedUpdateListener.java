/*
 * Delivers updates to a subclass's onUpdate on a chosen thread. update calls through directly when
 * mHandler is null and otherwise posts the call to it; the handler defaults to the main looper.
 * setType picks the handler from one of the TYPE_ constants, and setHandler sets it directly.
 * updateInternal expects an Object[] whose first element is an Integer code, strips that element
 * and passes the rest as args.
 */
package com.galnotra.sdk;

import android.os.Handler;
import android.os.Looper;

public abstract class ThreadedUpdateListener {

    /**
     * Created when the listener is built, so the default is delivery on the main thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    public static final int TYPE_MAIN_THREAD_ASYNC = 0;

    public static final int TYPE_CURRENT_THREAD_SYNC = 1;

    public static final int TYPE_CURRENT_THREAD_ASYNC = 2;

    public static final int TYPE_SUB_THREAD_ASYNC = 3;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setType(int type) {
        switch (type) {
            case ThreadedUpdateListener.TYPE_MAIN_THREAD_ASYNC:
                mHandler = new Handler(Looper.getMainLooper());
                break;
            case ThreadedUpdateListener.TYPE_SUB_THREAD_ASYNC:
                mHandler = SdkRuntime.getInstance().getThreadManager()
                        .getSubThreadHandler();
                break;
            case ThreadedUpdateListener.TYPE_CURRENT_THREAD_SYNC:
                // A null handler makes update call onUpdate synchronously on the caller's thread.
                mHandler = null;
                break;
            case ThreadedUpdateListener.TYPE_CURRENT_THREAD_ASYNC:
                // Uses the calling thread's Looper, so setType must run on a thread that has one.
                mHandler = new Handler(Looper.myLooper());
                break;
            // An unknown type leaves the current handler unchanged.
            default:
                break;
        }
    }

    public final void update(final ObserverRegistry observer, final Object params) {
        if (null == mHandler) {
            updateInternal(observer, params);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateInternal(observer, params);
                }
            });
        }
    }

    private void updateInternal(ObserverRegistry observer, Object params) {
        // A null observer fails this check, so the update is dropped silently.
        if (!(observer instanceof ObserverRegistry)) return;
        if (!(params instanceof Object[])) return;
        Object[] objArr = (Object[]) params;
        // Example: [320, true, 1, map] becomes onUpdate(320, [true, 1, map]); an empty array or a
        // non-Integer first element is ignored.
        if (objArr.length <= 0) return;
        Object obj0 = objArr[0];
        if (!(obj0 instanceof Integer)) return;
        Object[] newArgs = new Object[objArr.length - 1];
        for (int i = 1; i < objArr.length; i++) {
            newArgs[i - 1] = objArr[i];
        }
        onUpdate((Integer) obj0, newArgs);
    }

    public abstract void onUpdate(int what, Object[] args);
}
