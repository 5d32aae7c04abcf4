/*
 * Runs the account screens under Robolectric against the stub server: sign-in, registration,
 * forgotten password, password change, account editing and logout. Tests drive views through the
 * shared type and click helpers and read outcomes from the latest toast or dialog, from AppPrefs
 * and from what the server recorded. Asynchronous results are awaited with waitUntil, while checks
 * made right after a click cover validation that happens on the click itself. leftWhilePending
 * makes the server hold a request, leaves the screen, then releases the answer and asserts that no
 * error is logged. Day and night colours are checked for each fragment shown in the login
 * container.
 */
package com.vallerio.bt_bulb.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.events.AccountEvent;
import com.vallerio.bt_bulb.events.RefreshBulbsEvent;
import com.vallerio.bt_bulb.events.RefreshGroupsEvent;
import com.vallerio.bt_bulb.events.rx_bus.AccountInfoChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.LoginRxEvent;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditAccountActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioMainActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioRegistrationActivity;
import com.vallerio.bt_bulb.ui.fragments.RemoteChangePasswordFragment;
import com.vallerio.bt_bulb.ui.fragments.RemoteForgotPasswordFragment;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.RxBus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import rx.Subscription;
import zendesk.support.request.RequestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends AppTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Receives AccountEvent, RefreshGroupsEvent and RefreshBulbsEvent, but only in tests that
     * register this instance on EventBus.
     */
    public final List<Object> busEvents = new ArrayList<>();

    @Subscribe
    public void on(AccountEvent e) {
        busEvents.add(e);
    }

    @Subscribe
    public void on(RefreshGroupsEvent e) {
        busEvents.add(e);
    }

    @Subscribe
    public void on(RefreshBulbsEvent e) {
        busEvents.add(e);
    }

    static String toast() {
        // Only the most recent toast is returned, so a check after a later action sees that
        // action's message, or an older one if it showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean progressShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null-safe when no dialog has been shown; a dialog that was dismissed counts as not
        // shown.
        return dialog != null && dialog.isShowing();
    }

    /**
     * The int is passed as the "next" extra, and setup() runs the activity through to its resumed
     * state before it is returned.
     */
    private VallerioRegistrationActivity login(int next) {
        return Robolectric.buildActivity(VallerioRegistrationActivity.class,
                new Intent(app, VallerioRegistrationActivity.class).putExtra("next", next)).setup().get();
    }

    private void signIn(Activity activity, String email, String password) {
        type(activity, R.id.edit_email, email);
        type(activity, R.id.edit_password, password);
        click(activity, R.id.btn_sign_in);
    }

    /** A signed-in account whose session token the app holds. */
    private void signedIn() {
        server.addAccount("ann@example.com", "secret1", "Ann");
        server.sessions.put("tok", "ann@example.com");
        // Together with the server entries, the saved token lets the screens act as an already
        // signed-in user without going through the login form.
        AppPrefs.Injector.saveToken(app, "tok");
    }

    @Test
    public void signInStoresTheAccountNotifiesRegistersPushAndCloses() {
        server.addAccount("ann@example.com", "secret1", "Ann");
        List<Object> rxEvents = new ArrayList<>();
        Subscription s = RxBus.observe(AccountInfoChangedRxEvent.class).subscribe(rxEvents::add);
        // Registered only for this test, so busEvents counts exactly the events from this sign-in.
        EventBus.getDefault().register(this);
        VallerioRegistrationActivity activity = login(1);
        signIn(activity, "ann@example.com", "secret1");
        waitUntil(activity::isFinishing);
        waitUntil(() -> AppPrefs.Injector.isPushTokenSent(app));
        EventBus.getDefault().unregister(this);
        s.unsubscribe();

        assertTrue(AppPrefs.Injector.isLoggedIn(app));
        assertEquals("ann@example.com", AppPrefs.Injector.getUserEmail(app));
        assertEquals(1, rxEvents.size());
        // Three events in total among the three subscribed types are posted during sign-in.
        assertEquals(3, busEvents.size());
        assertEquals(1, server.pushIds.size());
        // getNextStartedActivity removes the intent it returns, so the two calls see the started
        // activities in launch order: RequestActivity first, then the main screen.
        assertEquals(RequestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(VallerioMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A real getUser call after sign-in proves the client sends the token that AppPrefs
        // stored.
        com.vallerio.bt_bulb.web.AccountClient.getApi().getUser().toBlocking().single();
        assertEquals(AppPrefs.Injector.getAuthToken(app), server.last("POST", "/getUser").token);
    }

    @Test
    public void signInRefusesBadInput() {
        server.addAccount("ann@example.com", "secret1", "Ann");
        VallerioRegistrationActivity activity = login(0);
        signIn(activity, "ann@example.com", "");
        // An empty password and a malformed email are refused at once, with no waiting, while a
        // wrong password needs the server round trip awaited below.
        assertEquals(app.getString(R.string.error_invalid_input), toast());
        signIn(activity, "ann-example.com", "secret1");
        assertEquals(app.getString(R.string.error_invalid_email), toast());
        signIn(activity, "ann@example.com", "wrong");
        waitUntil(() -> app.getString(R.string.error_request_refused).equals(toast()));
        assertFalse(progressShown());

        // With no active network the app reports a connection error right after the click and
        // stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn(activity, "ann@example.com", "secret1");
        assertEquals(app.getString(R.string.error_connection), toast());
        assertFalse(activity.isFinishing());
    }

    /** The screen is left, by Back or closing, while its request is pending; the answer comes afterwards. */
    private void leftWhilePending(String path, boolean back, Consumer<Activity> request) {
        // The server holds any request to this path until the latch is counted down, so the answer
        // can be released after the screen is gone.
        CountDownLatch pending = new CountDownLatch(1);
        server.holds.put(path, pending);
        // Built without an intent, unlike login(), so the screen starts with its defaults.
        ActivityController<VallerioRegistrationActivity> screen = Robolectric.buildActivity(VallerioRegistrationActivity.class).setup();
        request.accept(screen.get());
        waitUntil(() -> server.count("POST", path) > 0);
        // Back only navigates, so the activity is destroyed at the end; the other route pauses,
        // stops and destroys it before the answer arrives.
        if (back) screen.get().onBackPressed();
        else screen.pause().stop().destroy();
        // Logs are cleared after leaving, so only what happens once the held answer arrives is
        // checked.
        ShadowLog.clear();
        pending.countDown();
        settle(500);
        // The whole log is the failure message, so an unexpected error shows its text.
        assertTrue(ShadowLog.getLogs().toString(), ShadowLog.getLogs().stream().noneMatch(log -> log.type == android.util.Log.ERROR));
        if (back) screen.pause().stop().destroy();
    }

    @Test
    public void answersAfterTheScreenIsLeft() {
        signedIn();
        // Runs first with the account from signedIn; the held password change below then moves the
        // password to secret2, which the last sign-in must use.
        leftWhilePending("/signin", false, screen -> signIn(screen, "ann@example.com", "secret1"));
        leftWhilePending("/forgot", true, screen -> {
            click(screen, R.id.txt_forgot_password);
            type(screen, R.id.edit_email, "ann@example.com");
            click(screen, R.id.btn_send);
        });
        leftWhilePending("/signup", true, screen -> {
            click(screen, R.id.btn_register);
            type(screen, R.id.edit_name, "Bob");
            type(screen, R.id.edit_email, "bob@example.com");
            type(screen, R.id.edit_password, "secret2");
            click(screen, R.id.btn_sign_up);
        });
        leftWhilePending("/updatePwd", false, screen -> {
            ((FragmentActivity) screen).getSupportFragmentManager().beginTransaction().replace(R.id.container, new RemoteChangePasswordFragment()).commitNow();
            type(screen, R.id.edit_password_old, "secret1");
            type(screen, R.id.edit_password, "secret2");
            type(screen, R.id.edit_password_confirm, "secret2");
            click(screen, R.id.btn_change);
        });
        // The change still reaches the server even though its screen was closed before the answer.
        assertEquals("secret2", server.accounts.get("ann@example.com").password);
        // Here the sign-in answer is not held; the hold is on the push-id request that follows it,
        // and the flag must still be set afterwards.
        leftWhilePending("/storeDevicePushId", false, screen -> signIn(screen, "ann@example.com", "secret2"));
        assertTrue(AppPrefs.Injector.isPushTokenSent(app));
    }

    @Test
    public void registerFromTheLoginScreen() {
        VallerioRegistrationActivity activity = login(0);
        click(activity, R.id.btn_register);
        type(activity, R.id.edit_name, "Bob");
        type(activity, R.id.edit_email, "bob@example.com");
        type(activity, R.id.edit_password, "secret2");
        click(activity, R.id.btn_sign_up);
        waitUntil(activity::isFinishing);
        assertEquals("Bob", server.accounts.get("bob@example.com").name);
        assertTrue(AppPrefs.Injector.isLoggedIn(app));
    }

    @Test
    public void forgotPasswordFromTheLoginScreen() {
        server.addAccount("ann@example.com", "secret1", "Ann");
        VallerioRegistrationActivity activity = login(0);
        click(activity, R.id.txt_forgot_password);
        type(activity, R.id.edit_email, "ann@");
        click(activity, R.id.btn_send);
        assertEquals(app.getString(R.string.error_invalid_email), toast());
        // The email field is retyped in place, so each click sends only the value typed just
        // before it.
        type(activity, R.id.edit_email, "nobody@example.com");
        click(activity, R.id.btn_send);
        waitUntil(() -> app.getString(R.string.error_request_refused).equals(toast()));

        type(activity, R.id.edit_email, "ann@example.com");
        click(activity, R.id.btn_send);
        // A valid known email brings up an AlertDialog; its positive button leads back to the form
        // that has the sign-in button.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.findViewById(R.id.btn_sign_in) != null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changePasswordScreen() {
        signedIn();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A bare FragmentActivity hosts the fragment in android.R.id.content, so the fragment is
        // tested without the registration activity.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RemoteChangePasswordFragment()).commitNow();
        type(host, R.id.edit_password_old, "secret1");
        click(host, R.id.btn_change);
        assertEquals(app.getString(R.string.error_cant_empty), toast());
        type(host, R.id.edit_password, "secret2");
        type(host, R.id.edit_password_confirm, "secret3");
        click(host, R.id.btn_change);
        assertEquals(app.getString(R.string.error_different_password), toast());
        assertFalse(progressShown());

        // Fields keep their earlier text, so only the old password and the confirmation change
        // here, which makes the new and confirmed passwords match as secret2.
        type(host, R.id.edit_password_old, "wrong");
        type(host, R.id.edit_password_confirm, "secret2");
        click(host, R.id.btn_change);
        waitUntil(() -> app.getString(R.string.change_pass_remote_error).equals(toast()));
        type(host, R.id.edit_password_old, "secret1");
        click(host, R.id.btn_change);
        waitUntil(host::isFinishing);
        assertEquals(app.getString(R.string.change_pass_remote_success), toast());
        assertEquals("secret2", server.accounts.get("ann@example.com").password);
    }

    private VallerioEditAccountActivity editAccount() {
        return Robolectric.buildActivity(VallerioEditAccountActivity.class).setup().get();
    }

    @Test
    public void editAccountChangesThePassword() {
        signedIn();
        VallerioEditAccountActivity activity = editAccount();
        type(activity, R.id.edit_password_old, "secret1");
        type(activity, R.id.edit_password, "abc12");
        type(activity, R.id.edit_password_confirm, "abc12");
        click(activity, R.id.btn_change);
        // abc12 is refused before any request, since the toast is asserted straight after the
        // click.
        assertEquals(app.getString(R.string.error_sign_up_invalid_password), toast());
        type(activity, R.id.edit_password_old, "wrong");
        type(activity, R.id.edit_password, "secret9");
        type(activity, R.id.edit_password_confirm, "secret9");
        click(activity, R.id.btn_change);
        waitUntil(() -> app.getString(R.string.change_pass_remote_error).equals(toast()));
        type(activity, R.id.edit_password_old, "secret1");
        click(activity, R.id.btn_change);
        waitUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.change_pass_remote_success), toast());
    }

    @Test
    public void editAccountLogsOutOnlyWhenConfirmed() {
        signedIn();
        AccessToken.setCurrentAccessToken(new AccessToken("fb"));
        // f_ is called on a bulb with this address before the screen opens; the final assertion
        // checks g() on a new instance with the same address after logout.
        new Bulb("AA:01").f_();
        List<LoginRxEvent> logins = new ArrayList<>();
        Subscription s = RxBus.observe(LoginRxEvent.class).subscribe(logins::add);
        VallerioEditAccountActivity activity = editAccount();

        click(activity, R.id.btn_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the confirmation only closes the dialog; the session stays.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertTrue(AppPrefs.Injector.isLoggedIn(app));

        click(activity, R.id.btn_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        s.unsubscribe();
        // Confirming sends one /logout, clears the login flag, publishes a LoginRxEvent with
        // loggedIn false and clears the Facebook access token.
        assertEquals(1, server.count("POST", "/logout"));
        assertFalse(AppPrefs.Injector.isLoggedIn(app));
        assertFalse(logins.get(0).loggedIn);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(new Bulb("AA:01").g());
    }

    private static int background(Fragment fragment) {
        // Assumes the fragment's root background is a ColorDrawable; any other drawable makes the
        // cast fail.
        return ((ColorDrawable) fragment.getView().getBackground()).getColor();
    }

    private void assertTheme(int background, int text) {
        VallerioRegistrationActivity activity = login(0);
        Fragment login = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Colours are resolved through the application context, so they follow the qualifiers
        // active when assertTheme runs.
        assertEquals(app.getColor(background), background(login));
        assertEquals(app.getColor(text), ((TextView) activity.findViewById(R.id.txt_email)).getCurrentTextColor());
        click(activity, R.id.txt_forgot_password);
        Fragment forgot = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(forgot instanceof RemoteForgotPasswordFragment);
        assertEquals(app.getColor(background), background(forgot));
        // The change-password fragment is swapped into the same container so its colours are read
        // under the same configuration.
        Fragment change = new RemoteChangePasswordFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, change).commitNow();
        assertEquals(app.getColor(text), ((TextView) activity.findViewById(R.id.txt_password)).getCurrentTextColor());
        assertEquals(app.getColor(background), background(change));
    }

    @Test
    public void screensFollowDayAndNight() {
        assertTheme(R.color.dayBackground, R.color.dayTextColor);
        // The night qualifier is added only after the day checks, because it stays in force for
        // the rest of the test.
        RuntimeEnvironment.setQualifiers("+night");
        assertTheme(R.color.nightBackground, R.color.nightTextColor);
    }
}
