/*
 * Binds VallerioEditAccountActivity to its layout. It sets labelTextView from text_label and
 * forwards debounced clicks on btn_toolbar_back to onBackClicked. unbind clears the label field
 * and the click listener. It throws if called twice, because a null target marks bindings already
 * cleared.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

public class VallerioEditAccountActivity_ViewBinding implements Unbinder {
    private VallerioEditAccountActivity target;

    private View backView;

    public VallerioEditAccountActivity_ViewBinding(final VallerioEditAccountActivity target, View source) {
        this.target = target;

        View view;
        target.labelTextView = Utils.findRequiredViewAsType(source, R.id.text_label, "field 'labelTextView'", TextView.class);
        // The back button gets no field on the activity, only a click handler, so its view is kept
        // here for unbind.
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
        VallerioEditAccountActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.labelTextView = null;

        backView.setOnClickListener(null);
        backView = null;
    }
}
