// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): a row of its class's table;
// save() inserts a new row (the table's unique constraints decide what a clash does) or updates its own.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo table = Cache.tableInfo(getClass());
        ContentValues values = table.toValues(this);
        if (id == null) {
            long rowId = db.insert(table.name, null, values);
            // A failed insert leaves the id null here, whereas ActiveAndroid stores the -1 that
            // insert returns.
            id = rowId >= 0 ? rowId : null;
        } else {
            db.update(table.name, values, TableInfo.ID + "=?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /** Fills the fields (and the id) from the cursor's current row. */
    public final void loadFromCursor(Cursor cursor) {
        Cache.tableInfo(getClass()).load(this, cursor);
    }
}
