/*
 * Same shape as NewFriendReqDao, over NewFriendReqToOthers rows and with a save added: lookups and
 * deletes by uid, and a list ordered by timestamp. Before Cache is initialized, reads give null or
 * an empty list and writes do nothing.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.NewFriendReqToOthers;

/** Friend requests the user sent to others, newest first. */
public final class NewFriendReqToOthersDao {

    private NewFriendReqToOthersDao() {
    }

    public static NewFriendReqToOthers getRequestToOthers(long uid) {
        if (!Cache.isInitialized())
            return null;
        // executeSingle returns one matching row, or null when the uid has none.
        return new Select().from(NewFriendReqToOthers.class).where("uid=?", uid).executeSingle();
    }

    public static void saveRequestToOthers(NewFriendReqToOthers req) {
        if (!Cache.isInitialized() || req == null)
            return;
        req.save();
    }

    public static List<NewFriendReqToOthers> getAllRequestsToOthers() {
        if (!Cache.isInitialized())
            return new ArrayList<>();
        return new Select().from(NewFriendReqToOthers.class).orderBy("timestamp DESC").execute();
    }

    public static void deleteRequestToOthers(long uid) {
        if (!Cache.isInitialized())
            return;
        // Deletes every row with that uid.
        new Delete().from(NewFriendReqToOthers.class).where("uid=?", uid).execute();
    }
}
