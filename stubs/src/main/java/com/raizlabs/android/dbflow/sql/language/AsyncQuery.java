/*
 * Stand-in for DBFlow (not served by any registry): runs a query off the main thread and hands
 * the rows to its callback (a) on the main thread once executed (b).
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.List;

public class AsyncQuery<T> {

    public interface ListCallback<T> {
        void a(AsyncQuery<T> transaction, List<T> result);
    }

    private final Where<T> where;
    private ListCallback<T> callback;
    private List<T> result;

    AsyncQuery(Where<T> where) {
        this.where = where;
    }

    public AsyncQuery<T> a(ListCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void b() {
        FlowManager.async(() -> result = where.list(), () -> {
            if (callback != null) callback.a(this, result);
        });
    }
}
