/*
 * Stand-in for DBFlow (not served by any registry): the table of a query, with its joins
 * (a(Class, JoinType)), its conditions (a(p...)) and its row count (i).
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;

public class From<T> {
    final Class<T> table;
    final StringBuilder joins = new StringBuilder();

    From(Class<T> table) {
        this.table = table;
    }

    public Where<T> a(p... conditions) {
        return new Where<>(this, conditions);
    }

    public Join<T> a(Class<?> joined, Join.JoinType type) {
        FlowManager.getDatabase(joined);
        joins.append(' ').append(type.name()).append(" JOIN ").append(FlowManager.tableName(joined));
        return new Join<>(this);
    }

    public long i() {
        try (Cursor cursor = FlowManager.getDatabase(table).rawQuery("SELECT COUNT(*) FROM " + FlowManager.tableName(table) + joins, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }
}
