/*
 * Reads and deletes NewFriendReq rows through ActiveAndroid, either by uid or all at once. Before
 * Cache is initialized, reads give an empty list or null and delete does nothing.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.NewFriendReq;

/** Friend requests others sent to the user, newest first. */
public final class NewFriendReqDao {

    private NewFriendReqDao() {
    }

    public static List<NewFriendReq> getAllRequests() {
        if (!Cache.isInitialized())
            return new ArrayList<>();
        // Sorted by the timestamp column, largest first.
        return new Select().from(NewFriendReq.class).orderBy("timestamp DESC").execute();
    }

    public static NewFriendReq getRequest(long uid) {
        if (!Cache.isInitialized())
            return null;
        return new Select().from(NewFriendReq.class).where("uid=?", uid).executeSingle();
    }

    public static void deleteRequest(long uid) {
        if (!Cache.isInitialized())
            return;
        // Deletes every row with that uid, not only the one getRequest would return.
        new Delete().from(NewFriendReq.class).where("uid=?", uid).execute();
    }
}
