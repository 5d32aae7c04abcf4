/*
 * Stand-in for DBFlow (not served by any registry): a join, completed by its on conditions (a).
 */
package com.raizlabs.android.dbflow.sql.language;

public class Join<T> {
    public enum JoinType {
        INNER
    }

    private final From<T> from;

    Join(From<T> from) {
        this.from = from;
    }

    public From<T> a(p... on) {
        for (int i = 0; i < on.length; i++) {
            from.joins.append(i == 0 ? " ON " : " AND ").append(on[i].sql);
        }
        return from;
    }
}
