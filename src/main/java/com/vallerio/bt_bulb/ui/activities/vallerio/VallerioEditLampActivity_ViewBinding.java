/*
 * Binds VallerioEditLampActivity's back button: a debouncing click listener on btn_toolbar_back
 * calls onBackClicked. unbind removes that listener once. It throws IllegalStateException on a
 * second call because the target is already null.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

public class VallerioEditLampActivity_ViewBinding implements Unbinder {
    private VallerioEditLampActivity target;

    /**
     * This is the only bound view, kept solely so that unbind can remove its listener.
     */
    private View backView;

    public VallerioEditLampActivity_ViewBinding(final VallerioEditLampActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_toolbar_back, "method 'onBackClicked'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackClicked();
            }
        });
    }

    @Override
    public void unbind() {
        VallerioEditLampActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        backView.setOnClickListener(null);
        backView = null;
    }
}
