/*
 * Creates the daemon threads the chat session's executors run on. Each thread gets a numbered name
 * from a counter that is shared by every thread this factory makes.
 */
package altenor.obfuscated.session;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named daemon threads for the chat session's workers.
 */
public class SessionThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter starts at 0 and increments before use, so names run altenor-session-1, -2,
        // and so on.
        Thread thread = new Thread(runnable, "altenor-session-" + count.incrementAndGet());
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    }
}
