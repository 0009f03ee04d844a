/*
 * Holds a friend request received from another user, stored as one database row per sender uid
 * because saving a second request from the same uid replaces the first through the unique REPLACE
 * rule. updateFromMap fills the request from a React map, and toWritableMap and toJson export the
 * same eight fields under the same camelCase keys.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

@Table(name = "new_friend_req")
public class NewFriendReq extends Model implements ReactConvertible {
    @Column(name = "uid", onUniqueConflicts = Column.ConflictAction.REPLACE,
            uniqueGroups = "IDX_uid")
    public long uid;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "request_id")
    public long requestId;
    @Column(name = "reqeust_msg")
    public String requestMsg;
    @Column(name = "request_source")
    public int requestSource;
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "status")
    public int status;

    public void updateFromMap(ReadableMap map) {
        uid = ReactMapFactory.getLong(map, "uid");
        nickname = ReactMapFactory.getString(map, "nickname");
        avatarUrl = ReactMapFactory.getString(map, "avatarUrl");
        // requestId arrives as a string and is parsed here, mirroring the string written out
        // below; a non-numeric string makes Long.valueOf throw NumberFormatException, which leaves
        // every field after uid, nickname and avatarUrl unchanged.
        requestId = Long.valueOf(ReactMapFactory.getString(map, "requestId"));
        requestMsg = ReactMapFactory.getString(map, "requestMsg");
        timestamp = ReactMapFactory.getLong(map, "timestamp");
        requestSource = ReactMapFactory.getInt(map, "requestSource");
        status = ReactMapFactory.getInt(map, "status");
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createMap();
        // Returns null, not an empty map, when the factory gives no map.
        if (null == map) return null;

        // uid and timestamp travel as doubles, so values above 2^53 lose precision.
        map.putDouble("uid", uid);
        map.putString("nickname", nickname);
        map.putString("avatarUrl", avatarUrl);
        map.putString("requestId", String.valueOf(requestId));
        map.putString("requestMsg", requestMsg);
        map.putDouble("timestamp", timestamp);
        map.putInt("requestSource", requestSource);
        map.putInt("status", status);

        return map;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("uid", uid);
            json.put("nickname", nickname);
            json.put("avatarUrl", avatarUrl);
            json.put("requestId", String.valueOf(requestId));
            json.put("requestMsg", requestMsg);
            json.put("timestamp", timestamp);
            json.put("requestSource", requestSource);
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
