/*
 * Binds to the advertising id service, waits on the calling thread for its binder, and reads two
 * values through raw binder transactions. fetchAdInfo handles the binding, the wait and the
 * cleanup. readId and readLimitAdTracking each write the interface token and a transaction code
 * into a request parcel and then parse the reply. Once a bind succeeds, the service is unbound on
 * every path, including a timeout or a remote exception.
 */
package com.galnotra.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising id and the "limit ad tracking" flag from Google Play services'
 * advertising id service. Blocks, so it must not run on the main thread; throws when Play
 * services or its service is not available.
 */
public class AdvertisingHelper {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Immutable pair of results; its constructor is package-private, so values are built here.
     */
    public static final class AdvertisingInfo {
        private final String adId;
        private final boolean limitAdTracking;

        AdvertisingInfo(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdId() {
            return adId;
        }

        public boolean isLimitAdTracking() {
            return limitAdTracking;
        }
    }

    public static AdvertisingInfo fetchAdInfo(Context context) throws Exception {
        // ServiceConnection callbacks arrive on the main thread, so waiting for the binder there
        // would block until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException when Play services is not installed, and fetchAdInfo passes
        // that on to its caller.
        context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);

        // Capacity one keeps only the first binder; offer drops any later one without blocking the
        // main thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // When the bind fails, this throws before the try block, so no unbind is attempted.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Advertising id service not available");
        }
        try {
            // Waits at most 10 seconds; an interrupt throws InterruptedException out of
            // fetchAdInfo, and the service is still unbound in finally.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IllegalStateException("Advertising id service did not connect");
            }
            return new AdvertisingInfo(readId(binder), readLimitAdTracking(binder));
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Transaction 1 carries only the interface token; the reply starts with an exception header,
     * which readException rethrows, followed by the id string.
     */
    private static String readId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels come from a pool and are returned to it on every path.
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean readLimitAdTracking(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            binder.transact(2, data, reply, 0);
            reply.readException();
            // Any non-zero int in the reply means ad tracking is limited.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
