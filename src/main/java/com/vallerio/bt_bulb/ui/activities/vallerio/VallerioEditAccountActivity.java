/*
 * Shows the account-editing screen. onCreate loads the stored account preferences, inflates the
 * layout, and passes a new fragment listener to the fragment it adds. That listener routes two
 * requests back here: a password change, which is validated locally and then sent through
 * AccountApi with a progress indicator, and a logout, which first asks for confirmation in a
 * dialog. A confirmed logout calls the server with the Firebase instance token. On success it
 * clears account prefs, posts LoginRxEvent(false), signs out of Facebook, clears userStorage and
 * closes.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vallerio.bt_bulb.AppLog;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.events.rx_bus.LoginRxEvent;
import com.vallerio.bt_bulb.ui.dialogs.vallerio.VallerioLogoutDialog;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.edit_account.VallerioEditAccountFragment;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.web.AccountApi;
import com.vallerio.bt_bulb.web.AccountClient;
import com.vallerio.bt_bulb.web.model.BaseControllerResponse;

import java.lang.ref.WeakReference;

/**
 * Activity class for editing the user account info.
 */
public class VallerioEditAccountActivity extends BaseActivity {

    /**
     * This tag is passed to AppLog.error for the failures logged below.
     */
    public static final String TAG = "VallerioEditAccountActivity";

    @BindView(R.id.text_label)
    protected TextView labelTextView;

    /**
     * The API is fetched once when the activity object is created and is used for both logout and
     * the password update.
     */
    private AccountApi accountService = AccountClient.getApi();

    private VallerioLogoutDialog logoutDialog;
    /**
     * The listener is held only weakly here. It is created in createFragmentCallback and read
     * once, in addFragment.
     */
    private WeakReference<VallerioEditAccountFragment.Listener> fragmentCallbackRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Account preferences are initialised, restored and updated before the layout and the
        // fragment are created.
        initAccount();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_edit_account_vallerio);
        ButterKnife.bind(this);
        // The callback must exist before addFragment runs, because addFragment reads it through
        // fragmentCallbackRef.get().
        initCallbacks();
        addFragment();
    }

    @Override
    protected void onDestroy() {
        releaseCallbacks();
        removeLogoutDialog();
        super.onDestroy();
    }

    @OnClick
    protected void onBackClicked() {
        finish();
    }

    @Override
    protected void initialize() {
    }

    private void addFragment() {
        showFragment(R.id.container,
                createFragment(),
                fragmentCallbackRef.get(),
                VallerioEditAccountFragment.class.getCanonicalName(),
                VallerioEditAccountFragment.class.getSimpleName(),
                null);
    }

    private VallerioEditAccountFragment createFragment() {
        return obtainFragment(VallerioEditAccountFragment.class);
    }

    /**
     * Called from onDestroy, so a dialog still on screen is dismissed and loses its listeners
     * before the activity goes away.
     */
    private void removeLogoutDialog() {
        hideLogoutDialog();
    }

    private void showLogoutDialog() {
        prepareLogoutDialog();
        logoutDialog.show();
    }

    /**
     * The dialog is created lazily and reused. Listeners are set only when missing, because
     * hideLogoutDialog removes them and the next showLogoutDialog must put them back.
     */
    private void prepareLogoutDialog() {
        if (logoutDialog == null) {
            logoutDialog = new VallerioLogoutDialog(this);
        }

        if (logoutDialog.getOnLogoutListener() == null) {
            logoutDialog.setOnLogoutListener(() -> logOutUser());
        }

        if (logoutDialog.getOnCancelListener() == null) {
            logoutDialog.setOnCancelListener(() -> hideLogoutDialog());
        }
    }

    private void hideLogoutDialog() {
        if (logoutDialog == null) {
            return;
        }

        // Listeners are removed even when the dialog is not showing, so prepareLogoutDialog
        // reinstalls them on the next show.
        logoutDialog.removeOnLogoutListener();
        logoutDialog.removeOnCancelListener();

        if (logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
    }

    private void logOutUser() {
        // The dialog closes before the network call starts, so it is gone whether the call
        // succeeds or fails.
        hideLogoutDialog();
        logOutRemotely();
    }

    private void logOutRemotely() {

        // The request runs on the io scheduler, and its result is handled on the main thread,
        // where the preference writes and finish take place.
        accountService.logout(FirebaseInstanceId.getInstance().getToken())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Local sign-out happens only after a successful response. On error the stored
                    // account stays as it is and the failure is only logged.
                    AppPrefs.Account.clear(this);
                    rxBus.post(new LoginRxEvent(false));
                    logOutFacebook();
                    clearUserData();
                    finish();
                }, e -> AppLog.error(TAG, e));
    }

    private void logOutFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a current Facebook access token, LoginManager is left untouched.
        if (accessToken == null) {
            return;
        }

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logOut();
    }

    private void clearUserData() {
        userStorage.clear();
    }

    private void initCallbacks() {
        createFragmentCallback();
    }

    private void createFragmentCallback() {
        fragmentCallbackRef = new WeakReference<>(new VallerioEditAccountFragment.Listener() {
            @Override
            public void onChangePasswordClicked(String oldPassword, String newPassword, String repeatedPassword) {
                validateAndChangePassword(oldPassword, newPassword, repeatedPassword);
            }

            @Override
            public void onLogoutClicked() {
                showLogoutDialog();
            }
        });
    }

    private void releaseCallbacks() {
        clearFragmentCallback();
    }

    private void clearFragmentCallback() {
        if (fragmentCallbackRef != null) {
            fragmentCallbackRef.clear();
        }
    }

    private void initAccount() {
        AppPrefs.Account.init(this);
        AppPrefs.Account.restore(this);
        AppPrefs.Account.update(this);
    }

    private void validateAndChangePassword(String oldPassword, String newPassword, String repeatedPassword) {
        // The new password must have at least six characters and must equal the repeat. For
        // example, "abc12" (length 5) fails, and so does "abc123" with the repeat "abc124". The
        // old password is not checked locally.
        if (newPassword.length() < 6
                || !newPassword.equals(repeatedPassword)) {
            showMessage(R.string.error_sign_up_invalid_password);
            return;
        }

        changePassword(oldPassword, newPassword);
    }

    private void changePassword(String oldPassword, String newPassword) {
        showProgress();
        // doOnEach calls hideProgress for every notification, including an error, so the indicator
        // shown above is cleared on either outcome.
        accountService.updatePassword(oldPassword, newPassword)
                .doOnEach(notification -> hideProgress())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> onChangePasswordResponse(response),
                        e -> onChangePasswordError(e));
    }

    private void onChangePasswordResponse(BaseControllerResponse response) {
        // A reply with ok set to false shows the error message but keeps the screen open for
        // another attempt.
        if (response.ok) {
            showMessage(R.string.change_pass_remote_success);
            finish();
        } else {
            showMessage(R.string.change_pass_remote_error);
        }
    }

    /**
     * Request or transport failures end here; they are logged, the user sees the error message,
     * and the screen stays open.
     */
    protected void onChangePasswordError(Throwable e) {
        AppLog.error(TAG, e);
        showMessage(R.string.change_pass_remote_error);
    }

}
