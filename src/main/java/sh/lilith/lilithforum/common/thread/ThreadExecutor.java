/*
 * Runs submitted tasks on one cached pool, which creates threads as needed and reuses idle ones.
 * Its threads are daemons named lilithforum-1, lilithforum-2 and so on, so they never keep the JVM
 * alive.
 */
package sh.lilith.lilithforum.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background pool of the forum.
 */
public final class ThreadExecutor {

    /**
     * Atomic because the factory may be called from several submitting threads at once.
     */
    private static final AtomicInteger count = new AtomicInteger();

    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "lilithforum-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadExecutor() {
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
