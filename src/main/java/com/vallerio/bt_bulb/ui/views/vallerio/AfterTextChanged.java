package com.vallerio.bt_bulb.ui.views.vallerio;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text watcher that only hears the text after each change.
 */
public interface AfterTextChanged extends TextWatcher {
    void afterTextChanged(String text);

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    default void afterTextChanged(Editable s) {
        afterTextChanged(s.toString());
    }
}
