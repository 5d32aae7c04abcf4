/*
 * Stand-in for DBFlow (not served by any registry): written from the app's calls, it keeps each
 * model class in a table of Android's SQLite database.
 */
package com.raizlabs.android.dbflow.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the database and maps model classes to tables: every public instance field that is not
 * transient is a column; a field of another model type, or a list of them, is a relation and is
 * not stored; other objects are stored as JSON. The field marked PrimaryKey is the key.
 */
public final class FlowManager {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Gson GSON = new Gson();
    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<>();

    private FlowManager() {
    }

    public static synchronized void init(Context context) {
        created.clear();
        // This stub opens one fixed file, bt_bulb.db, for every model, unlike DBFlow, where
        // databases are declared by annotated classes and reached through generated code.
        database = context.openOrCreateDatabase("bt_bulb.db", Context.MODE_PRIVATE, null);
    }

    /** The database, with the table of the given class created if it was missing. */
    public static synchronized SQLiteDatabase getDatabase(Class<?> table) {
        // Here a table is created only when its class is first used, and init clears this set so
        // that each table is created again in a new database; DBFlow instead creates every
        // declared table when the database is first opened.
        if (created.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(table)).append(" (");
            List<Field> fields = columns(table);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                sql.append(i == 0 ? "" : ", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
                PrimaryKey key = field.getAnnotation(PrimaryKey.class);
                if (key != null) sql.append(key.autoincrement() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    /** The table's name as SQL writes it (quoted: a class may be named like a keyword). */
    public static String tableName(Class<?> table) {
        return "`" + table.getSimpleName() + "`";
    }

    /** Runs work off the main thread, then done on the main thread. */
    public static void async(Runnable work, Runnable done) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            work.run();
            main.post(done);
        });
    }

    public static List<Field> columns(Class<?> table) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = table; c != BaseModel.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Every public field becomes a column here, while DBFlow stores only the fields
                // marked as columns, or all fields when a table asks for that.
                if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isTransient(mod) || isRelation(field)) continue;
                fields.add(field);
            }
        }
        return fields;
    }

    public static Field primaryKey(Class<?> table) {
        for (Field field : columns(table)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException(table + " has no primary key");
    }

    private static boolean isRelation(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getActualTypeArguments()[0];
        return type instanceof Class && BaseModel.class.isAssignableFrom((Class<?>) type);
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == double.class) return "REAL";
        if (type == byte[].class) return "BLOB";
        if (type.isPrimitive()) return "INTEGER";
        return "TEXT";
    }

    public static ContentValues toValues(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                Object value = field.get(model);
                String name = field.getName();
                PrimaryKey key = field.getAnnotation(PrimaryKey.class);
                if (key != null && key.autoincrement() && ((Number) value).longValue() == 0) continue;
                if (value == null) values.putNull(name);
                else if (value instanceof String) values.put(name, (String) value);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Number) values.put(name, value.toString());
                else if (value instanceof byte[]) values.put(name, (byte[]) value);
                else values.put(name, GSON.toJson(value, field.getGenericType()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static void fill(Object model, Cursor cursor) {
        try {
            for (Field field : columns(model.getClass())) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0 || cursor.isNull(index)) continue;
                Class<?> type = field.getType();
                if (type == String.class) field.set(model, cursor.getString(index));
                else if (type == boolean.class) field.setBoolean(model, cursor.getInt(index) != 0);
                else if (type == int.class) field.setInt(model, cursor.getInt(index));
                else if (type == long.class) field.setLong(model, cursor.getLong(index));
                else if (type == byte.class) field.setByte(model, (byte) cursor.getInt(index));
                else if (type == float.class) field.setFloat(model, cursor.getFloat(index));
                else if (type == double.class) field.setDouble(model, cursor.getDouble(index));
                else if (type == byte[].class) field.set(model, cursor.getBlob(index));
                else field.set(model, GSON.fromJson(cursor.getString(index), field.getGenericType()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
