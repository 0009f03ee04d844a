/*
 * Looks up and saves GroupMemberInfo rows through ActiveAndroid. Before Cache is initialized, the
 * lookup returns null and the save does nothing.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import sh.lilith.lilithchat.pojo.GroupMemberInfo;

/** Cached group members (group_member_info), one row per group and user id. */
public final class GroupMemberInfoDao {

    private GroupMemberInfoDao() {
    }

    public static GroupMemberInfo getGroupMemberInfo(long groupId, long uid) {
        if (!Cache.isInitialized())
            return null;
        // executeSingle gives one matching row, or null when there is none.
        return new Select().from(GroupMemberInfo.class).where("group_id=? AND uid=?", groupId, uid).executeSingle();
    }

    public static void saveGroupMemberInfo(GroupMemberInfo info) {
        if (!Cache.isInitialized() || info == null)
            return;
        info.save();
    }
}
