/*
 * Binds VallerioMainActivity's view fields to views found in the given source view and attaches
 * debounced click listeners that forward the two toolbar buttons to onToolbarAddClicked and
 * onToolbarMenuClicked; unbind undoes all of this. Each lookup fails with an error naming the
 * field or method when the id is missing or the view has the wrong type.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vallerio.bt_bulb.R;

public class VallerioMainActivity_ViewBinding implements Unbinder {
    private VallerioMainActivity target;

    private View viewToolbarAdd;
    private View viewToolbarMenu;

    public VallerioMainActivity_ViewBinding(final VallerioMainActivity target, View source) {
        this.target = target;

        View view;
        target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_navigation_view, "field 'bottomNavigationView'", BottomNavigationView.class);
        target.navigationDrawerTopPart = Utils.findRequiredViewAsType(source, R.id.navigation_drawer_top_part, "field 'navigationDrawerTopPart'", NavigationView.class);
        target.mainDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mainDrawerLayout'", DrawerLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_toolbar_add, "field 'addButton' and method 'onToolbarAddClicked'");
        target.addButton = Utils.castView(view, R.id.btn_toolbar_add, "field 'addButton'", ImageButton.class);
        // The view is kept so unbind can remove its listener.
        viewToolbarAdd = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarAddClicked();
            }
        });
        target.mainDrawerAppInfoText = Utils.findRequiredViewAsType(source, R.id.text_navigation_drawer_app_info, "field 'mainDrawerAppInfoText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_toolbar_menu, "method 'onToolbarMenuClicked'");
        // The menu button has no field, so only its view is kept, again for unbind.
        viewToolbarMenu = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarMenuClicked();
            }
        });
    }

    @Override
    public void unbind() {
        VallerioMainActivity target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields and listeners drops the references between the activity and its
        // views.
        target.bottomNavigationView = null;
        target.navigationDrawerTopPart = null;
        target.mainDrawerLayout = null;
        target.addButton = null;
        target.mainDrawerAppInfoText = null;

        viewToolbarAdd.setOnClickListener(null);
        viewToolbarAdd = null;
        viewToolbarMenu.setOnClickListener(null);
        viewToolbarMenu = null;
    }
}
