/*
 * Holds a guild's id, name and abbreviation and converts it between three forms: server JSON (keys
 * "name" and "abbr_name"), JS bridge maps (keys "name" and "abbrName") and a JSON string. The
 * title field always travels under the key "name".
 */
package sh.lilith.lilithchat.pojo;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/** A user's guild (club): id, name (shown as the title) and abbreviation. */
public class GuildInfo implements ReactConvertible {
    public long id;
    public String title;
    public String abbrName;

    public GuildInfo() {
    }

    /**
     * optLong and optString give 0 and "" for missing keys, so partial JSON still builds an
     * object; a null json throws NullPointerException.
     */
    public GuildInfo(JSONObject json) {
        id = json.optLong("id");
        title = json.optString("name");
        abbrName = json.optString("abbr_name");
    }

    public void updateFromMap(ReadableMap map) {
        if (map == null)
            return;
        id = ReactMapFactory.getLong(map, "id");
        title = ReactMapFactory.getString(map, "name");
        abbrName = ReactMapFactory.getString(map, "abbrName");
    }

    /**
     * Uses the same keys the JSON constructor reads, so with non-null fields new GuildInfo(new
     * JSONObject(toJson())) restores the same values.
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", title);
            o.put("abbr_name", abbrName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createWritableMap();
        if (map == null)
            return null;
        // The id goes out as a double, exact only up to 2^53.
        map.putDouble("id", id);
        map.putString("name", title);
        map.putString("abbrName", abbrName);
        return map;
    }
}
