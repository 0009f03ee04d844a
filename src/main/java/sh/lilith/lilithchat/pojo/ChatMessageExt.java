/*
 * Persists one ext_json string per message as an ActiveAndroid row in chat_message_ext; the type,
 * target and index columns together form the row's single unique key.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** The ext json of one message of a file-stored conversation, keyed by the message index. */
@Table(name = "chat_message_ext")
public class ChatMessageExt extends Model {
    /**
     * msgType, targetId and msgIndex share the unique group "UNX_chat_message_ext" with REPLACE,
     * so saving a second row with the same three values overwrites the first instead of failing.
     */
    @Column(name = "msg_type", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_chat_message_ext"})
    public int msgType;
    @Column(name = "target_id", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_chat_message_ext"})
    public long targetId;
    @Column(name = "msg_index", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_chat_message_ext"})
    public int msgIndex;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "ext_json")
    public String extJson;
}
