/*
 * Stand-in for DBFlow (not served by any registry): where queries start (a select, b count).
 */
package com.raizlabs.android.dbflow.sql.language;

public class q {
    public static Select a(com.raizlabs.android.dbflow.sql.language.a.a... properties) {
        return new Select(false);
    }

    public static Select b() {
        return new Select(true);
    }
}
