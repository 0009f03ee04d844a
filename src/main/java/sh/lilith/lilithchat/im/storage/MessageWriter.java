package sh.lilith.lilithchat.im.storage;

/**
 * The name some callers use for the write side; its nested types are MessageCache's.
 */
public interface MessageWriter extends MessageCache {
}
