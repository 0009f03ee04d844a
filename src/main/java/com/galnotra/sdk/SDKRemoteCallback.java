/*
 * Moves result delivery onto the Android main thread: the final onResult posts a Runnable to the
 * main Looper that later calls onCallback with the same values.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 结果回调对象，onResult会转到主线程调用onCallback，基本功能参考基类：{@link RemoteCallback.RemoteCallbackBase}。<br>
 */
public abstract class SDKRemoteCallback extends RemoteCallback.RemoteCallbackBase implements GoogleSignOutCallback {
    
    @Override
    public final void onResult(final boolean isSuccess, final int code, final Bundle info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCallback(isSuccess, code, info);
            }
        });
    }
}
