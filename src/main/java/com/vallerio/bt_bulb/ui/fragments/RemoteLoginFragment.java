/*
 * Signs the user in to the remote account service and, on success, stores the returned session and
 * profile, notifies the rest of the app and tries to register the device for push messages. The
 * sign-in click checks connectivity, empty fields and email format in that order before calling
 * the account API. An ok reply runs onLoginSuccess, closes the screen and, depending on the
 * nextAction value passed to newInstance, opens the support request screen. Push registration goes
 * through checkPlayServices, which either registers straight away or lets Google Play services
 * resolve a problem and finishes in onActivityResult under request code 12.
 */
package com.vallerio.bt_bulb.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vallerio.bt_bulb.ApplicationLoader;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.events.AccountEvent;
import com.vallerio.bt_bulb.events.RefreshBulbsEvent;
import com.vallerio.bt_bulb.events.RefreshGroupsEvent;
import com.vallerio.bt_bulb.events.rx_bus.AccountInfoChangedRxEvent;
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.utils.RxBus;
import com.vallerio.bt_bulb.web.AccountApi;
import com.vallerio.bt_bulb.web.AccountClient;
import com.vallerio.bt_bulb.web.FeedbackClient;
import com.vallerio.bt_bulb.web.model.AccountResponse;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import zendesk.support.request.RequestActivity;

public class RemoteLoginFragment extends BaseScreenFragment {
    public static final String TAG = RemoteLoginFragment.class.getName();

    @BindView(R.id.toolbar) protected ViewGroup toolbar;
    @BindView(R.id.img_shadow) protected ImageView shadowImageView;
    @BindView(R.id.edit_email) protected EditText emailEditText;
    @BindView(R.id.edit_password) protected EditText passwordEditText;
    @BindView(R.id.txt_email) protected TextView emailTextView;
    @BindView(R.id.txt_password) protected TextView passwordTextView;
    @BindView(R.id.txt_no_account) protected TextView noAccountTextView;
    @BindView(R.id.txt_forgot_password) protected TextView forgotPasswordTextView;
    @BindView(R.id.txt_login_info) protected TextView loginInfoTextView;
    @BindView(R.id.btn_sign_in) protected Button signInButton;
    @BindView(R.id.btn_register) protected Button registerButton;

    /**
     * Filled by the injection call in onCreate and null before it; onLoginSuccess posts on it.
     */
    @Inject protected RxBus rxBus;

    private AccountApi api = AccountClient.getApi();

    // 0: nothing to do after login, 1: open the support request screen
    private int nextAction = 0;

