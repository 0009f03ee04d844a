/*
 * Defines the single cross-process result callback and its binder base. A RemoteCallbackBase
 * subclass implements onResult and is sent as its binder. The receiving process wraps that binder
 * with asInterface, and calls on the wrapper are marshalled by RemoteService.BinderCodec into
 * transaction 1, which onTransact decodes and runs on the base object.
 */
package com.galnotra.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程结果回调（AIDL 风格）。SDK 进程通过它把异步结果交回主进程。
 */
public interface RemoteCallback extends IInterface {

    String DESCRIPTOR = "com.galnotra.sdk.RemoteCallback";

    void onResult(boolean success, int code, Bundle data) throws RemoteException;

    /**
     * Binder side of a callback: the object handed to the SDK process.
     */
    abstract class RemoteCallbackBase extends Binder implements RemoteCallback {

        public RemoteCallbackBase() {
            // Registering under DESCRIPTOR lets queryLocalInterface return this object, so callers
            // in the same process skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local callback itself when the binder lives in this process, otherwise a proxy that
         * forwards each call through the binder.
         */
        public static RemoteCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteCallback) {
                return (RemoteCallback) local;
            }
            return RemoteService.BinderCodec.proxy(binder, DESCRIPTOR, RemoteCallback.class);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (RemoteService.BinderCodec.dispatch(this, DESCRIPTOR, RemoteCallback.class, code, data, reply)) {
                return true;
            }
            // Codes BinderCodec does not claim, such as Binder's own interface queries, get the
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
