/*
 * Converts JSON trees into bridge WritableMap and WritableArray values, and bridge ReadableMap and
 * ReadableArray values back into org.json or plain Java values. Nested maps and arrays are handled
 * by recursion, so every level is built by the same methods. JSON-to-bridge conversion creates its
 * containers through ReactMapFactory and hands map scalars to ReactMapFactory.putValue, while
 * array scalars are pushed inline. Bridge-to-JSON conversion reads each entry by its ReadableType
 * and sends every number through number(), so whole numbers come back as Integer or Long rather
 * than Double. No state is kept and all methods are static.
 */
package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Converts between org.json values and bridge maps/arrays.
 */
public class ReactJsonConverter {

    /**
     * Same result and same JSONException as toWritableMap.
     */
    public static WritableMap convert(JSONObject json) throws JSONException {
        return toWritableMap(json);
    }

    public static WritableMap toWritableMap(JSONObject json) throws JSONException {
        // A null map means the bridge could not create one, and that null is returned as is, so
        // callers must check for it; a null json instead gives an empty map.
        WritableMap map = ReactMapFactory.createMap();
        if (map == null || json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays recurse; every other value, including JSONObject.NULL,
            // goes to putValue, which stores NULL as a bridge null.
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toWritableArray((JSONArray) value));
            } else {
                ReactMapFactory.putValue(map, key, value);
            }
        }
        return map;
    }

    public static WritableArray toWritableArray(JSONArray json) throws JSONException {
        // As in toWritableMap, a null array (no bridge) is returned unchanged and a null json
        // yields an empty array.
        WritableArray array = ReactMapFactory.createArray();
        if (array == null || json == null) {
            return array;
        }
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toWritableArray((JSONArray) value));
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    public static JSONObject toJsonObject(ReadableMap map) throws JSONException {
        // A null map yields an empty object, never null.
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            switch (map.getType(key)) {
                case Null:
                    json.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(key, map.getBoolean(key));
                    break;
                case Number:
                    // The bridge keeps every number as a double; number() restores whole values,
                    // so 3.0 is written as 3.
                    json.put(key, number(map.getDouble(key)));
                    break;
                case String:
                    json.put(key, map.getString(key));
                    break;
                case Map:
                    json.put(key, toJsonObject(map.getMap(key)));
                    break;
                case Array:
                    json.put(key, toJsonArray(map.getArray(key)));
                    break;
            }
        }
        return json;
    }

    public static JSONObject toJson(ReadableMap map) throws JSONException {
        return toJsonObject(map);
    }

    public static JSONArray toJsonArray(ReadableArray array) throws JSONException {
        JSONArray json = new JSONArray();
        if (array == null) {
            return json;
        }
        // Elements keep their order and follow the same type mapping as toJsonObject.
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null:
                    json.put(JSONObject.NULL);
                    break;
                case Boolean:
                    json.put(array.getBoolean(i));
                    break;
                case Number:
                    json.put(number(array.getDouble(i)));
                    break;
                case String:
                    json.put(array.getString(i));
                    break;
                case Map:
                    json.put(toJsonObject(array.getMap(i)));
                    break;
                case Array:
                    json.put(toJsonArray(array.getArray(i)));
                    break;
            }
        }
        return json;
    }

    /**
     * Plain Java values of the array; an array holding only strings comes back as a String[].
     */
    public static Object[] toObjectArray(ReadableArray array) {
        // The empty String[] matches what an empty array returns below, so callers see one shape
        // for "no values".
        if (array == null) {
            return new String[0];
        }
        // allStrings starts true, so an empty array also comes back as a String[] of length 0.
        boolean allStrings = true;
        Object[] values = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Boolean:
                    values[i] = array.getBoolean(i);
                    break;
                case Number:
                    values[i] = number(array.getDouble(i));
                    break;
                case String:
                    values[i] = array.getString(i);
                    break;
                case Map:
                    // Nested maps and arrays become HashMap and ArrayList through the bridge's own
                    // conversion, not through this class.
                    values[i] = array.getMap(i).toHashMap();
                    break;
                case Array:
                    values[i] = array.getArray(i).toArrayList();
                    break;
                // Null entries become null, and since null is not a String, a single null entry
                // makes the result a plain Object[].
                default:
                    values[i] = null;
            }
            // Example: ["a", "b"] keeps allStrings true, while ["a", 1.0] turns it false at index
            // 1, because 1.0 became Integer 1.
            allStrings &= values[i] instanceof String;
        }
        if (allStrings) {
            String[] strings = new String[values.length];
            // Copying into a real String[] lets callers cast the result to String[], which an
            // Object[] holding strings would not allow.
            System.arraycopy(values, 0, strings, 0, values.length);
            return strings;
        }
        return values;
    }

    /**
     * Whole doubles inside the bound become Integer when they fit in an int and Long otherwise;
     * anything else stays a Double. For example, 7.0 gives Integer 7, 3.0E9 gives Long 3000000000
     * and 2.5 gives Double 2.5.
     */
    private static Object number(double d) {
        // NaN fails the equality test and infinities fail the bound, so both are returned as
        // doubles.
        if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
            long l = (long) d;
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return (int) l;
            }
            return l;
        }
        return d;
    }
}
