/*
 * Stand-in for DBFlow (not served by any registry): the rows that the conditions select, read
 * asynchronously (g) or deleted (k).
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {
    private final From<T> from;
    private final String where;
    private final String[] args;

    Where(From<T> from, p... conditions) {
        this.from = from;
        StringBuilder sql = new StringBuilder();
        List<String> values = new ArrayList<>();
        for (p condition : conditions) {
            sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(condition.sql);
            for (Object arg : condition.args) values.add(String.valueOf(arg));
        }
        this.where = sql.toString();
        this.args = values.toArray(new String[0]);
    }

    public AsyncQuery<T> g() {
        return new AsyncQuery<>(this);
    }

    /** Deletes the rows of the table that the conditions select. */
    public void k() {
        String table = FlowManager.tableName(from.table);
        FlowManager.getDatabase(from.table).execSQL("DELETE FROM " + table + where, args);
    }

    List<T> list() {
        String table = FlowManager.tableName(from.table);
        List<T> rows = new ArrayList<>();
        // This stub always selects every column of the queried table, whatever the select named,
        // unlike DBFlow, which selects only the properties that the query lists.
        try (Cursor cursor = FlowManager.getDatabase(from.table).rawQuery("SELECT " + table + ".* FROM " + table + from.joins + where, args)) {
            while (cursor.moveToNext()) {
                T row = from.table.getDeclaredConstructor().newInstance();
                FlowManager.fill(row, cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
