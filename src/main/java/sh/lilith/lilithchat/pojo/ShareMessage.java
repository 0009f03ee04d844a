/*
 * Records a share card's id, type, state and time as an ActiveAndroid row; targetId and msgType
 * are plain fields without columns, so they are never stored in this table.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A share card from the game and whether it was sent (state). targetId/msgType come from the channel row. */
@Table(name = "share_messages2")
public class ShareMessage extends Model {
    /**
     * share_id and type form a unique group with IGNORE, so a new row with an existing pair is
     * dropped and the stored row and its state stay as they were.
     */
    @Column(name = "share_id", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"UNX_share_messages2"})
    public long shareMessageId;
    @Column(name = "type", onUniqueConflicts = Column.ConflictAction.IGNORE, uniqueGroups = {"UNX_share_messages2"})
    public int type;
    @Column(name = "state")
    public int state;
    @Column(name = "timestamp")
    public long timestamp;

    public long targetId;
    public int msgType;
}
