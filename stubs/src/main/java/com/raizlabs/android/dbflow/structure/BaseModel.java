/*
 * Stand-in for DBFlow (not served by any registry): a model row, with the names the app calls it
 * by (f_ save, c delete, g exists, d load, h async).
 */
package com.raizlabs.android.dbflow.structure;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.lang.reflect.Field;

public class BaseModel {

    /** Saves the row: inserts it, or replaces the row with the same key. */
    public boolean f_() {
        SQLiteDatabase db = FlowManager.getDatabase(getClass());
        long row = db.insertWithOnConflict(FlowManager.tableName(getClass()), null, FlowManager.toValues(this), SQLiteDatabase.CONFLICT_REPLACE);
        Field key = FlowManager.primaryKey(getClass());
        try {
            if (row >= 0 && key.getAnnotation(PrimaryKey.class).autoincrement()) {
                if (key.getType() == long.class) key.setLong(this, row);
                else key.setInt(this, (int) row);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row >= 0;
    }

    /** Deletes the row with this key. */
    public boolean c() {
        return FlowManager.getDatabase(getClass()).delete(FlowManager.tableName(getClass()), keyColumn() + " = ?", keyArgs()) > 0;
    }

    /** True when a row with this key is stored. */
    public boolean g() {
        try (Cursor cursor = query()) {
            return cursor.moveToFirst();
        }
    }

    /** Fills this model from the stored row with its key. */
    public void d() {
        try (Cursor cursor = query()) {
            if (cursor.moveToFirst()) FlowManager.fill(this, cursor);
        }
    }

    public AsyncModel<BaseModel> h() {
        return new AsyncModel<>(this);
    }

    private Cursor query() {
        return FlowManager.getDatabase(getClass()).query(FlowManager.tableName(getClass()), null, keyColumn() + " = ?", keyArgs(), null, null, null);
    }

    private String keyColumn() {
        return FlowManager.primaryKey(getClass()).getName();
    }

    private String[] keyArgs() {
        try {
            return new String[]{String.valueOf(FlowManager.primaryKey(getClass()).get(this))};
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
