/*
 * Declares the write side of message storage: inserting, saving, updating and deleting single
 * messages, loading a batch, and clearing or deleting a whole conversation.
 */
package sh.lilith.lilithchat.im.storage;

import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.pojo.ChatMessage;

public interface MessageCache extends BaseStorage {

    void insertMessage(ChatMessage message);
    void saveMessage(ChatMessage message, MessageCallback callback);
    void updateMessage(ChatMessage message, MessageCallback callback);
    void deleteMessage(ChatMessage message);
    void loadMessages(List<ChatMessage> messages, MessageGroupCallback callback);
    void clearSession(ConversationKey key);
    void deleteSession(ConversationKey key);

    interface MessageCallback {
        void onMessage(ChatMessage message);
    }

    /**
     * Receives a loaded batch split into lists keyed by conversation.
     */
    interface MessageGroupCallback {
        void onMessagesGrouped(Map<ConversationKey, List<ChatMessage>> messages);
    }
}
