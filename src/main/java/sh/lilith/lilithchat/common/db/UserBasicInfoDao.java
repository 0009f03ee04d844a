/*
 * Wraps ActiveAndroid reads and saves of UserBasicInfo rows, and calls parseJsonFields on every
 * row it reads so callers get the parsed fields filled. Before Cache is initialized, reads give an
 * empty list or null and saves do nothing.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.UserBasicInfo;

/** Cached user infos (user_basic_info2), one row per user id; their JSON fields are parsed on read. */
public final class UserBasicInfoDao {

    private UserBasicInfoDao() {
    }

    public static List<UserBasicInfo> getAllUserBasicInfo() {
        if (!Cache.isInitialized())
            return new ArrayList<>();
        List<UserBasicInfo> list = new Select().from(UserBasicInfo.class).execute();
        // A null query result becomes an empty list, so callers can always iterate.
        if (list == null)
            return new ArrayList<>();
        for (UserBasicInfo info : list)
            info.parseJsonFields();
        return list;
    }

    public static UserBasicInfo getUserBasicInfo(long userId) {
        if (!Cache.isInitialized())
            return null;
        // The lookup key is user_id, not the row id.
        UserBasicInfo info = new Select().from(UserBasicInfo.class).where("user_id=?", userId).executeSingle();
        if (info != null)
            info.parseJsonFields();
        return info;
    }

    public static void saveUserBasicInfo(UserBasicInfo info) {
        if (!Cache.isInitialized() || info == null)
            return;
        info.save();
    }
}
