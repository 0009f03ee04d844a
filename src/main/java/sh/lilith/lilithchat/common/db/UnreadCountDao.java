/*
 * Reads and writes UnreadCount rows through ActiveAndroid, storing the type as type.getValue().
 * getUnreadCount adds up the count of every matching row, so it returns 0 before Cache is
 * initialized, when nothing matches, or when the query gives null.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.List;

import sh.lilith.lilithchat.pojo.UnreadCount;

/** Unread counters per type and user; uid 0 asks for the sum over all users of the type. */
public final class UnreadCountDao {

    private UnreadCountDao() {
    }

    public static int getUnreadCount(UnreadCount.UnreadCountType type, long uid) {
        if (!Cache.isInitialized())
            return 0;
        // Example: rows of one type with counts 2 and 3 for two users give 5 for uid 0.
        List<UnreadCount> rows = uid == 0
                ? new Select().from(UnreadCount.class).where("type=?", type.getValue()).execute()
                : new Select().from(UnreadCount.class).where("type=? AND uid=?", type.getValue(), uid).execute();
        int total = 0;
        if (rows != null)
            for (UnreadCount row : rows)
                total += row.count;
        return total;
    }

    public static void saveUnreadCount(UnreadCount.UnreadCountType type, long uid, int count) {
        if (!Cache.isInitialized())
            return;
        UnreadCount row = new UnreadCount();
        row.type = type.getValue();
        row.uid = uid;
        row.count = count;
        row.save();
    }
}
