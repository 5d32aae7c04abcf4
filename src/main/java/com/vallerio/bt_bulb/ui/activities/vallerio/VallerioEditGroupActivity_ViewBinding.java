/*
 * Attaches click handling for VallerioEditGroupActivity. The back, save and delete buttons each
 * get a debouncing listener that calls the matching activity method, and each view is kept in a
 * field. No activity fields are set, so unbind only removes the three listeners. It first checks
 * the target and throws if the bindings were already cleared.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

public class VallerioEditGroupActivity_ViewBinding implements Unbinder {
    private VallerioEditGroupActivity target;

    private View backView;
    private View saveGroupView;
    private View deleteGroupView;

    public VallerioEditGroupActivity_ViewBinding(final VallerioEditGroupActivity target, View source) {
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
        // Save and delete use the same debouncing listener, so a second tap that arrives before
        // the first has been handled is dropped. A quick double tap therefore calls
        // onSaveGroupClicked or onDeleteGroupClicked only once.
        view = Utils.findRequiredView(source, R.id.btn_save_group, "method 'onSaveGroupClicked'");
        saveGroupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSaveGroupClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_delete_group, "method 'onDeleteGroupClicked'");
        deleteGroupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDeleteGroupClicked();
            }
        });
    }

    @Override
    public void unbind() {
        VallerioEditGroupActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        backView.setOnClickListener(null);
        backView = null;
        saveGroupView.setOnClickListener(null);
        saveGroupView = null;
        deleteGroupView.setOnClickListener(null);
        deleteGroupView = null;
    }
}
