package sh.lilith.lilithchat.lib.deferred;

/** {@link sh.lilith.lilithchat.lib.async.TaskCallback} under this package's name. */
public interface TaskCallback<T> extends sh.lilith.lilithchat.lib.async.TaskCallback<T> {
}
