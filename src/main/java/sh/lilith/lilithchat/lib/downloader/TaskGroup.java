package sh.lilith.lilithchat.lib.downloader;

/** Base of a group of tasks of one kind. */
public class TaskGroup<T> {
}
