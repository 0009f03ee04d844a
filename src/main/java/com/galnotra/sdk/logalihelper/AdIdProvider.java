/*
 * fetchAdIdInfo binds to the service and waits on a one-slot queue that BinderConnection fills
 * from the binding callback. It then sends one raw binder transaction and reads the id from the
 * reply. The unbind sits in a finally block, so it runs after every bind that succeeded, whether
 * the call then succeeds or fails.
 */
package com.galnotra.sdk.logalihelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from the Google Play services advertising-id service over its binder.
 * Blocks while binding, so it must not run on the main thread; any failure is thrown to the
 * caller.
 */
public class AdIdProvider {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    public static final class AdIdInfo {
        private final String id;

        AdIdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static AdIdInfo fetchAdIdInfo(Context context) throws Exception {
        // Checked first because binding callbacks arrive on the main thread. Waiting there would
        // block the very thread that must deliver the binder, so the poll could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("fetchAdIdInfo must not be called on the main thread");
        }
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        BinderConnection connection = new BinderConnection();
        // A false return means the system found no service it could bind for this intent, so
        // nothing is waited for.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("advertising id service not available");
        }
        try {
            // Waits at most BIND_TIMEOUT_SECONDS (10). poll returns null on timeout, which becomes
            // an IOException.
            IBinder binder = connection.binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("advertising id service did not connect");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The interface token has to match the service's descriptor for the remote side to
                // accept the transaction.
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the id string is
                // read.
                reply.readException();
                return new AdIdInfo(reply.readString());
            } finally {
                // Both parcels go back to the pool even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Runs after success, timeout and errors alike, so every bind made here is paired with
            // an unbind.
            context.unbindService(connection);
        }
    }

    private static final class BinderConnection implements ServiceConnection {
        /**
         * With capacity 1, offer keeps the first binder and drops any later one without blocking
         * the callback.
         */
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binders.offer(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
