/*
 * Shows a fixed completion message with one OK button that calls the optional OnOkListener if one
 * has been set.
 */
package com.vallerio.bt_bulb.ui.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.vallerio.bt_bulb.R;

/**
 * Tells that the lamp's Wi-Fi setup is complete.
 */
public class CompletedDialog extends AlertDialog {
    public interface OnOkListener {
        void onOk();
    }

    private OnOkListener onOkListener;

    public CompletedDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.setup_completed_message));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (d, which) -> {
            // With no listener set, OK only closes the dialog.
            if (onOkListener != null) onOkListener.onOk();
        });
    }

    public void setOnOkListener(OnOkListener listener) {
        onOkListener = listener;
    }
}
