/*
 * Runs JS bundle update checks one at a time on a private HandlerThread, and parks checks whose
 * network condition is not met. schedule posts a job that accepts network type 1. A job whose
 * network type does not qualify is offered to pendingQueue. While the receiver is registered, a
 * connectivity broadcast drains that queue once NetworkMonitor reports a connection, and every job
 * re-posted from there no longer accepts type 1. A failed check that is not an
 * UpdateResponseException is retried after 20 seconds, also without type 1, and a successful one
 * unregisters the receiver.
 */
package sh.lilith.lilithchat.react.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.activeandroid.util.Log;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import sh.lilith.lilithchat.common.network.NetworkMonitor;
import sh.lilith.lilithchat.lib.downloader.DownloadManager;
import sh.lilith.lilithchat.lib.downloader.NetworkTypeUtils;

class BundleUpdateScheduler {
    /**
     * Weak so the scheduler does not keep a Context alive; volatile so a swap made by setContext
     * is seen by the handler thread.
     */
    private volatile WeakReference<Context> contextRef;
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Concurrent because jobs are offered on the handler thread while flushPending polls from the
     * thread that delivers the broadcast.
     */
    private final Queue<JSONObject> pendingQueue;
    private final BroadcastReceiver receiver;
    /**
     * Keeps the receiver from being registered twice, or unregistered when it was never
     * registered.
     */
    private boolean registered;

    BundleUpdateScheduler(Context context) {
        this.contextRef = new WeakReference<>(context);
        thread = new HandlerThread("JsBundleUpdateScheduler");
        // The thread must be started before getLooper is called, or there is no looper to build
        // the Handler on.
        thread.start();
        handler = new Handler(thread.getLooper());
        pendingQueue = new ConcurrentLinkedQueue<>();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flushPending();
            }
        };

        registered = false;

        // The shared DownloadManager is initialized here because JSBundleUpdater later hands its
        // download tasks to it.
        DownloadManager.getInstance().init(context);
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private Context getContext() {
        if(contextRef == null) return null;
        return contextRef.get();
    }

    void register() {
        final Context context = getContext();
        if(context == null) return;
        if(!registered) {
            // The flag is set before the call, so a registration that throws is not attempted
            // again by later register calls.
            registered = true;
            try {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(receiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void unregister() {
        final Context context = getContext();
        if(context == null) return;
        if(registered) {
            registered = false;
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void schedule(JSONObject meta) {
        // Jobs from schedule run at once, and this is the only entry point that accepts network
        // type 1.
        this.enqueue(meta, 0, true);
    }

    private void flushPending() {
        Context context = contextRef.get();
        boolean networkConnected = NetworkMonitor.isNetworkConnected(context);
        if (networkConnected) {
            // Drains every queued item and re-posts each one. An item whose network still does not
            // qualify goes back into the queue from the handler thread.
            for(;;) {
                JSONObject meta = pendingQueue.poll();
                if(meta == null) break;
                enqueue(meta, 0, false);
            }
        }
    }

    private void enqueue(final JSONObject meta, long initialDelay, final boolean ifAllowWifi) {
        if(meta == null) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int networkType = NetworkTypeUtils.getNetworkType(getContext());
                // Network type 2 always proceeds, and type 1 proceeds only for jobs that allow it.
                // Any other value parks the job in pendingQueue.
                if(networkType == 2 || (networkType == 1 && ifAllowWifi)) {
                    // fresh check for update
                    new JSBundleUpdater(getContext(), meta, new JSBundleUpdater.JSBundleUpdaterListener() {
                        @Override
                        public void onComplete(boolean ifSuccess, Exception mainException) {
                            if(ifSuccess) {
                                // Once a check succeeds, connectivity changes no longer drain the
                                // queue.
                                unregister();
                            } else {

                                if(mainException != null) {
                                    Log.e("JsBundleUpdateScheduler", "update failed", mainException);
                                }

                                // An UpdateResponseException means the server answered with a
                                // nonzero result, and it is not retried. Network, parsing and
                                // download errors, and a null exception, are retried after 20000
                                // ms.
                                if(!(mainException instanceof JSBundleUpdater.UpdateResponseException)) {
                                    enqueue(meta, 20000, false);
                                }
                            }
                        }
                    }).checkForUpdate();
                } else {
                    pendingQueue.offer(meta);
                }
            }
        };

        if(initialDelay <= 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(runnable, initialDelay);
        }
    }
}
