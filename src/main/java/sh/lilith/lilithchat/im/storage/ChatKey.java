/*
 * The constructor is private, so of is the only way to get one; equals and hashCode come from
 * ConversationKey.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * The name some callers use for a ConversationKey; equal to a ConversationKey of the same values.
 */
public class ChatKey extends ConversationKey {

    private ChatKey(int chatType, long targetId) {
        super(chatType, targetId);
    }

    public static ChatKey of(int chatType, long targetId) {
        return new ChatKey(chatType, targetId);
    }
}
