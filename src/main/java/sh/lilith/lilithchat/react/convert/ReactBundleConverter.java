/*
 * Turns React bridge maps, arrays and org.json objects into Android Bundles and turns a Bundle
 * back into a bridge map, recursing through nested maps and arrays. The inbound paths share
 * arrayToList for arrays and putObject for storing a typed value, so a type rule changed there
 * affects several entry points. Bridge numbers always land as doubles, while the JSON path keeps
 * Integer values as ints.
 */
package sh.lilith.lilithchat.react.convert;

import android.os.Bundle;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * Converts launch properties between Bundles (what the root view takes) and bridge maps / JSON.
 * Nested maps become nested Bundles; arrays become lists (strings, numbers) or Bundles keyed by
 * index (maps, mixed values).
 */
public class ReactBundleConverter {

    /**
     * A null map from the factory is returned as is, and a null bundle yields an empty map rather
     * than null; nested Bundles recurse, Lists become arrays and every other value is left to
     * ReactMapFactory.putValue.
     */
    public static WritableMap toWritableMap(Bundle bundle) {
        WritableMap map = ReactMapFactory.createMap();
        if (map == null || bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                map.putMap(key, toWritableMap((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, listToWritableArray((List<?>) value));
            } else {
                ReactMapFactory.putValue(map, key, value);
            }
        }
        return map;
    }

    /**
     * Checks run in order, so a null item becomes a JS null before any type test; numbers of any
     * width become doubles, e.g. Integer 7 becomes 7.0, and an item of an unlisted type is sent as
     * its toString() text.
     */
    private static WritableArray listToWritableArray(List<?> list) {
        WritableArray array = ReactMapFactory.createArray();
        for (Object item : list) {
            if (item == null) {
                array.pushNull();
            } else if (item instanceof String) {
                array.pushString((String) item);
            } else if (item instanceof Boolean) {
                array.pushBoolean((Boolean) item);
            } else if (item instanceof Bundle) {
                array.pushMap(toWritableMap((Bundle) item));
            } else if (item instanceof Number) {
                array.pushDouble(((Number) item).doubleValue());
            } else if (item instanceof List) {
                array.pushArray(listToWritableArray((List<?>) item));
            } else {
                array.pushString(item.toString());
            }
        }
        return array;
    }

    public static Bundle toBundle(WritableMap map) {
        // A null map gives null, not an empty Bundle.
        return readableToBundle(map);
    }

    private static Bundle readableToBundle(ReadableMap map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        ReadableMapKeySetIterator it = map.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            switch (map.getType(key)) {
                // A JS null is kept as a present key with a null String value, so containsKey(key)
                // stays true.
                case Null:
                    bundle.putString(key, null);
                    break;
                case Boolean:
                    bundle.putBoolean(key, map.getBoolean(key));
                    break;
                case Number:
                    // Every bridge number becomes a double, so a 3 from JS reads back as 3.0 and
                    // getInt(key) returns its default instead.
                    bundle.putDouble(key, map.getDouble(key));
                    break;
                case String:
                    bundle.putString(key, map.getString(key));
                    break;
                case Map:
                    bundle.putBundle(key, readableToBundle(map.getMap(key)));
                    break;
                case Array:
                    // Arrays are stored as a serializable ArrayList built by arrayToList, not as a
                    // Bundle keyed by index.
                    bundle.putSerializable(key, arrayToList(map.getArray(key)));
                    break;
            }
        }
        return bundle;
    }

    /** The array's items under the keys "0", "1", ... */
    public static Bundle toBundle(WritableArray array) {
        if (array == null) {
            return null;
        }
        // Example: ["a", 2, null] gives {"0": "a", "1": 2.0, "2": null}; the number stays a double
        // because arrayToList reads every bridge number with getDouble, so putObject never reaches
        // its Integer branch here.
        Bundle bundle = new Bundle();
        ArrayList<Object> items = arrayToList(array);
        for (int i = 0; i < items.size(); i++) {
            putObject(bundle, String.valueOf(i), items.get(i));
        }
        return bundle;
    }

    /**
     * Mirrors readableToBundle item by item: maps become Bundles, nested arrays become nested
     * lists and nulls stay as null entries, so list positions match the array's indexes.
     */
    private static ArrayList<Object> arrayToList(ReadableArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Null:
                    list.add(null);
                    break;
                case Boolean:
                    list.add(array.getBoolean(i));
                    break;
                case Number:
                    list.add(array.getDouble(i));
                    break;
                case String:
                    list.add(array.getString(i));
                    break;
                case Map:
                    list.add(readableToBundle(array.getMap(i)));
                    break;
                case Array:
                    list.add(arrayToList(array.getArray(i)));
                    break;
            }
        }
        return list;
    }

    /**
     * Each value goes through fromJson and then putObject, e.g. {"n": 5, "big": 5000000000, "x":
     * null} gives int 5, double 5.0E9 and a null String, because org.json holds 5 as an Integer
     * and 5000000000 as a Long.
     */
    public static Bundle toBundle(JSONObject json) {
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putObject(bundle, key, fromJson(json.opt(key)));
        }
        return bundle;
    }

    /**
     * Objects become Bundles, arrays become ArrayLists of converted items and JSONObject.NULL
     * becomes a Java null; strings, booleans and numbers pass through unchanged.
     */
    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toBundle((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(fromJson(json.opt(i)));
            }
            return list;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * The Integer check must stay ahead of the Number check or ints would be stored as doubles;
     * Long, Double and other Numbers all become doubles, and only ArrayList is kept as a list, so
     * another List type is stored as its toString() text.
     */
    private static void putObject(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Number) {
            bundle.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof Bundle) {
            bundle.putBundle(key, (Bundle) value);
        } else if (value instanceof ArrayList) {
            bundle.putSerializable(key, (ArrayList<?>) value);
        } else {
            bundle.putString(key, value.toString());
        }
    }
}
