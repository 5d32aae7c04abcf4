/*
 * Sign-up form: it checks its fields locally, sends them through AccountClient's signUp call off
 * the main thread and, on success, passes the same email and password to the login fragment under
 * it. Validation runs first, so no request is sent with an empty name or password or an email the
 * pattern rejects. The spinner is shown before the call and hidden by the stream itself. A
 * response that arrives with ok false goes to handleResponseError; a failed stream goes to
 * handleError.
 */
package com.vallerio.bt_bulb.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.web.AccountClient;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sign-up: name, email and password. A new account is then signed in on the login screen below,
 * which stores it and closes.
 */
public class RemoteRegisterFragment extends BaseScreenFragment {
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remote_register, container, false);
        nameEditText = v.findViewById(R.id.edit_name);
        emailEditText = v.findViewById(R.id.edit_email);
        passwordEditText = v.findViewById(R.id.edit_password);
        v.findViewById(R.id.btn_sign_up).setOnClickListener(b -> onSignUpClicked());
        v.findViewById(R.id.btn_back).setOnClickListener(b -> getActivity().onBackPressed());
        return v;
    }

    private void onSignUpClicked() {
        // Email and password are read before validation so the success callback can reuse these
        // exact strings on the login screen.
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // The name and password go through NetworkUtils.isEmpty; the email is checked on its own
        // by the pattern below, and each check returns with its own toast.
        if (NetworkUtils.isEmpty(nameEditText) || NetworkUtils.isEmpty(passwordEditText)) {
            Toast.makeText(getActivity(), R.string.error_invalid_input, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        // observeOn comes before doOnEach, so hideProgress and the subscriber run on the main
        // thread. doOnEach fires for every notification, so the spinner is hidden on a response
        // and on an error alike.
        request = AccountClient.getApi().signUp(email, password, nameEditText.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEach(notification -> hideProgress())
                .subscribe(response -> {
                    if (!response.ok) {
                        handleResponseError(response);
                        return;
                    }
                    FragmentManager manager = getFragmentManager();
                    // The immediate pop is synchronous, so the lookup in R.id.container right
                    // after it finds the fragment underneath. That fragment must be a
                    // RemoteLoginFragment or the cast fails.
                    manager.popBackStackImmediate();
                    RemoteLoginFragment login = (RemoteLoginFragment) manager.findFragmentById(R.id.container);
                    login.emailEditText.setText(email);
                    login.passwordEditText.setText(password);
                    login.onSignInClicked();
                }, this::handleError);
    }
}
