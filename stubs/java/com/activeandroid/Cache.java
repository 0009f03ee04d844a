// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): the open database and the
// table layout of each model class.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();

    static synchronized void initialize(final Configuration configuration) {
        if (helper != null) {
            return;
        }
        for (Class<? extends Model> type : configuration.modelClasses) {
            tableInfo(type);
        }
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null, configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, configuration);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // On upgrade this stub only creates the tables and indexes that are missing,
                // whereas ActiveAndroid's helper also runs the app's SQL migration scripts from
                // its assets.
                createTables(db, configuration);
            }
        };
        helper.getWritableDatabase();
    }

    private static void createTables(SQLiteDatabase db, Configuration configuration) {
        for (Class<? extends Model> type : configuration.modelClasses) {
            for (String sql : tableInfo(type).createSql()) {
                db.execSQL(sql);
            }
        }
    }

    public static synchronized boolean isInitialized() {
        return helper != null;
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }

    static synchronized TableInfo tableInfo(Class<?> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tables.put(type, info);
        }
        return info;
    }
}
