package sh.lilith.lilithchat.common.db;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageCursor;

public final class DbKeys {

    /**
     * A month is a fixed 30 days; monthStart(2) = 5184000000 ms.
     */
    public static long monthStart(int monthIndex) {
        return monthIndex * 30L * 24L * 3600L * 1000L;
    }

    // high goes into the upper 32 bits, low into the lower 32 bits
    public static long packKey(MessageKey key) {
        // The mask stops a negative low from sign-extending over high: high 1 and low -1 give
        // 0x00000001FFFFFFFF.
        return ((long) key.high) << 32 | ((long) key.low) & 0xffffffffL;
    }

    public static MessageKey unpackKey(long key) {
        // low comes back unsigned (0..4294967295), so a packed low of -1 unpacks as 4294967295.
        return new MessageKey((int) (key >>> 32), key & 0xffffffffL);
    }

    public static MessageKey keyOf(MessageCursor cursor) {
        return unpackKey(cursor.getKey());
    }

    public static int monthIndex(long timestamp) {
        // The inverse of monthStart: 5184000000 ms gives 2. The int product 86400000 fits before
        // it is widened by 30L.
        return (int) ((timestamp / (1000 * 24 * 3600 * 30L)));
    }

    public static String tableNameFor(ConversationKey convKey, long monthId) {
        // For example, type 1, target 42 and month 600 give "chat_msg_internal_1_42_600".
        return "chat_msg_internal_" + convKey.type + '_' + convKey.targetId + '_' + monthId;
    }

    public static String indexNameFor(String tableSuffix) {
        return "IDX_chat_msg_internal_" + tableSuffix;
    }

    public static class MessageKey {
        public int high;
        public long low;

        public MessageKey(int high, long low) {
            this.high = high;
            this.low = low;
        }
    }

}
