/*
 * Holds an item together with a fixed deadline on the System.nanoTime clock, so the item can wait
 * in an ordering of Delayed values. The remaining delay shrinks as time passes, and items compare
 * by whichever expires first.
 */
package altenor.obfuscated.async;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

class DelayedItem<T> implements Delayed {
    private final T item;
    private final long deadlineNanos;

    DelayedItem(T item, long delay, TimeUnit unit) {
        this.item = item;
        // The deadline is set once, here. For example, a 500 ms delay made at nanoTime t expires
        // at t + 500,000,000.
        this.deadlineNanos = System.nanoTime() + unit.toNanos(delay);
    }

    T getItem() {
        return item;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Turns negative once the deadline has passed, which marks the item as due.
        return unit.convert(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
    }
}
