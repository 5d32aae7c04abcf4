/*
 * A confirmation where yes calls the optional logout listener and no cancels the dialog, so the
 * cancel listener runs for no and back alike. Both listeners are read when the event fires, so
 * they can be set, read or cleared at any time.
 */
package com.vallerio.bt_bulb.ui.dialogs.vallerio;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.vallerio.bt_bulb.R;

/**
 * Asks the user to confirm the logout.
 */
public class VallerioLogoutDialog extends AlertDialog {
    public interface OnLogoutListener {
        void onLogout();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    private OnLogoutListener onLogoutListener;
    private OnCancelListener onCancelListener;

    public VallerioLogoutDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.logout_dialog_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.logout_dialog_yes), (d, which) -> {
            if (onLogoutListener != null) onLogoutListener.onLogout();
        });
        // cancel() rather than dismiss() routes "no" through the same cancel path as a back press.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.logout_dialog_no), (d, which) -> cancel());
        // The framework cancel listener is installed once and forwards to the onCancelListener
        // field; the class's own setOnCancelListener overload only swaps that field.
        super.setOnCancelListener(d -> {
            if (onCancelListener != null) onCancelListener.onCancel();
        });
    }

    public OnLogoutListener getOnLogoutListener() {
        return onLogoutListener;
    }

    public void setOnLogoutListener(OnLogoutListener listener) {
        onLogoutListener = listener;
    }

    public void removeOnLogoutListener() {
        onLogoutListener = null;
    }

    public OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
    }

    public void removeOnCancelListener() {
        onCancelListener = null;
    }
}
