/*
 * Keeps one count per (type, uid) pair as an ActiveAndroid row, where the type column holds an
 * UnreadCountType value number.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** Unread counters that are not conversations (e.g. new friend requests), per type and user. */
@Table(name = "unread_count")
public class UnreadCount extends Model {

    /**
     * getValue() gives 1 for NEW_FRIEND_REQUEST while ordinal() gives 0, so the stored type should
     * be compared with getValue().
     */
    public enum UnreadCountType {
        NEW_FRIEND_REQUEST(1);

        private final int value;

        UnreadCountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * type and uid form a unique group with REPLACE, so saving a count for an existing pair
     * replaces the old count.
     */
    @Column(name = "type", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_unread_count"})
    public int type;
    @Column(name = "uid", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_unread_count"})
    public long uid;
    @Column(name = "count")
    public int count;
}
