/*
 * Keeps one SQLiteOpenHelper per integer key, with each key's database name and schema version
 * read from the two static maps filled in the static block. create builds the helper for a key,
 * and onDestroy closes every helper held in created and then empties it.
 */
package com.galnotra.sdk;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseManager extends LazyRegistry<SQLiteOpenHelper> {

    public static final Map<Integer, Integer> dbVersions = new HashMap<>();
    public static final Map<Integer, String> dbNames = new HashMap<>();
    public static final int DEFAULT_DB_KEY = 0;

    static {
        //init storage info
        dbVersions.put(DEFAULT_DB_KEY, 2);
        dbNames.put(DEFAULT_DB_KEY, "lilith_sdk_db");
    }

    @Override
    public SQLiteOpenHelper create(int key) {
        // A key missing from dbVersions makes this unboxing throw NullPointerException before the
        // switch is reached.
        int version = dbVersions.get(key);
        String name = dbNames.get(key);
        switch (key) {
            case DEFAULT_DB_KEY:
                return new AccountSQLiteHelper(SdkRuntime.getInstance().getContext(), name, null, version);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        Set<Integer> keys = created.keySet();
        if (keys != null) {
            for (int i : keys) {
                SQLiteOpenHelper helper = created.get(i);
                if (helper != null) {
                    helper.close();
                }
            }
        }
        created.clear();
    }
}
