/*
 * Stand-in for DBFlow (not served by any registry): a model's column, building the conditions
 * that the app calls (b equals a value, a equals another column, d is null).
 */
package com.raizlabs.android.dbflow.sql.language.a;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.p;

public class Property<T> implements a {
    private final String name;

    public Property(Class<?> table, String column) {
        this.name = FlowManager.tableName(table) + "." + column;
    }

    @Override
    public String name() {
        return name;
    }

    public p b(T value) {
        return new p(name + " = ?", value);
    }

    public p a(a other) {
        return new p(name + " = " + other.name());
    }

    public p d() {
        return new p(name + " IS NULL");
    }
}
