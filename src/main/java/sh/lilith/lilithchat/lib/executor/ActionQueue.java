/*
 * Serial executor. start creates one thread that takes actions from a blocking queue and runs
 * them. post adds to the queue from any thread, and release stops accepting, drops what is waiting
 * and interrupts the thread.
 */
package sh.lilith.lilithchat.lib.executor;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A serial queue: one named thread runs the posted actions one at a time, in the order they came. Actions posted
 * before {@link #start()} wait for it; {@link #release()} ends the thread after the action it is running.
 */
public class ActionQueue {
    private final String name;
    private final LinkedBlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
    private Thread thread;
    /**
     * volatile so post and the worker loop see release without taking the lock.
     */
    private volatile boolean released;

    public ActionQueue(String name) {
        this.name = name;
    }

    public synchronized void start() {
        // A second start is ignored; a start after release makes a thread whose loop ends at once.
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!released) {
                    try {
                        actions.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable t) {
                        sh.lilith.lilithchat.lib.log.Logger.error("%s: action failed: %s", name, t);
                    }
                }
            }
        }, name);
        thread.start();
    }

    public void post(Runnable action) {
        if (!released) {
            actions.offer(action);
        }
    }

    public void enqueue(Runnable action) {
        post(action);
    }

    public synchronized void release() {
        released = true;
        actions.clear();
        if (thread != null) {
            thread.interrupt();
        }
    }
}
