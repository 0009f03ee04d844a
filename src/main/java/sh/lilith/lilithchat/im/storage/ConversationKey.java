/*
 * Works as a value key in hash maps and sets: equals and hashCode use only type and targetId, and
 * the alias fields are copied from them once, in the constructor.
 */
package sh.lilith.lilithchat.im.storage;

/**
 * A conversation: its type (user, group, ...) and its target id. Immutable, so the alias field
 * names some callers read (msgType/chatType for type, senderId for targetId) always agree.
 */
public class ConversationKey {

    public final int type;
    public final int msgType;
    public final int chatType;
    public final long targetId;
    public final long senderId;

    protected ConversationKey(int type, long targetId) {
        this.type = type;
        this.msgType = type;
        this.chatType = type;
        this.targetId = targetId;
        this.senderId = targetId;
    }

    public static ConversationKey of(int type, long targetId) {
        return new ConversationKey(type, targetId);
    }

    /**
     * Same result as of.
     */
    public static ConversationKey create(int type, long targetId) {
        return of(type, targetId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof lets a ChatKey and a ConversationKey with equal values compare equal in
        // either direction.
        if (!(o instanceof ConversationKey))
            return false;
        ConversationKey that = (ConversationKey) o;
        return type == that.type && targetId == that.targetId;
    }

    @Override
    public int hashCode() {
        // Folds targetId into an int the same way Long.hashCode does.
        return 31 * type + (int) (targetId ^ (targetId >>> 32));
    }

    @Override
    public String toString() {
        // Example: type 1 and target 42 print as 1_42.
        return type + "_" + targetId;
    }
}
