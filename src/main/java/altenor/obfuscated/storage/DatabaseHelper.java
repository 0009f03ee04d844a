/*
 * Opens the kit's single SQLite file and defines its three tables. It is a process-wide singleton,
 * so every caller shares one helper and one connection pool. Any version change wipes all the
 * tables and recreates them.
 */
package altenor.obfuscated.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The kit's database: chat events, and the FAQ categories and articles (one row per id and
 * locale).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "__dk_support.db";
    private static final int VERSION = 1;
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * The first call's context is kept; later calls return the same helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold an Activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id becomes an Event's id. The json column holds the event body, and
        // status holds the row status that Event interprets.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_id TEXT, type TEXT, "
                + "timestamp NUMERIC, json TEXT, status INTEGER, local_image_data BLOB)");
        // The composite key lets one category id exist once per locale; inserting the same pair
        // again violates the key.
        db.execSQL("CREATE TABLE categories (_id TEXT, name TEXT, locale TEXT, PRIMARY KEY (_id, locale))");
        db.execSQL("CREATE TABLE articles (_id TEXT, title TEXT, keywords TEXT, updated_at TEXT, category_id TEXT, "
                + "locale TEXT, content TEXT, striped_content TEXT, PRIMARY KEY (_id, locale))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every table, so stored chat events and FAQ data are lost and must be
        // fetched again.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS articles");
        onCreate(db);
    }
}
