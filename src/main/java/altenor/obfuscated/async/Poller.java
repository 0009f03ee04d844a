/*
 * Runs a device sync for each user handed to it, after that user's delay, on the worker loop of
 * its queue base class. schedule raises the running flag and enqueues the user. loop takes users
 * one at a time, runs SyncDeviceTask synchronously on its own thread, and lowers the flag when
 * that sync returns or throws.
 */
package altenor.obfuscated.async;

import android.content.Context;

import altenor.obfuscated.model.UserInfo;
import altenor.obfuscated.ticket.SyncDeviceTask;

/**
 * Syncs the user and device with the server (SyncDeviceTask) each time a user is scheduled.
 */
public class Poller extends WorkerQueue<UserInfo> {
    private final Context context;
    /**
     * Volatile because the scheduling thread and the loop thread both write it, and readers may
     * sit on any thread.
     */
    private volatile boolean running;

    public Poller(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * True from scheduling until the sync has finished.
     */
    public boolean isRunning() {
        return running;
    }

    public void schedule(UserInfo user, long delayMs) {
        running = true;
        enqueue(user, delayMs);
    }

    @Override
    protected void loop() {
        while (true) {
            UserInfo user;
            try {
                user = take();
            } catch (InterruptedException e) {
                // Interruption while waiting is the only normal way out of the loop.
                break;
            }
            try {
                new SyncDeviceTask(context, user, false).run();
            } finally {
                // Reset in finally so a throwing sync still lowers the flag; the exception then
                // ends the loop.
                running = false;
            }
        }
    }
}
