/*
 * Same one-method body as the async version, typed to this package's emitter.
 */
package sh.lilith.lilithchat.lib.task;

/** {@link sh.lilith.lilithchat.lib.async.TaskBody} taking this package's {@link TaskEmitter}. */
public interface TaskBody<T> {
    void run(TaskEmitter<T> emitter);
}
