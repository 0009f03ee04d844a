/*
 * Carries a user's uid, nickname and avatar URL between React maps and JSON, with no database
 * storage. React maps use the key avatarUrl while JSON uses avatar_url, so one format's data
 * cannot be read with the other's keys.
 */
package sh.lilith.lilithchat.pojo;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

public class SimpleUserInfo implements ReactConvertible {
    public long uid;
    public String nickname;
    public String avatarUrl;

    public void updateFromMap(ReadableMap map) {
        uid = ReactMapFactory.getLong(map, "uid");
        nickname = ReactMapFactory.getString(map, "nickname");
        avatarUrl = ReactMapFactory.getString(map, "avatarUrl");
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createMap();
        if (null == map) return null;

        // uid is sent as a double, exact only up to 2^53.
        map.putDouble("uid", uid);
        map.putString("nickname", nickname);
        map.putString("avatarUrl", avatarUrl);

        return map;
    }

    public static SimpleUserInfo fromJson(JSONObject json) {
        if (null != json) {
            SimpleUserInfo simpleUserInfo = new SimpleUserInfo();
            // Missing keys give 0 for uid and an empty string for the text fields rather than
            // failing; a null argument returns null.
            simpleUserInfo.uid = json.optLong("uid");
            simpleUserInfo.nickname = json.optString("nickname");
            simpleUserInfo.avatarUrl = json.optString("avatar_url");

            return simpleUserInfo;
        }

        return null;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put("uid", this.uid);
            json.put("nickname", this.nickname);
            json.put("avatar_url", this.avatarUrl);

            return json;
        } catch (JSONException e) {
            // Unlike the persisted types, a put failure here yields null instead of a partial
            // object.
            e.printStackTrace();
        }

        return null;
    }
}
