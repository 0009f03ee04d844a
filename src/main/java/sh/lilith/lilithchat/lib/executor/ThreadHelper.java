/*
 * A static front for one shared ThreadScheduler with 3 core and 5 maximum pool threads and 2
 * scheduler threads. Every method forwards to it, so the first call of any method builds the
 * pools, the main-thread handler and the work thread.
 */
package sh.lilith.lilithchat.lib.executor;

import android.os.Handler;

public class ThreadHelper {
    private static ThreadScheduler scheduler;

    private static ThreadScheduler getScheduler() {
        if (scheduler == null) {
            synchronized (ThreadHelper.class) {
                if (scheduler == null) {
                    // Passing 2 scheduler threads gives schedule and scheduleRepeating a pool to
                    // run on.
                    scheduler = new ThreadScheduler(3, 5, 2);
                }
            }
        }
        return scheduler;
    }

    public static void execute(Runnable runnable) {
        getScheduler().execute(runnable);
    }

    public static void schedule(long time, Runnable runnable) {
        getScheduler().scheduleDelayed(time, runnable);
    }

    public static void scheduleRepeating(long initDelayMs, long milliseconds, Runnable runnable) {
        getScheduler().scheduleRepeating(initDelayMs, milliseconds, runnable);
    }

    public static void postOnMainDelayed(long milliseconds, Runnable runnable) {
        getScheduler().postDelayed(milliseconds, runnable);
    }

    public static void removeFromMain(Runnable runnable) {
        getScheduler().removeCallbacks(runnable);
    }

    public static void postOnMain(Runnable runnable) {
        getScheduler().post(runnable);
    }

    /**
     * Returns the scheduler's handler bound to the main looper.
     */
    public static Handler getMainHandler() {
        return getScheduler().getHandler();
    }

    public static void runOnWorkThread(Runnable runnable) {
        getScheduler().runOnWorkThread(runnable);
    }

}
