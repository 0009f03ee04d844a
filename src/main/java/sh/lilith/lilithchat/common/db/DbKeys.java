/*
 * Helps address chat messages stored in partitions. A timestamp maps to a 30-day "month" index,
 * each conversation and month gets its own table and index name, and a message key packs a
 * partition id into the high 32 bits of a long and a row id into the low 32. Most of the lower
 * methods are aliases for the earlier ones.
 */
package sh.lilith.lilithchat.common.db;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageCursor;

public final class DbKeys {

    /**
     * Multiplies in long arithmetic, e.g. monthIndex 2 gives 2 * 2,592,000,000 = 5,184,000,000 ms.
     */
    public static long monthStart(int monthIndex) {
        return monthIndex * 30L * 24L * 3600L * 1000L;
    }

    // high goes into the upper 32 bits, low into the lower 32 bits
    public static long packKey(MessageKey key) {
        // Example: high 2 and low 5 give 0x0000000200000005. The mask keeps only the low 32 bits
        // of low, so bits above that are dropped.
        return ((long) key.high) << 32 | ((long) key.low) & 0xffffffffL;
    }

    public static MessageKey unpackKey(long key) {
        // >>> recovers high even when its sign bit is set, and low comes back unsigned, in
        // 0..4294967295.
        return new MessageKey((int) (key >>> 32), key & 0xffffffffL);
    }

    public static MessageKey keyOf(MessageCursor cursor) {
        return unpackKey(cursor.getKey());
    }

    public static int monthIndex(long timestamp) {
        // The divisor 2,592,000,000 is computed as a long because of 30L. Example: 5,184,000,000
        // gives 2, and negative timestamps round toward zero.
        return (int) ((timestamp / (1000 * 24 * 3600 * 30L)));
    }

    public static String tableNameFor(ConversationKey convKey, long monthId) {
        // Example: type 1, target 42 and month 3 give "chat_msg_internal_1_42_3".
        return "chat_msg_internal_" + convKey.type + '_' + convKey.targetId + '_' + monthId;
    }

    public static String indexNameFor(String tableSuffix) {
        return "IDX_chat_msg_internal_" + tableSuffix;
    }

    public static long encode(MessageKey key) {
        return packKey(key);
    }

    public static MessageKey decode(MessageCursor cursor) {
        return keyOf(cursor);
    }

    public static MessageKey messageKey(MessageCursor cursor) {
        return keyOf(cursor);
    }

    public static int partitionOf(long timestamp) {
        return monthIndex(timestamp);
    }

    public static String tableName(ConversationKey convKey, long tableId) {
        return tableNameFor(convKey, tableId);
    }

    public static String fieldKey(String tableSuffix) {
        return indexNameFor(tableSuffix);
    }

    // the table id is the month partition itself; it is the last part of the table name
    public static long tableId(int partitionId) {
        return partitionId;
    }

    public static class MessageKey {
        public int high;
        public long low;
        public final int partitionId;
        public final long rowId;
        public final long tableId;

        public MessageKey(int high, long low) {
            this.high = high;
            this.low = low;
            // These three are fixed at construction; assigning the public high or low fields later
            // does not update them.
            this.partitionId = high;
            this.rowId = low;
            this.tableId = tableId(high);
        }
    }

}
