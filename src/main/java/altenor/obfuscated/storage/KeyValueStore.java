/*
 * Wraps one private SharedPreferences file for the kit's settings. Every write uses commit, which
 * is synchronous and reports success. Reads return fixed defaults when a key is absent.
 */
package altenor.obfuscated.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The kit's settings, kept in its own SharedPreferences file; writes are committed at once.
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        preferences = context.getSharedPreferences("__dk_settings", Context.MODE_PRIVATE);
    }

    public boolean putInt(String key, int value) {
        // commit writes on the calling thread and returns whether the write succeeded.
        return preferences.edit().putInt(key, value).commit();
    }

    public boolean putString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean putBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * The commit result is ignored here, unlike the put methods.
     */
    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public String getString(String key) {
        // Absent keys give null for strings, 0 for ints and false for booleans, so a stored 0 or
        // false looks the same as no value.
        return preferences.getString(key, null);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Tests presence only, so a key stored as false or 0 still counts as set.
     */
    public boolean hasFlag(String key) {
        return preferences.contains(key);
    }
}
