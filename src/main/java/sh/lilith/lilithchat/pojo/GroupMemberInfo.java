/*
 * Stores one group member's nickname, avatar, role and timestamp as an ActiveAndroid row keyed by
 * group and user, and copies it to and from the JS bridge: updateFromMap overwrites every column
 * from a JS map and toWritableMap sends them all back.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/** A member of a group: the name and avatar the member uses there. */
@Table(name = "group_member_info")
public class GroupMemberInfo extends Model implements ReactConvertible {
    /**
     * groupId and uid share a unique group with REPLACE, so saving the same member of the same
     * group again replaces the earlier row.
     */
    @Column(name = "group_id", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_group_member_info"})
    public long groupId;
    @Column(name = "uid", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"UNX_group_member_info"})
    public long uid;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "role")
    public int role;
    @Column(name = "timestamp")
    public long timestamp;

    /**
     * A null map leaves the object unchanged; otherwise all six fields are overwritten, including
     * the key pair, so the object may then describe a different member.
     */
    public void updateFromMap(ReadableMap map) {
        if (map == null)
            return;
        groupId = ReactMapFactory.getLong(map, "groupId");
        uid = ReactMapFactory.getLong(map, "uid");
        nickname = ReactMapFactory.getString(map, "nickname");
        avatarUrl = ReactMapFactory.getString(map, "avatarUrl");
        role = ReactMapFactory.getInt(map, "role");
        timestamp = ReactMapFactory.getLong(map, "timestamp");
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createWritableMap();
        if (map == null)
            return null;
        // groupId, uid and timestamp are sent as doubles because the bridge has no long type; they
        // stay exact only up to 2^53.
        map.putDouble("groupId", groupId);
        map.putDouble("uid", uid);
        map.putString("nickname", nickname);
        map.putString("avatarUrl", avatarUrl);
        map.putInt("role", role);
        map.putDouble("timestamp", timestamp);
        return map;
    }
}
