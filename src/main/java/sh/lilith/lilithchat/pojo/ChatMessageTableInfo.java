/*
 * Describes one stored partition of a conversation's messages, keyed by message type, target id,
 * partition id and timestamp, with its table name, id range and count kept alongside. compareTo
 * orders partitions of the same message type and target id by partition id alone, and returns
 * Integer.MAX_VALUE when either of those two values differs.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import sh.lilith.lilithchat.im.storage.ItemComparer;

@Table(name = "chat_msg_table_info")
public class ChatMessageTableInfo extends Model implements ItemComparer<ChatMessageTableInfo> {
    /**
     * Together with target_id, partition_id and timestamp this column forms one unique group, so
     * saving a row whose four values match an existing row replaces that row.
     */
    @Column(name = "msg_type", onUniqueConflicts = Column.ConflictAction.REPLACE,
            indexGroups = {"IDX_chat_msg_table_info1", "IDX_chat_msg_table_info2"},
            uniqueGroups = {"UNX_chat_msg_table_info"})
    public int msgType;

    @Column(name = "target_id", onUniqueConflicts = Column.ConflictAction.REPLACE,
            indexGroups = {"IDX_chat_msg_table_info1", "IDX_chat_msg_table_info2"},
            uniqueGroups = {"UNX_chat_msg_table_info"})
    public long targetId;

    @Column(name = "partition_id", onUniqueConflicts = Column.ConflictAction.REPLACE,
            indexGroups = {"IDX_chat_msg_table_info2"},
            uniqueGroups = {"UNX_chat_msg_table_info"})
    public int partitionId;

    @Column(name = "timestamp", onUniqueConflicts = Column.ConflictAction.REPLACE,
            indexGroups = {"IDX_chat_msg_table_info1"},
            uniqueGroups = {"UNX_chat_msg_table_info"})
    public long timestamp;

    @Column(name = "table_name")
    public String tableName;

    @Column(name = "min_msg_id", indexGroups = {"IDX_chat_msg_table_info"})
    public long minMessageId = -1;

    @Column(name = "max_msg_id", indexGroups = {"IDX_chat_msg_table_info"})
    public long maxMessageId = -1;

    @Column(name = "msg_count")
    public int messageCount = 0;

    @Override
    public int compareTo(ChatMessageTableInfo aChatMessageTableInfo) {
        // Infos of different conversations are not comparable
        if (this.msgType != aChatMessageTableInfo.msgType ||
                this.targetId != aChatMessageTableInfo.targetId) {
            return Integer.MAX_VALUE;
        }

        // Timestamp plays no part in the order: partitions 3 and 2 of the same type and target
        // give 1, and two rows sharing a partition id give 0.
        if (this.partitionId > aChatMessageTableInfo.partitionId) {
            return 1;
        } else if (this.partitionId < aChatMessageTableInfo.partitionId) {
            return -1;
        }

        return 0;
    }
}
