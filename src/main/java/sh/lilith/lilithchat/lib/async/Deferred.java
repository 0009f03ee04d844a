/*
 * Settles a value once and passes it down chains of callbacks. create runs the body synchronously,
 * and the body's emitter calls settle. then either queues a callback with its follower Deferred
 * or, once settled, applies it at once. settle moves the queued pairs out under the lock and
 * applies them outside it, settling each follower with the callback's result, so in
 * a.then(f).then(g) g receives what f returned. all joins many Deferreds by counting down as each
 * one's callback fires.
 */
package sh.lilith.lilithchat.lib.async;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that a task emits later. The body runs at once on the creating thread; the first emitted value settles
 * the Deferred, later emits are ignored. Callbacks added with {@link #then} run on the emitting thread, or at once
 * on the caller's thread when the value is already there.
 */
public class Deferred<T> {
    /**
     * callbacks and followers are parallel lists: index i of both comes from the same then call,
     * and settle relies on that pairing.
     */
    private final List<TaskCallback<T>> callbacks = new ArrayList<>();
    private final List<Deferred<T>> followers = new ArrayList<>();
    /**
     * Kept apart from value so that null can be a settled value.
     */
    private boolean settled;
    private T value;

    protected Deferred() {
    }

    public static <T> Deferred<T> create(TaskBody<T> body) {
        final Deferred<T> deferred = new Deferred<>();
        body.run(new TaskEmitter<T>() {
            @Override
            public void emit(T value) {
                deferred.settle(value);
            }
        });
        return deferred;
    }

    /** Settles with the values of all the given Deferreds, in their order, once the last one has emitted. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Deferred<Object[]> all(Deferred[] list) {
        final Deferred<Object[]> result = new Deferred<>();
        final Object[] values = new Object[list.length];
        final int[] left = {list.length};
        // With nothing to wait for no callback would ever fire, so the empty case settles here
        // with an empty array.
        if (list.length == 0) {
            result.settle(values);
        }
        for (int i = 0; i < list.length; i++) {
            final int index = i;
            list[i].then(new TaskCallback<Object>() {
                @Override
                public Object apply(Object value) {
                    boolean last;
                    // Callbacks may fire on different emitting threads, so the slot write and
                    // countdown share one lock and only the thread taking left to 0 settles
                    // result; e.g. b emits "x" (left 2 to 1), then a emits "y" (1 to 0) and result
                    // settles ["y", "x"].
                    synchronized (values) {
                        values[index] = value;
                        last = --left[0] == 0;
                    }
                    if (last) {
                        result.settle(values);
                    }
                    // Returning the value unchanged settles the follower of list[i] with it.
                    return value;
                }
            });
        }
        return result;
    }

    /** Settles with a one-element array holding the value of {@code deferred}. */
    public static Deferred<Object[]> wrap(Deferred<?> deferred) {
        return all(new Deferred[]{deferred});
    }

    /** Runs {@code callback} with the value; the returned Deferred settles with what the callback returns. */
    public Deferred<T> then(TaskCallback<T> callback) {
        Deferred<T> next = new Deferred<>();
        T current;
        // Checking settled and queueing under the same lock as settle means a callback is either
        // copied out by settle or sees the value, never lost in between.
        synchronized (this) {
            if (!settled) {
                callbacks.add(callback);
                followers.add(next);
                return next;
            }
            current = value;
        }
        // Runs on the caller's thread, outside the lock, so other threads are not blocked while
        // the callback works.
        next.settle(callback.apply(current));
        return next;
    }

    protected void settle(T value) {
        List<TaskCallback<T>> pending;
        List<Deferred<T>> nexts;
        synchronized (this) {
            // Only the first settle counts; later emits return here and leave value unchanged.
            if (settled) {
                return;
            }
            settled = true;
            this.value = value;
            // The lists are copied under the lock so the callbacks run without holding it, and a
            // then arriving meanwhile sees settled and applies its callback directly.
            pending = new ArrayList<>(callbacks);
            nexts = new ArrayList<>(followers);
            callbacks.clear();
            followers.clear();
        }
        for (int i = 0; i < pending.size(); i++) {
            nexts.get(i).settle(pending.get(i).apply(value));
        }
    }
}
