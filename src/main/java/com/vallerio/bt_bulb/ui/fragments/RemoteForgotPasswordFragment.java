/*
 * Requests a password-reset email for an address typed by the user. The send click checks that the
 * field is filled and looks like an email address, shows progress and calls the account API. A
 * reply that is ok with status sent_email opens a confirmation dialog whose button closes this
 * screen; any other reply goes to the inherited response-error handler. Theme colors are applied
 * when the view is created and again on each theme change.
 */
package com.vallerio.bt_bulb.ui.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.ui.dialogs.InfoDialog;
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.web.AccountApi;
import com.vallerio.bt_bulb.web.AccountClient;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoteForgotPasswordFragment extends BaseScreenFragment {

    @BindView(R.id.toolbar) protected ViewGroup toolbar;
    @BindView(R.id.img_shadow) protected ImageView shadowImageView;
    @BindView(R.id.edit_email) protected EditText emailEditText;
    @BindView(R.id.txt_email) protected TextView emailTextView;
    @BindView(R.id.btn_send) protected Button sendButton;

    /**
     * Fetched once per fragment object; the forgot-password call on this screen goes through it.
     */
    private AccountApi api = AccountClient.getApi();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remote_forgot_password, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view exists by now, so applyTheme can use getView() and the bound fields.
        applyTheme();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onThemeChanged(int theme) {
        applyTheme();
    }

    @OnClick
    protected void onSendClicked() {
        trackEvent("click", "button",
                "Ok Button", "Forgot Password");
        // Empty is tested first and the || short-circuits, so the pattern only sees non-empty
        // text. A value such as abc, with no @ and no domain, fails the pattern and gets the same
        // invalid-email toast as an empty field.
        if (NetworkUtils.isEmpty(emailEditText)
                || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // Read only after validation passed, so the address sent is the one that matched the
        // pattern.
        String email = emailEditText.getText().toString();
        showProgress();
        // hideProgress runs for every notification from the request, so both answered and failed
        // calls clear the indicator. The subscriber runs on the main thread and the subscription
        // is kept in the inherited request field.
        request = api.forgotPassword(email)
                .doOnEach(notification -> hideProgress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Both conditions must hold: an ok reply with any other status is treated as
                    // an error and passed to handleResponseError, not shown as a success.
                    if (response.ok && response.status.equals("sent_email")) {
                        trackEvent("view", "screen", "Forgot Password Completed PopUp",
                                "");
                        showSuccessDialog();
                    } else {
                        handleResponseError(response);
                    }
                }, this::handleError);
    }

    @OnClick
    protected void onBackClicked() {
        // Progress is hidden before leaving, so an indicator from a pending send does not stay on
        // screen after navigating back.
        hideProgress();
        getActivity().onBackPressed();
    }

    private void showSuccessDialog() {
        // The screen stays open until the dialog's button is pressed. That button dismisses the
        // dialog and then navigates back, so the user lands on the previous screen only after
        // confirming.
        new InfoDialog.Builder(getActivity())
                .setMessage(R.string.forgot_pass_success_message)
                .setButtonText(android.R.string.ok)
                .setOnButtonClickListener(dialog -> {
                    dialog.dismiss();
                    getActivity().onBackPressed();
                })
                .build()
                .show();
    }

    /**
     * Only theme values 0 and 1 change anything; other values leave the current colors in place.
     */
    private void applyTheme() {
        // 0 is the day theme
        if(ProgressDialogs.getTheme() == 0) {
            getView().setBackgroundResource(R.color.dayBackground);
            shadowImageView.setBackgroundResource(R.drawable.shadow_white);
            toolbar.setBackgroundResource(R.color.dayItemBackground);

            sendButton.setTextColor(ContextCompat.getColorStateList(getActivity(),
                                                                   R.color.selector_button_day));

            emailTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color
                    .dayTextColor));
        }
        // 1 is the night theme
        if(ProgressDialogs.getTheme() == 1) {
            getView().setBackgroundResource(R.color.nightBackground);
            shadowImageView.setBackgroundResource(R.drawable.shadow_dark);
            toolbar.setBackgroundResource(R.color.nightItemBackground);

            sendButton.setTextColor(ContextCompat.getColorStateList(getActivity(),
                                                                   R.color.selector_button_night));
            emailTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color
                    .nightTextColor));
        }
    }

    @Override
    public String getScreenName() {
        return "Forgot Password";
    }
}
