/*
 * Stand-in for DBFlow (not served by any registry): one condition of a query, its values kept
 * apart as parameters.
 */
package com.raizlabs.android.dbflow.sql.language;

public class p {
    final String sql;
    final Object[] args;

    public p(String sql, Object... args) {
        this.sql = sql;
        this.args = args;
    }
}
