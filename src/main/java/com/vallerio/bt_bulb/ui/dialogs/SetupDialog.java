/*
 * Offers two choices: the positive button calls onSetup and the neutral button onDirectConnection,
 * both through the one Listener set after construction.
 */
package com.vallerio.bt_bulb.ui.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.vallerio.bt_bulb.R;

/**
 * Connect to the lamp directly, or set it up on a Wi-Fi network first.
 */
public class SetupDialog extends AlertDialog {
    public interface Listener {
        void onDirectConnection();

        void onSetup();
    }

    private Listener listener;

    public SetupDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.setup_dialog_message));
        // The listener is used without a null check, so setListener must be called before the
        // dialog can be clicked.
        setButton(BUTTON_POSITIVE, context.getString(R.string.setup_dialog_setup), (d, which) -> listener.onSetup());
        setButton(BUTTON_NEUTRAL, context.getString(R.string.setup_dialog_direct), (d, which) -> listener.onDirectConnection());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
