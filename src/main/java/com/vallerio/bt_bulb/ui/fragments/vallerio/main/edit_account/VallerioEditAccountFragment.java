/*
 * Collects the password-change fields and passes them, unchecked, to the listener when change is
 * tapped; logout goes straight to the listener. The host must implement Listener, because both
 * taps cast listener to it.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.main.edit_account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;

/**
 * The account: change the password (old, new, repeated) or log out.
 */
public class VallerioEditAccountFragment extends BaseScreenFragment {
    public interface Listener {
        void onChangePasswordClicked(String oldPassword, String newPassword, String repeatedPassword);

        void onLogoutClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_account_vallerio, container, false);
        EditText oldPassword = v.findViewById(R.id.edit_password_old);
        EditText newPassword = v.findViewById(R.id.edit_password);
        EditText repeated = v.findViewById(R.id.edit_password_confirm);
        // The fields' text is read at tap time, not when the view is built, so the values are
        // whatever the user typed last.
        v.findViewById(R.id.btn_change).setOnClickListener(b -> ((Listener) listener).onChangePasswordClicked(
                oldPassword.getText().toString(), newPassword.getText().toString(), repeated.getText().toString()));
        v.findViewById(R.id.btn_logout).setOnClickListener(b -> ((Listener) listener).onLogoutClicked());
        return v;
    }
}
