/*
 * Wraps the bridge's Arguments so that creating a map or array never throws, and reads bridge maps
 * and arrays leniently by converting between numbers and numeric strings. putValue is the single
 * entry point for storing an arbitrary Java value. For JSON values it calls ReactJsonConverter,
 * which in turn uses createMap, createArray and putValue, so the two classes recurse through each
 * other on nested JSON. All readers check for an absent or null entry first and return 0 or null
 * instead of throwing. No state is kept.
 */
package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.react.ReactConvertible;

/**
 * Creates bridge maps and arrays and reads values from them. Creation returns null when the
 * bridge is unavailable (callers check for it); reads of a missing or null key give 0 / null.
 */
public class ReactMapFactory {

    /**
     * Throwable is caught rather than only Exception, so even errors from loading the bridge
     * classes end as a null result.
     */
    public static WritableMap createMap() {
        try {
            return Arguments.createMap();
        } catch (Throwable t) {
            return null;
        }
    }

    public static WritableArray createArray() {
        try {
            return Arguments.createArray();
        } catch (Throwable t) {
            return null;
        }
    }

    public static WritableMap createWritableMap() {
        return createMap();
    }

    public static WritableArray createWritableArray() {
        return createArray();
    }

    /**
     * The source's entries are merged into a new map; the result is null without a bridge and
     * empty when source is null.
     */
    public static WritableMap copyMap(ReadableMap source) {
        WritableMap map = createMap();
        if (map != null && source != null) {
            map.merge(source);
        }
        return map;
    }

    /**
     * Puts any Java value under key: strings, numbers, booleans, bridge maps/arrays, JSON values
     * and ReactConvertible objects; anything else as its string form.
     */
    public static void putValue(WritableMap map, String key, Object value) {
        // map must be non-null; both Java null and JSONObject.NULL are stored as a bridge null.
        if (value == null || value == JSONObject.NULL) {
            map.putNull(key);
        } else if (value instanceof String) {
            map.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            map.putInt(key, ((Number) value).intValue());
        } else if (value instanceof Number) {
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof WritableMap) {
            map.putMap(key, (WritableMap) value);
        } else if (value instanceof WritableArray) {
            map.putArray(key, (WritableArray) value);
        } else if (value instanceof ReadableMap) {
            map.putMap(key, copyMap((ReadableMap) value));
        } else if (value instanceof ReactConvertible) {
            map.putMap(key, ((ReactConvertible) value).toWritableMap());
        } else if (value instanceof JSONObject) {
            try {
                map.putMap(key, ReactJsonConverter.toWritableMap((JSONObject) value));
            } catch (JSONException e) {
                map.putNull(key);
            }
        } else if (value instanceof JSONArray) {
            try {
                map.putArray(key, ReactJsonConverter.toWritableArray((JSONArray) value));
            } catch (JSONException e) {
                map.putNull(key);
            }
        } else {
            // Fallback for any other type; for example, a Character 'x' is stored as the string
            // "x".
            map.putString(key, value.toString());
        }
    }

    private static boolean has(ReadableMap map, String key) {
        // True only for a present, non-null key, so every getter treats a missing key and a null
        // key the same way.
        return map != null && map.hasKey(key) && !map.isNull(key);
    }

    public static String getString(ReadableMap map, String key) {
        if (!has(map, key)) {
            return null;
        }
        if (map.getType(key) == ReadableType.Number) {
            double d = map.getDouble(key);
            // A whole number prints without a fraction, so 42.0 reads as "42", while 2.5 reads as
            // "2.5".
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return map.getString(key);
    }

    public static int getInt(ReadableMap map, String key) {
        // The narrowing cast keeps only the low 32 bits, so a stored 4294967297 reads as 1.
        return (int) getLong(map, key);
    }

    public static long getLong(ReadableMap map, String key) {
        if (!has(map, key)) {
            return 0;
        }
        if (map.getType(key) == ReadableType.String) {
            // Numeric strings are accepted, so "15" and 15 both read as 15; other values are read
            // as a double and truncated toward zero, so 2.9 gives 2.
            return parseLong(map.getString(key));
        }
        return (long) map.getDouble(key);
    }

    public static double getDouble(ReadableMap map, String key) {
        if (!has(map, key)) {
            return 0;
        }
        if (map.getType(key) == ReadableType.String) {
            try {
                return Double.parseDouble(map.getString(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return map.getDouble(key);
    }

    public static ReadableMap getMap(ReadableMap map, String key) {
        // An entry of the wrong type gives null, just as a missing one does.
        if (!has(map, key) || map.getType(key) != ReadableType.Map) {
            return null;
        }
        return map.getMap(key);
    }

    public static int getIntAt(ReadableArray array, int index) {
        return (int) readLong(array, index);
    }

    public static long getLongAt(ReadableArray array, int index) {
        return readLong(array, index);
    }

    /** User ids come from JS either as numbers or, when too large for a double, as strings. */
    public static long readUserId(ReadableArray array, int index) {
        // String entries go through parseLong, which keeps every digit, while numeric entries pass
        // through a double first.
        return readLong(array, index);
    }

    public static long readLong(ReadableArray array, int index) {
        // A null array, a negative or out-of-range index, or a null entry all give 0 instead of
        // throwing.
        if (array == null || index < 0 || index >= array.size() || array.isNull(index)) {
            return 0;
        }
        if (array.getType(index) == ReadableType.String) {
            return parseLong(array.getString(index));
        }
        return (long) array.getDouble(index);
    }

    private static long parseLong(String s) {
        try {
            // The text is trimmed, and decimal text falls back to Double.parseDouble with
            // truncation: " 12 " gives 12, "1.9e3" gives 1900, "1.9" gives 1, and anything else
            // gives 0.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
