package com.vallerio.bt_bulb.ui.views.vallerio;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/**
 * Bottom bars show every item's label, and items do not shift when selected.
 */
public final class NavigationBarStyler {
    private NavigationBarStyler() {
    }

    public static void style(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
