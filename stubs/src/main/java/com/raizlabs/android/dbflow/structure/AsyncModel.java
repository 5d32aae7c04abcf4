/*
 * Stand-in for DBFlow (not served by any registry): saves or deletes a model off the main thread
 * and then calls its listener on the main thread.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class AsyncModel<T extends BaseModel> {

    public interface OnModelChangedListener<T> {
        void a(T model);
    }

    private final T model;
    private OnModelChangedListener<T> listener;

    AsyncModel(T model) {
        this.model = model;
    }

    /** Sets the listener called after the next save or delete. */
    public AsyncModel<T> a(OnModelChangedListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public void f_() {
        run(model::f_);
    }

    public void c() {
        run(model::c);
    }

    private void run(Runnable work) {
        FlowManager.async(work, () -> {
            if (listener != null) listener.a(model);
        });
    }
}
