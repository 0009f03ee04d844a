/*
 * One-method sink; Deferred.create forwards each emit to settle, keeping only the first.
 */
package sh.lilith.lilithchat.lib.async;

/** Handed to a {@link TaskBody}: its first {@link #emit} settles the {@link Deferred}. */
public interface TaskEmitter<T> {
    void emit(T value);
}
