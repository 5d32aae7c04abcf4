package com.vallerio.bt_bulb.ui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Dialogs in the app's day or night theme.
 */
public final class ProgressDialogs {
    private ProgressDialogs() {
    }

    public static MaterialDialog.Builder builder(Context context) {
        return new MaterialDialog.Builder(context).theme(getTheme() == 1 ? Theme.DARK : Theme.LIGHT);
    }

    /** 0 for day, 1 when the system runs in night mode. */
    public static int getTheme() {
        int night = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }
}
