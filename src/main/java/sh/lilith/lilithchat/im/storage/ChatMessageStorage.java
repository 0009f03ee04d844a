package sh.lilith.lilithchat.im.storage;

/**
 * The full store: the read side (MessageQuery2) and the write side (MessageCache).
 */
public interface ChatMessageStorage extends MessageCache, MessageQuery2 {
}
