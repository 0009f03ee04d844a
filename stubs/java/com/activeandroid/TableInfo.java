// Stand-in for ActiveAndroid (com.activeandroid, an ORM not on Maven Central): a model class's table, read
// from its @Table and @Column annotations: the CREATE statements, and field values to and from rows.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TableInfo {
    static final String ID = "Id";

    final String name;
    final Map<String, Field> columns = new LinkedHashMap<>();

    TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // A class without @Table throws in this stub, whereas ActiveAndroid names the table after
        // the class's simple name.
        if (table == null) {
            throw new IllegalArgumentException(type + " has no @Table");
        }
        name = table.name();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
                }
            }
        }
    }

    List<String> createSql() {
        List<String> definitions = new ArrayList<>();
        definitions.add(ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> uniqueGroups = new LinkedHashMap<>();
        Map<String, Column.ConflictAction> uniqueActions = new LinkedHashMap<>();
        Map<String, List<String>> indexGroups = new LinkedHashMap<>();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            definitions.add(e.getKey() + " " + sqlType(e.getValue().getType()));
            Column column = e.getValue().getAnnotation(Column.class);
            for (String group : column.uniqueGroups()) {
                groupOf(uniqueGroups, group).add(e.getKey());
                uniqueActions.put(group, column.onUniqueConflicts());
            }
            for (String group : column.indexGroups()) {
                groupOf(indexGroups, group).add(e.getKey());
            }
        }
        for (Map.Entry<String, List<String>> group : uniqueGroups.entrySet()) {
            definitions.add("UNIQUE (" + TextUtils.join(", ", group.getValue()) + ") ON CONFLICT "
                    + uniqueActions.get(group.getKey()).name());
        }
        List<String> sql = new ArrayList<>();
        sql.add("CREATE TABLE IF NOT EXISTS " + name + " (" + TextUtils.join(", ", definitions) + ")");
        for (Map.Entry<String, List<String>> group : indexGroups.entrySet()) {
            sql.add("CREATE INDEX IF NOT EXISTS index_" + name + "_" + group.getKey() + " ON " + name
                    + " (" + TextUtils.join(", ", group.getValue()) + ")");
        }
        return sql;
    }

    private static List<String> groupOf(Map<String, List<String>> groups, String group) {
        List<String> columns = groups.get(group);
        if (columns == null) {
            columns = new ArrayList<>();
            groups.put(group, columns);
        }
        return columns;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                Object value = e.getValue().get(model);
                String key = e.getKey();
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof Boolean) {
                    values.put(key, (Boolean) value ? 1 : 0);
                } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    values.put(key, ((Number) value).longValue());
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(key, ((Number) value).doubleValue());
                } else if (value instanceof byte[]) {
                    values.put(key, (byte[]) value);
                } else {
                    // Any other value, a Model reference included, is stored as its toString()
                    // text here, whereas ActiveAndroid stores a Model field as that row's id.
                    values.put(key, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    void load(Model model, Cursor cursor) {
        try {
            for (Map.Entry<String, Field> e : columns.entrySet()) {
                int index = cursor.getColumnIndex(e.getKey());
                if (index < 0) {
                    continue;
                }
                Field field = e.getValue();
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == short.class || type == Short.class) {
                    field.set(model, cursor.getShort(index));
                } else if (type == byte.class || type == Byte.class) {
                    field.set(model, (byte) cursor.getInt(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == byte[].class) {
                    field.set(model, cursor.getBlob(index));
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                }
            }
            int id = cursor.getColumnIndex(ID);
            model.id = id >= 0 && !cursor.isNull(id) ? cursor.getLong(id) : null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
