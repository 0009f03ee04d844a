/*
 * Joins MessageCache and MessageQuery2 into one type; its only method of its own routes a time
 * update through insertMessage.
 */
package sh.lilith.lilithchat.im.storage;

import sh.lilith.lilithchat.pojo.ChatMessage;

/**
 * The full store: the read side (MessageQuery2) and the write side (MessageCache).
 */
public interface ChatMessageStorage extends MessageCache, MessageQuery2 {

    /** Writes the message's time to its stored copy; the stores do it in insertMessage. */
    default void updateMessageTime(ChatMessage message) {
        insertMessage(message);
    }
}
