/*
 * Queries and registers ChatMessageTableInfo rows through ActiveAndroid, always filtered by a
 * ConversationKey's msgType and targetId and sorted by partition_id. getTables and listTables(key)
 * list all of a conversation's tables in ascending partition order, and getTable is find. The
 * other listTables overloads narrow the partition range on one or both sides.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pojo.ChatMessageTableInfo;

/**
 * The rows of chat_msg_table_info: one per message table (conversation and month partition).
 */
public class TableRegistry {

    /**
     * Bound with msgType, then targetId; extra conditions are appended with AND and bind after
     * them.
     */
    private static final String BY_KEY = "msg_type=? AND target_id=?";

    public static List<ChatMessageTableInfo> getAllTables() {
        return new Select().from(ChatMessageTableInfo.class).orderBy("partition_id ASC").execute();
    }

    public static List<ChatMessageTableInfo> getTables(ConversationKey key) {
        return listTables(key);
    }

    public static ChatMessageTableInfo getTable(ConversationKey key, int partitionId) {
        return find(key, partitionId);
    }

    public static ChatMessageTableInfo find(ConversationKey key, int partitionId) {
        return new Select().from(ChatMessageTableInfo.class)
                .where(BY_KEY + " AND partition_id=?", key.msgType, key.targetId, partitionId)
                .executeSingle();
    }

    /**
     * Builds and saves a new row on each call. The row's timestamp is DbKeys.monthStart of the
     * partition, and msgType and targetId come from the key.
     */
    public static ChatMessageTableInfo register(ConversationKey key, long tableId, int partitionId, String tableName) {
        ChatMessageTableInfo info = new ChatMessageTableInfo();
        info.msgType = key.msgType;
        info.targetId = key.targetId;
        info.partitionId = partitionId;
        info.timestamp = DbKeys.monthStart(partitionId);
        info.tableName = tableName;
        info.save();
        return info;
    }

    public static void clearTables(ConversationKey key) {
        new Delete().from(ChatMessageTableInfo.class).where(BY_KEY, key.msgType, key.targetId).execute();
    }

    public static List<ChatMessageTableInfo> listTables(ConversationKey key) {
        return listTables(key, true);
    }

    /**
     * true gives the smallest partition_id first, false the largest first.
     */
    public static List<ChatMessageTableInfo> listTables(ConversationKey key, boolean ascending) {
        return new Select().from(ChatMessageTableInfo.class)
                .where(BY_KEY, key.msgType, key.targetId)
                .orderBy(ascending ? "partition_id ASC" : "partition_id DESC")
                .execute();
    }

    /** The tables after the given one: newer ones, or older ones when reverse, nearest first. */
    public static List<ChatMessageTableInfo> listTables(ConversationKey key, long tableId, boolean reverse) {
        // tableId is compared with partition_id and is itself left out: with partitions 3, 5 and 7
        // and tableId 5, reverse gives [3] and otherwise [7].
        return new Select().from(ChatMessageTableInfo.class)
                .where(BY_KEY + (reverse ? " AND partition_id<?" : " AND partition_id>?"), key.msgType, key.targetId, tableId)
                .orderBy(reverse ? "partition_id DESC" : "partition_id ASC")
                .execute();
    }

    /** The tables strictly between two partitions, oldest first. */
    public static List<ChatMessageTableInfo> listTables(ConversationKey key, int fromPartition, int toPartition) {
        // Both bounds are excluded: with partitions 3, 5 and 7, the range 3 to 7 gives only [5].
        return new Select().from(ChatMessageTableInfo.class)
                .where(BY_KEY + " AND partition_id>? AND partition_id<?", key.msgType, key.targetId, fromPartition, toPartition)
                .orderBy("partition_id ASC")
                .execute();
    }

    /** The tables whose recorded id range may hold the message, oldest first. */
    public static List<ChatMessageTableInfo> findTablesByMessage(ConversationKey key, long msgId) {
        List<ChatMessageTableInfo> ret = new ArrayList<>();
        // Filters in memory over all of the conversation's tables, and a table whose minMessageId
        // is negative never matches. Example: min 10 and max 20 hold msgId 15 but not 21.
        // Overlapping ranges can return several tables.
        for (ChatMessageTableInfo t : listTables(key, true)) {
            if (t.minMessageId >= 0 && t.minMessageId <= msgId && t.maxMessageId >= msgId) {
                ret.add(t);
            }
        }
        return ret;
    }
}
