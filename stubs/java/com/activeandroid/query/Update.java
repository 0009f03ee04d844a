// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): an UPDATE of model rows, its
// SET and WHERE parts with bound arguments.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private Object[] setArgs = new Object[0];
    private String where;
    private Object[] whereArgs = new Object[0];

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String set, Object... args) {
        this.set = set;
        setArgs = args;
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = where;
        whereArgs = args;
        return this;
    }

    public void execute() {
        List<Object> args = new ArrayList<>(Arrays.asList(From.bindArgs(setArgs)));
        args.addAll(Arrays.asList(From.bindArgs(whereArgs)));
        ActiveAndroid.getDatabase().execSQL("UPDATE " + From.tableName(type) + " SET " + set
                + (where != null ? " WHERE " + where : ""), args.toArray());
    }
}
