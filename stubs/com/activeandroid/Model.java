/*
 * Stand-in for ActiveAndroid (not served by the registries here): a row of a table. Its row id is
 * the column "Id"; its other columns are the fields marked with @Column.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the model as a new row, its columns bound as values, and takes the new row id. */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getClass().getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = field.get(this);
                if (value instanceof Long) {
                    values.put(column.name(), (Long) value);
                } else if (value instanceof Double) {
                    values.put(column.name(), (Double) value);
                } else {
                    values.put(column.name(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        id = ActiveAndroid.getDatabase().insert(tableOf(getClass()), null, values);
        return id;
    }

    /** Creates the model's table from its annotations when it does not exist yet. */
    public static String tableOf(Class<? extends Model> type) {
        String table = type.getAnnotation(Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : type.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            }
        }
        ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
        return table;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        return type == double.class ? "REAL" : "INTEGER";
    }

    /** Fills a new model from the cursor's current row, field by column name. */
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
        T model = type.getDeclaredConstructor().newInstance();
        ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field field : type.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            int index = cursor.getColumnIndexOrThrow(column.name());
            Class<?> fieldType = field.getType();
            if (cursor.isNull(index) && !fieldType.isPrimitive()) {
                field.set(model, null);
            } else if (fieldType == String.class) {
                field.set(model, cursor.getString(index));
            } else if (fieldType == long.class || fieldType == Long.class) {
                field.set(model, cursor.getLong(index));
            } else if (fieldType == double.class || fieldType == Double.class) {
                field.set(model, cursor.getDouble(index));
            }
        }
        return model;
    }
}
