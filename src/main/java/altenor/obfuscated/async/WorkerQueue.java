/*
 * Holds items in a DelayQueue, each wrapped in a DelayedItem with a delay in milliseconds.
 * Subclasses implement loop, which run calls on whatever thread runs this Runnable, and they call
 * take to block for the next due item.
 */
package altenor.obfuscated.async;

import android.content.Context;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public abstract class WorkerQueue<T> implements Runnable {

    private final DelayQueue<DelayedItem<T>> delayQueue = new DelayQueue<>();
    private final Context context;

    public WorkerQueue(Context context) {
        this.context = context;
    }

    protected abstract void loop();

    public void enqueue(T item, long delayInMillis) {
        DelayedItem<T> delayedItem = new DelayedItem<>(item, delayInMillis, TimeUnit.MILLISECONDS);
        delayQueue.offer(delayedItem);
    }

    protected T take() throws InterruptedException {
        DelayedItem<T> delayedItem = delayQueue.take();
        return delayedItem.getItem();
    }

    @Override
    public void run() {
        loop();
    }
}
