// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): the table part of a SELECT or
// DELETE with its WHERE (bound arguments), ORDER BY and LIMIT; it runs the statement and loads the rows.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private String where;
    private Object[] whereArgs = new Object[0];
    private String orderBy;
    private String limit;

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        where = clause;
        whereArgs = args;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    /** The rows found (a DELETE removes them and gives an empty list). */
    public List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (delete) {
            db.execSQL("DELETE FROM " + tableName(type) + (where != null ? " WHERE " + where : ""), bindArgs(whereArgs));
            // A DELETE gives an empty list here, whereas ActiveAndroid's execute() returns null
            // for it.
            return new ArrayList<>();
        }
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql("*"), stringArgs(whereArgs))) {
            while (cursor.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't make a " + type, e);
        }
        return rows;
    }

    public T executeSingle() {
        limit = "1";
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql("COUNT(*)"), stringArgs(whereArgs))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private String sql(String what) {
        return "SELECT " + what + " FROM " + tableName(type) + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "") + (limit != null ? " LIMIT " + limit : "");
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static Object[] bindArgs(Object[] args) {
        Object[] bound = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            bound[i] = args[i] instanceof Boolean ? ((Boolean) args[i] ? 1 : 0)
                    : args[i] instanceof Model ? ((Model) args[i]).getId() : args[i];
        }
        return bound;
    }

    static String[] stringArgs(Object[] args) {
        Object[] bound = bindArgs(args);
        String[] strings = new String[bound.length];
        for (int i = 0; i < bound.length; i++) {
            strings[i] = String.valueOf(bound[i]);
        }
        return strings;
    }
}
