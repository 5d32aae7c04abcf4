/*
 * The Builder collects message, button label and click handler, and build() attaches the single
 * positive button. The dialog is made non-cancelable, so back presses and outside taps do nothing
 * and the button is the only way out; by default it just dismisses.
 */
package com.vallerio.bt_bulb.ui.dialogs;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

/**
 * A message with one button.
 */
public class InfoDialog extends AlertDialog {
    public interface OnButtonClickListener {
        void onClick(InfoDialog dialog);
    }

    protected InfoDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final InfoDialog dialog;
        private int buttonText = android.R.string.ok;
        private OnButtonClickListener listener = InfoDialog::dismiss;

        public Builder(Context context) {
            dialog = new InfoDialog(context);
            // Non-cancelable: only the button can close the dialog.
            dialog.setCancelable(false);
        }

        public Builder setMessage(@StringRes int message) {
            dialog.setMessage(dialog.getContext().getString(message));
            return this;
        }

        public Builder setButtonText(@StringRes int text) {
            buttonText = text;
            return this;
        }

        public Builder setOnButtonClickListener(OnButtonClickListener listener) {
            this.listener = listener;
            return this;
        }

        public InfoDialog build() {
            // The label is read now, so setButtonText must come before build; the listener field
            // is read at click time, so a later setOnButtonClickListener still applies.
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(buttonText), (d, which) -> listener.onClick(dialog));
            return dialog;
        }
    }
}
