/*
 * Offers four places to run work: a general thread pool, an optional scheduled pool, a handler on
 * the main looper, and a single ActionQueue work thread started in the constructor. Each public
 * method forwards to exactly one of them.
 */
package sh.lilith.lilithchat.lib.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.lib.concurrent.NamedThreadFactory;

public class ThreadScheduler {

    private ExecutorService pool;
    private ScheduledThreadPoolExecutor scheduledPool;
    private Handler mainHandler;
    private ActionQueue workThread;

    public ThreadScheduler(int corePoolSize, int maximumPoolSize, int taskScheduled) {
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues tasks once the core
        // threads are busy rather than growing toward maximumPoolSize; idle threads above the core
        // count end after 60 seconds.
        pool = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(1)
        );
        // When taskScheduled is zero or less, scheduledPool stays null, so scheduleDelayed and
        // scheduleRepeating require a positive value here.
        if (taskScheduled > 0) {
            scheduledPool = new ScheduledThreadPoolExecutor(taskScheduled);
        }
        mainHandler = new Handler(Looper.getMainLooper());
        workThread = new ActionQueue(ThreadHelper.class.getName());
        workThread.start();
    }

    public void execute(Runnable runnable){
        pool.execute(runnable);
    }

    public void scheduleDelayed(long time, Runnable runnable){
        scheduledPool.schedule(runnable, time, TimeUnit.MILLISECONDS);
    }

    public void scheduleRepeating(long initialDelayMillis, long delayMillis, Runnable runnable){
        // Fixed delay: each run starts delayMillis after the previous run ends.
        scheduledPool.scheduleWithFixedDelay(runnable, initialDelayMillis, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void postDelayed(long milliseconds, Runnable runnable){
        mainHandler.postDelayed(runnable, milliseconds);
    }

    public void removeCallbacks(Runnable runnable){
        mainHandler.removeCallbacks(runnable);
    }

    public void post(Runnable runnable){
        mainHandler.post(runnable);
    }

    public Handler getHandler() {
        return mainHandler;
    }

    public void runOnWorkThread(Runnable runnable) {
        workThread.enqueue(runnable);
    }
}
