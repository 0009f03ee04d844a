/*
 * Records a friend request sent to another user, one row per target uid because a repeat save with
 * the same uid replaces the row. Unlike NewFriendReq, requestId is read and written as a number,
 * both in React maps and in JSON.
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

@Table(name = "new_friend_req_to_others")
public class NewFriendReqToOthers extends Model implements ReactConvertible {
    @Column(name = "uid", onUniqueConflicts = Column.ConflictAction.REPLACE,
            uniqueGroups = "IDX_uid")
    public long uid;

    @Column(name = "request_id")
    public long requestId;

    @Column(name = "timestamp")
    public long timestamp;

    public void updateFromMap(ReadableMap map) {
        uid = ReactMapFactory.getLong(map, "uid");
        timestamp = ReactMapFactory.getLong(map, "timestamp");
        requestId = ReactMapFactory.getLong(map, "requestId");
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createMap();
        // Null from the factory is passed straight back to the caller.
        if (null == map) return null;

        // All three longs go out as doubles, so ids or timestamps beyond 2^53 are rounded.
        map.putDouble("uid", uid);
        map.putDouble("timestamp", timestamp);
        map.putDouble("requestId", requestId);

        return map;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("uid", uid);
            json.put("timestamp", timestamp);
            json.put("requestId", requestId);
        } catch (JSONException e) {
            // On failure the partly built object is still returned.
            e.printStackTrace();
        }

        return json;
    }
}
