/*
 * Stand-in for DBFlow (not served by any registry): a column that queries can name.
 */
package com.raizlabs.android.dbflow.sql.language.a;

public interface a {
    /** The column qualified by its table, as SQL writes it. */
    String name();
}
