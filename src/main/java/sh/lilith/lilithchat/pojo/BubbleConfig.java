/*
 * Holds four bubble items as JSON objects and converts them to and from React bridge maps under
 * the keys left_normal, left_pressed, right_normal and right_pressed. updateFromMap turns each
 * incoming map into JSON, and toWritableMap turns each non-null item back into a map. The parse
 * methods return their argument unchanged.
 */
package sh.lilith.lilithchat.pojo;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;
import sh.lilith.lilithchat.react.util.ReactJsonConverter;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/** The chat bubble images of a user: one item (its JSON object) per side and state. */
public class BubbleConfig implements ReactConvertible {
    public JSONObject leftNormal;
    public JSONObject leftPressed;
    public JSONObject rightNormal;
    public JSONObject rightPressed;

    public static JSONObject parseItem(JSONObject json) {
        return json;
    }

    public static JSONObject parseBubble(JSONObject json) {
        return parseItem(json);
    }

    public static JSONObject parse(JSONObject json) {
        return parseItem(json);
    }

    /**
     * A null map changes nothing. Otherwise all four fields are replaced, and a key whose map is
     * null or fails to convert gives null.
     */
    public void updateFromMap(ReadableMap map) {
        if (map == null)
            return;
        leftNormal = toJson(ReactMapFactory.getMap(map, "left_normal"));
        leftPressed = toJson(ReactMapFactory.getMap(map, "left_pressed"));
        rightNormal = toJson(ReactMapFactory.getMap(map, "right_normal"));
        rightPressed = toJson(ReactMapFactory.getMap(map, "right_pressed"));
    }

    private static JSONObject toJson(ReadableMap map) {
        try {
            return map == null ? null : ReactJsonConverter.toJsonObject(map);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null items are left out of the map rather than written as null. An item that fails to
     * convert is logged and also left out.
     */
    private static void put(WritableMap map, String key, JSONObject item) {
        if (item == null)
            return;
        try {
            map.putMap(key, ReactJsonConverter.convert(item));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = ReactMapFactory.createWritableMap();
        // Gives null when the factory gives no map.
        if (map == null)
            return null;
        put(map, "left_normal", leftNormal);
        put(map, "left_pressed", leftPressed);
        put(map, "right_normal", rightNormal);
        put(map, "right_pressed", rightPressed);
        return map;
    }
}
