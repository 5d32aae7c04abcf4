/*
 * Stand-in for DBFlow (not served by any registry): selects whole rows, or their count.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Select {
    final boolean count;

    Select(boolean count) {
        this.count = count;
    }

    public <T> From<T> a(Class<T> table) {
        return new From<>(table);
    }
}
