/*
 * Lists, one ActiveAndroid row each, the conversations (target id and message type) that a share
 * card with a given id and type goes to.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A conversation a share card goes to. */
@Table(name = "share_messages_channel2")
public class ShareMessageChannel extends Model {
    /**
     * All four columns form one unique group with IGNORE, so adding the same card-to-conversation
     * pairing twice keeps a single row, while one card may still have rows for many conversations.
     */
    @Column(name = "share_id", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"UNX_share_messages_channel2"})
    public long shareMessageId;
    @Column(name = "type", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"UNX_share_messages_channel2"})
    public int type;
    @Column(name = "target_id", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"UNX_share_messages_channel2"})
    public long targetId;
    @Column(name = "msg_type", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"UNX_share_messages_channel2"})
    public int msgType;
}