    /**
     * Carries the follow-up action in the arguments bundle under the key next, so it survives the
     * fragment being recreated. For example, newInstance(1) makes a successful sign-in open the
     * support request screen.
     */
    public static RemoteLoginFragment newInstance(int nextAction) {
        Bundle args = new Bundle();
        args.putInt("next", nextAction);
        RemoteLoginFragment fragment = new RemoteLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs first in onCreate, so rxBus is set before any later callback can use it.
        ApplicationLoader.getAppComponent().inject(this);
        Bundle args = getArguments();
        // Without arguments, as when the plain constructor is used, nextAction keeps its default 0
        // and nothing extra happens after login.
        if (args != null) {
            nextAction = args.getInt("next", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remote_login, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // applyTheme reads getView() and the bound fields, which exist here because onCreateView
        // has already returned.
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
    protected void onBackClicked() {
        getActivity().onBackPressed();
    }

    @OnClick
    protected void onSignInClicked() {
        // Connectivity is checked before the input, so an offline user sees the connection error
        // even when both fields are empty.
        if (!NetworkUtils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Either field empty gives the general invalid-input toast. The email format is checked
        // only when both fields are filled, so an empty email never reaches the invalid-email
        // message.
        if (NetworkUtils.isEmpty(emailEditText) || NetworkUtils.isEmpty(passwordEditText)) {
            Toast.makeText(getActivity(), R.string.error_invalid_input, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
            return;
        }


        showProgress();
        // Hiding is attached after observeOn through doOnNext and doOnError, so it runs on the
        // main thread for a reply or a failure but not on completion.
        request = api.signIn(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(response -> hideProgress())
                .doOnError(throwable -> hideProgress())
                .subscribe(response -> {
                    // Order matters. Account data is saved and events are posted before leaving
                    // the screen, and the support request screen is opened only after the back
                    // navigation, on the same activity.
                    if (response.ok) {
                        onLoginSuccess(response);
                        getActivity().onBackPressed();
                        if (nextAction == 1) {
                            RequestActivity.builder().show(getActivity());
                        }
                    } else {
                        // A reply without ok leaves the user on this screen and hands the reply to
                        // the inherited response-error handler.
                        handleResponseError(response);
                    }
                }, this::handleError);
    }

    @OnClick
    protected void onRegisterAccountClicked() {
        // The same handler serves both the register button and the no-account text.
        openFragment(new RemoteRegisterFragment());
    }

    @OnClick
    protected void onForgotPasswordClicked() {
        openFragment(new RemoteForgotPasswordFragment());
    }

    private void applyTheme() {
        // 0 is the day theme
        if(ProgressDialogs.getTheme() == 0) {
            getView().setBackgroundResource(R.color.dayBackground);
            shadowImageView.setBackgroundResource(R.drawable.shadow_white);
            toolbar.setBackgroundResource(R.color.dayItemBackground);
            emailTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dayTextColor));
            passwordTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dayTextColor));
            noAccountTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dayTextColor));
            forgotPasswordTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dayTextColor));
            loginInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dayTextColor));
        }
        // 1 is the night theme
        if(ProgressDialogs.getTheme() == 1) {
            getView().setBackgroundResource(R.color.nightBackground);
            shadowImageView.setBackgroundResource(R.drawable.shadow_dark);
            toolbar.setBackgroundResource(R.color.nightItemBackground);
            emailTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nightTextColor));
            passwordTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nightTextColor));
            noAccountTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nightTextColor));
            forgotPasswordTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nightTextColor));
            loginInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.nightTextColor));
        }
    }

    /**
     * Writes the token and user profile to preferences first, then announces the change on both
     * event buses, then starts push registration. Any subscriber that reads these preferences when
     * the events arrive sees the new account. The creation time is stored as the numeric value
     * returned by getTime().
     */
    private void onLoginSuccess(AccountResponse response) {
        FragmentActivity context = getActivity();

        AppPrefs.Injector.saveToken(context, response.token);
        AppPrefs.Injector.setUserEmail(context, response.user.email);
        AppPrefs.Injector.setUserId(context, response.user.id);
        AppPrefs.Injector.setUserCreatedAt(context, response.user.createdAt.getTime());
        AppPrefs.Injector.setUserDaysLife(context, response.user.daysLife);

        // The account change goes out on the injected RxBus; account, group and bulb refresh
        // events go out separately on the global EventBus.
        rxBus.post(new AccountInfoChangedRxEvent());

        EventBus.getDefault().post(new AccountEvent());
        EventBus.getDefault().post(new RefreshGroupsEvent());
        EventBus.getDefault().post(new RefreshBulbsEvent());

        // Handle push registration
        checkPlayServices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 12 is the request code passed to showErrorDialogFragment in checkPlayServices; any other
        // code is left to the superclass.
        switch (requestCode) {
            case 12: // Play Services resolution request
                // The device is registered only after a successful resolution or the direct call
                // made when services are already available; a cancelled resolution does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // Make a call for backend to register device
                    final String token = FirebaseInstanceId.getInstance().getToken();
                    // The answer may come after this screen has closed
                    final Context context = getActivity().getApplicationContext();
                    // The Firebase token is sent with the platform label Android. filter passes on
                    // only replies whose success flag is set, so the sent flag in preferences is
                    // written only then. Errors are swallowed, so a failed registration leaves the
                    // flag as it was.
                    FeedbackClient.getApi().storeDevicePushId(token, "Android")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .filter(response -> response.success)
                            .subscribe(
                                    response ->
                                            AppPrefs.Injector.setPushTokenSent(context,
                                                                                true),
                                    throwable -> {
                                        // Do nothing
                                    }
                            );
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Three outcomes: available goes straight to registration, a problem the user can fix
        // shows the Play services dialog, and anything else shows the error text as a long toast.
        int resultCode = availability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                // showErrorDialogFragment returns false when it could not show a dialog; the error
                // text is then shown as a toast so the user still sees the reason.
                if(!availability.showErrorDialogFragment(getActivity(), resultCode,
                                   12)) {
                    Toast.makeText(getActivity(), availability.getErrorString(resultCode), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(getActivity(), availability.getErrorString(resultCode), Toast.LENGTH_LONG).show();
            }
        } else {
            // Make a call for backend to register device
            onActivityResult(12, Activity.RESULT_OK,
                             null);
        }
    }

    @Override
    public String getScreenName() {
        // Fixed name this screen reports about itself.
        return "Login screen";
    }
}
