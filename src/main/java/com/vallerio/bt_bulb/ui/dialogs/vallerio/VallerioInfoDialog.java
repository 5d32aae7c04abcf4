/*
 * A Builder holds the two button labels, the framework yes and no by default, and two click
 * handlers that dismiss by default; build() attaches them as the positive and negative buttons and
 * returns the dialog.
 */
package com.vallerio.bt_bulb.ui.dialogs.vallerio;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

/**
 * A question with yes and no.
 */
public class VallerioInfoDialog extends AlertDialog {
    public interface OnClickListener {
        void onClick(VallerioInfoDialog dialog);
    }

    protected VallerioInfoDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final VallerioInfoDialog dialog;
        private int yesText = android.R.string.yes;
        private int noText = android.R.string.no;
        /**
         * Both handlers default to a plain dismiss, so an unset button just closes the dialog.
         */
        private OnClickListener onYes = VallerioInfoDialog::dismiss;
        private OnClickListener onNo = VallerioInfoDialog::dismiss;

        public Builder(Context context) {
            dialog = new VallerioInfoDialog(context);
        }

        public Builder setInfo(@StringRes int info) {
            dialog.setMessage(dialog.getContext().getString(info));
            return this;
        }

        public Builder setYesText(@StringRes int text) {
            yesText = text;
            return this;
        }

        public Builder setOnYesClickListener(OnClickListener listener) {
            onYes = listener;
            return this;
        }

        public Builder setNoText(@StringRes int text) {
            noText = text;
            return this;
        }

        public Builder setOnNoClickListener(OnClickListener listener) {
            onNo = listener;
            return this;
        }

        public VallerioInfoDialog build() {
            // Labels are read now, so setYesText and setNoText must come before build; onYes and
            // onNo are read at click time, so handlers set later still apply.
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(yesText), (d, which) -> onYes.onClick(dialog));
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(noText), (d, which) -> onNo.onClick(dialog));
            return dialog;
        }
    }
}
