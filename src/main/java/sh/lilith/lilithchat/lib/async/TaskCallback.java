/*
 * The three default methods call each other in a cycle (apply, onAllDone, handle, apply), so an
 * implementation that overrides none recurses until StackOverflowError.
 */
package sh.lilith.lilithchat.lib.async;

/**
 * Gets the value of a settled {@link Deferred}; what it returns settles the Deferred that {@code then} gave back.
 * The callers name the one method {@code apply}, {@code onAllDone} or {@code handle}: each implementation
 * overrides one of them and the other two lead to it.
 */
public interface TaskCallback<T> {
    default T apply(T value) {
        return onAllDone(value);
    }

    default T onAllDone(T value) {
        return handle(value);
    }

    default T handle(T value) {
        return apply(value);
    }
}
