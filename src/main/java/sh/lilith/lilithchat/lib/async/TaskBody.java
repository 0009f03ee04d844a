/*
 * One-method body that Deferred.create runs at once with an emitter settling it.
 */
package sh.lilith.lilithchat.lib.async;

/** The work of a {@link Deferred}; it ends by emitting its value, from any thread. */
public interface TaskBody<T> {
    void run(TaskEmitter<T> emitter);
}
