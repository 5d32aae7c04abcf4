/*
 * An AlertDialog holding one EditText, configured through its Builder; build() adds OK and Cancel
 * buttons that hand the dialog to their listeners, which read the text through getInput(). Both
 * buttons dismiss by default.
 */
package com.vallerio.bt_bulb.ui.dialogs;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Asks for a line of text.
 */
public class InputDialog extends AlertDialog {
    public interface OnClickListener {
        void onClick(InputDialog dialog);
    }

    private final EditText input;

    protected InputDialog(Context context) {
        super(context);
        input = new EditText(context);
        // A framework id gives the EditText an id without declaring one in the app's resources.
        input.setId(android.R.id.input);
        setView(input);
    }

    public String getInput() {
        return input.getText().toString();
    }

    public static class Builder {
        private final InputDialog dialog;
        private OnClickListener positive = InputDialog::dismiss;
        private OnClickListener negative = InputDialog::dismiss;

        public Builder(Context context) {
            dialog = new InputDialog(context);
        }

        /**
         * The nested Builder reaches the dialog's private field directly to prefill the text.
         */
        public Builder setInput(String text) {
            dialog.input.setText(text);
            return this;
        }

        public Builder setTitle(@StringRes int title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder setPositiveListener(OnClickListener listener) {
            positive = listener;
            return this;
        }

        public Builder setNegativeListener(OnClickListener listener) {
            negative = listener;
            return this;
        }

        public InputDialog build() {
            Context context = dialog.getContext();
            // Labels are fixed here, but positive and negative are read from the builder when a
            // button is clicked, so listeners set after build still take effect.
            dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (d, which) -> positive.onClick(dialog));
            dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (d, which) -> negative.onClick(dialog));
            return dialog;
        }
    }
}
