/*
 * Lets a signed-in user change the account password on the remote service. On the change click,
 * three text fields are checked, and the old and new passwords are sent through the account API
 * only when all fields are filled and the two new entries match. The reply is handled on the main
 * thread: success shows a toast and leaves the screen, and failure shows a generic error toast.
 * Network errors go to the inherited error handler. Colors follow the current theme value and are
 * applied when the view is created and again whenever the theme changes.
 */
package com.vallerio.bt_bulb.ui.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.web.AccountApi;
import com.vallerio.bt_bulb.web.AccountClient;
import com.vallerio.bt_bulb.web.model.BaseControllerResponse;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoteChangePasswordFragment extends BaseScreenFragment {

    @BindView(R.id.toolbar) protected ViewGroup toolbar;
    @BindView(R.id.img_shadow) protected ImageView shadowImageView;
    @BindView(R.id.edit_password_old) protected EditText oldPasswordEditText;
    @BindView(R.id.edit_password) protected EditText passwordEditText;
    @BindView(R.id.edit_password_confirm) protected EditText passwordConfirmEditText;
    @BindView(R.id.txt_old_password) protected TextView oldPasswordTextView;
    @BindView(R.id.txt_password) protected TextView passwordTextView;
    @BindView(R.id.btn_change) protected Button changeButton;

    /**
     * Fetched once when the fragment object is built; the password request from this screen goes
     * through this instance.
     */
    private AccountApi api = AccountClient.getApi();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remote_change_password, container, false);
        // Binding fills the @BindView fields and attaches the click handlers, so every view field
        // is null until this runs and applyTheme must not be called earlier.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has returned, so getView() and the bound fields are set when
        // applyTheme reads them.
        applyTheme();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fires on every onStart, not only on first creation, so each return to this screen is
        // tracked again.
        trackEvent("view", "screen", "Change Password",
                "");
    }

    @Override
    protected void onThemeChanged(int theme) {
        applyTheme();
    }

    @OnClick
    protected void onChangeClicked() {
        trackEvent("click", "button",
                "Change Password Button", "Change Password screen");

        // Checks stop at the first failure. Any empty field gives the empty-field toast before the
        // passwords are compared, so an empty confirm field never reaches the mismatch message.
        if (NetworkUtils.isEmpty(oldPasswordEditText)
                || NetworkUtils.isEmpty(passwordEditText)
                || NetworkUtils.isEmpty(passwordConfirmEditText)) {
            Toast.makeText(getActivity(), R.string.error_cant_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String password = passwordEditText.getText().toString();
        // Exact, case-sensitive comparison: a new entry Abc1 against a confirm entry abc1 fails
        // here and nothing is sent.
        if (!password.equals(passwordConfirmEditText.getText().toString())) {
            Toast.makeText(getActivity(), R.string.error_different_password, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The old password is passed as typed; it is only checked for being non-empty before the
        // server sees it.
        changePassword(oldPasswordEditText.getText().toString(), password);
    }

    /**
     * Only the ok flag is examined. On failure any detail the server returned is not shown, just
     * the fixed error string, and the screen stays open so the user can try again.
     */
    private void handleChangeResponse(BaseControllerResponse response) {
        if (response.ok) {
            Toast.makeText(getActivity(), R.string.change_pass_remote_success,
                           Toast.LENGTH_SHORT)
                    .show();
            // Closing through the activity's back handling returns the user to whatever screen
            // opened this one.
            getActivity().onBackPressed();

        } else {
            Toast.makeText(getActivity(), R.string.change_pass_remote_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * showProgress comes before the request is built so the indicator covers the whole call; the
     * resulting subscription is stored in the inherited request field.
     */
    private void changePassword(String oldPassword, String newPassword) {
        showProgress();

        // doOnEach runs hideProgress for every notification, so the indicator is removed on
        // success and on error alike. The call is subscribed on the io scheduler, and both
        // subscriber callbacks run on the main thread, where toasts and views may be touched.
        request = api.updatePassword(oldPassword, newPassword)
                .doOnEach(notification -> hideProgress())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleChangeResponse, this::handleError);
    }

    @OnClick
    protected void onBackClicked() {
        getActivity().onBackPressed();
    }

    /**
     * For theme 0 or 1 exactly one branch applies; any other value changes nothing and the views
     * keep the colors they already had.
     */
    private void applyTheme() {
        // 0 is the day theme
        if(ProgressDialogs.getTheme() == 0) {
            getView().setBackgroundResource(R.color.dayBackground);
            shadowImageView.setBackgroundResource(R.drawable.shadow_white);
            toolbar.setBackgroundResource(R.color.dayItemBackground);

            // A color state list rather than a single color, so the button's state-dependent text
            // colors also switch with the theme.
            changeButton.setTextColor(ContextCompat.getColorStateList(getActivity(),
                                                                     R.color
                                                                             .selector_button_day));

            // Only the two label TextViews are recolored; the edit fields keep their own styling
            // in both themes.
            passwordTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color
                    .dayTextColor));
            oldPasswordTextView.setTextColor(ContextCompat.getColor(
                    getActivity(),
                    R.color.dayTextColor));
        }
        // 1 is the night theme
        if(ProgressDialogs.getTheme() == 1) {
            getView().setBackgroundResource(R.color.nightBackground);
            shadowImageView.setBackgroundResource(R.drawable.shadow_dark);
            toolbar.setBackgroundResource(R.color.nightItemBackground);

            changeButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color
                    .selector_button_night));

            passwordTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color
                    .nightTextColor));
            oldPasswordTextView.setTextColor(ContextCompat.getColor(
                    getActivity(),
                    R.color.nightTextColor));
        }
    }

    @Override
    public String getScreenName() {
        // Fixed name reported for this screen; it matches the screen label sent with the
        // change-button click event.
        return "Change Password screen";
    }
}
