package sh.lilith.lilithchat.lib.task;

/** {@link sh.lilith.lilithchat.lib.async.TaskEmitter} under this package's name. */
public interface TaskEmitter<T> extends sh.lilith.lilithchat.lib.async.TaskEmitter<T> {
}
