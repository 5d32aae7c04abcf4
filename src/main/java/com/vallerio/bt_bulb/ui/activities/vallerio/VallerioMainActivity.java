/*
 * Hosts the main screen: a bottom navigation bar that switches the bulbs, groups and buy fragments
 * inside one container, and a side drawer whose menu depends on the login state. On creation it
 * binds the views, loads the account from the server, counts launches, sets up push registration,
 * subscribes to RxBus account and login events, and may show a rating prompt. Account data is
 * first written to AppPrefs and then broadcast, so the drawer and push registration update through
 * the event subscriptions rather than being called directly. selectedNavItemId is shared by the
 * navigation, toolbar and restart handlers, and every subscription is released in onDestroy.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vallerio.bt_bulb.AppLog;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.events.AccountEvent;
import com.vallerio.bt_bulb.events.rx_bus.AccountInfoChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.LoginRxEvent;
import com.vallerio.bt_bulb.utils.RxBus;
import com.vallerio.bt_bulb.ui.listeners.RatingDialogListener;
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.ui.fragments.ChatFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.VallerioBulbsFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.VallerioBuyFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.VallerioGroupsFragment;
import com.vallerio.bt_bulb.ui.views.vallerio.NavigationBarStyler;
import com.vallerio.bt_bulb.web.AccountClient;
import com.vallerio.bt_bulb.web.BoosterClient;
import com.vallerio.bt_bulb.web.FeedbackClient;
import com.vallerio.bt_bulb.web.model.AccountResponse;
import com.stepstone.apprating.AppRatingDialog;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class VallerioMainActivity extends BaseActivity implements RatingDialogListener, com.stepstone.apprating.b.b {

    public static final String TAG = VallerioMainActivity.class.getSimpleName();

    // request code for resolving Google Play Services errors
    private static final int PLAY_SERVICES_REQUEST = 12;

    @BindView(R.id.bottom_navigation_view)
    protected BottomNavigationView bottomNavigationView;

    @BindView(R.id.navigation_drawer_top_part)
    NavigationView navigationDrawerTopPart;

    @BindView(R.id.drawer_layout)
    DrawerLayout mainDrawerLayout;

    @BindView(R.id.btn_toolbar_add)
    ImageButton addButton;

    @BindView(R.id.text_navigation_drawer_app_info)
    protected TextView mainDrawerAppInfoText;

    private NavigationView.OnNavigationItemSelectedListener drawerItemListener;

    /**
     * Id of the active bottom navigation item, or 0 when none is selected; the toolbar add button
     * and onRestart read it, and it changes whenever a tab is chosen.
     */
    private int selectedNavItemId;
    private MaterialDialog progressDialog;

    /**
     * Holds the account-change and rating-feedback subscriptions so one unsubscribe in onDestroy
     * releases both; the account fetch and login subscriptions are kept apart because the login
     * one is replaced after an error.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private Subscription accountSubscription;
    private Subscription loginSubscription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_vallerio);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Must run before setupViews, which reads the bound navigation views and the toolbar
        // button; without it they would be null.
        ButterKnife.bind(this);

        setupViews();
        fetchAccount();
        incrementLaunchCount();

        initPushNotifications();
        // An empty token always takes the anonymous branch of updatePushTopics; registering as the
        // user happens later, when an account change event arrives.
        updatePushTopics("");
        subscribeAccountChanges();
        subscribeLoginEvents();

        // A launch intent whose boolean extra "chat" is true asks for the support chat;
        // onNewIntent handles the same extra when the activity is already running.
        if (getIntent() != null && getIntent().getBooleanExtra("chat", false)) {
            openChatIfNeeded();
        }

        maybeShowRatingDialog(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getBooleanExtra("chat", false)) {
            openChatIfNeeded();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The token upload is retried on every start until a successful server response sets the
        // sent flag in onActivityResult.
        if (!AppPrefs.Injector.isPushTokenSent(this)) {
            checkPlayServices();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // return from support screen
        if (selectedNavItemId == R.id.action_support) {
            // The support item opens a separate screen rather than a tab fragment, so on return
            // the lamps item is selected again and the bulbs tab shown, instead of leaving support
            // highlighted with no content.
            bottomNavigationView.setSelectedItemId(R.id.action_lamps);
            showTab(R.id.action_lamps);
        }
    }

    @Override
    protected void onStop() {
        // Recorded before super.onStop, so the time is saved each time the activity stops.
        AppPrefs.Injector.setLastVisitTime(this, new Date().getTime());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // All subscriptions are cancelled first, so no event or network result reaches the
        // activity while it is being torn down.
        subscriptions.unsubscribe();
        unsubscribeAccount();
        unsubscribeLogin();
        SessionCleaner.clear();

        // The listeners are detached because they are lambdas that hold a reference to this
        // activity.
        navigationDrawerTopPart.setNavigationItemSelectedListener(null);
        drawerItemListener = null;
        bottomNavigationView.setOnNavigationItemSelectedListener(null);

        super.onDestroy();
    }

    @Override
    protected void onRefreshRequested() {
        // Does nothing until the bulbs tab has been created.
        if (findBulbsFragment() == null) return;
        findBulbsFragment().reload(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any permission result, granted or not and for any request code, re-applies the bulbs
        // filter through refreshBulbsPage.
        refreshBulbsPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only PLAY_SERVICES_REQUEST is handled here; checkPlayServices also calls this method
        // directly with RESULT_OK when the services are already available.
        if (requestCode != PLAY_SERVICES_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == RESULT_OK) {
            // On success the current device token is sent to the feedback API. The sent flag is
            // set only when response.success is true and errors are ignored, so a failed upload is
            // retried at the next onStart.
            String tokenFirebase = FirebaseInstanceId.getInstance().getToken();
            FeedbackClient.getApi().storeDevicePushId(tokenFirebase, "Android")
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .filter(response -> response.success)
                    .subscribe(response -> AppPrefs.Injector.setPushTokenSent(this, true),
                            error -> {
                            });
        }
    }

    @Override
    protected void onBackStackChanged(int backStackEntryCount) {
        // When the back stack empties and the tab container holds no fragment, the bulbs tab is
        // recreated so the screen is not left blank.
        if (backStackEntryCount == 0 && getSupportFragmentManager().findFragmentById(R.id.container_tabs) == null) {
            showBulbsTab();
        }
    }

    @Override
    protected void onBackStackPopped(int backStackEntryCount) {
        // With the stack empty, an existing bulbs fragment is told its details are no longer
        // shown; a missing one is recreated.
        if (backStackEntryCount == 0) {
            VallerioBulbsFragment fragment = findBulbsFragment();
            if (fragment == null) {
                showBulbsTab();
            } else {
                fragment.setDetailsShown(false);
            }
        }
    }

    @OnClick(R.id.btn_toolbar_add)
    protected void onToolbarAddClicked() {
        // The add button only acts on the groups tab, which is also the only tab where showTab
        // makes it visible.
        if (selectedNavItemId == R.id.action_groups) {
            openEditGroup();
        }
    }

    @OnClick(R.id.btn_toolbar_menu)
    protected void onToolbarMenuClicked() {
        mainDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected void showProgressDialog(String message) {
        // Posted to the UI thread so callers on any thread can use it; each call builds a new
        // dialog and replaces the stored reference.
        runOnUiThread(() -> {
            MaterialDialog.Builder builder = ProgressDialogs.builder(this)
                    .title(R.string.default_progress_dialog_title_vallerio);

            if (!TextUtils.isEmpty(message)) {
                builder.content(message);
            }

            progressDialog = builder.build();
            progressDialog.show();
        });
    }

    @Override
    protected void hideProgressDialog() {
        runOnUiThread(() -> {
            // Only the most recently built dialog is dismissed, and only if it is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Called once per onCreate. The rating launch counter is incremented and saved first; the
     * dialog then shows only if the stored last rating time is not -1, more than two days have
     * passed since it, and the new count exceeds 3. For example, a stored count of 3 becomes 4,
     * and with the last rating time three days ago the dialog opens and the time resets to now,
     * restarting the two-day wait; a stored -1 blocks it for good.
     */
    public boolean maybeShowRatingDialog(Activity context) {
        int launchCount = AppPrefs.getRatingLaunchCount(context) + 1;
        AppPrefs.setRatingLaunchCount(context, launchCount);

        long lastRatingTime = AppPrefs.getLastRatingTime(context);

        if (lastRatingTime != -1 &&
                System.currentTimeMillis() - lastRatingTime > 2 * DateUtils.DAY_IN_MILLIS &&
                launchCount > 3) {

            AppPrefs.setLastRatingTime(context, System.currentTimeMillis());
            showRatingDialog();

            return true;
        }

        return false;
    }

    private void showRatingDialog() {
        // Configures the rating dialog from string and color resources, passing this activity to
        // the builder.
        new AppRatingDialog.Builder()
                .c(R.string.rating_dialog_title)
                .d(R.string.rating_dialog_description)
                .e(R.string.rating_dialog_positive)
                .f(R.string.rating_dialog_negative)
                .a(5)
                .b(0)
                .a(false)
                .g(R.color.messageTextColor)
                .h(R.color.messageTextColor)
                .a(this).a();
    }

    private void setupViews() {
        setupNavigationDrawer();
        setupBottomNavigation();
        updateDrawerMenu();
    }

    private void fetchAccount() {
        // Loads the user on an IO thread and delivers it on the main thread; failures go to
        // ErrorActions.DEFAULT, and the subscription is kept so onDestroy can cancel it.
        accountSubscription = AccountClient.getApi().getUser()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(response -> onAccountLoaded(response),
                        ErrorActions.DEFAULT);
    }

    private void incrementLaunchCount() {
        // A counter separate from the rating launch counter that maybeShowRatingDialog updates.
        int launchCount = AppPrefs.getLaunchCount(this);
        AppPrefs.setLaunchCount(this, launchCount + 1);
    }

    private void updateDrawerMenu() {
        // Clearing first keeps repeated calls from stacking the two menus.
        navigationDrawerTopPart.getMenu().clear();

        // The logged-in menu needs both a non-empty auth token and the logged-in flag; if either
        // is missing, the logged-out menu is used.
        if (!TextUtils.isEmpty(AppPrefs.Injector.getAuthToken(this))
                && AppPrefs.Injector.isLoggedIn(this)) {

            navigationDrawerTopPart.inflateMenu(R.menu.menu_main_drawer_logged_in);
            updateDrawerAccountTitle();
        } else {
            navigationDrawerTopPart.inflateMenu(R.menu.menu_main_drawer_logged_out);
        }
    }

    private void updateDrawerAccountTitle() {
        String name = AppPrefs.Injector.getUserName(this);
        String email = AppPrefs.Injector.getUserEmail(this);

        // The name is preferred and the email used only when the name is empty; with both empty
        // the title from the menu resource stays.
        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(email)) {
            MenuItem accountItem = navigationDrawerTopPart.getMenu().findItem(R.id.action_main_drawer_account);
            String accountTitle = TextUtils.isEmpty(name) ? email : name;
            accountItem.setTitle(accountTitle);
        }
    }

    private void setupNavigationDrawer() {
        // Every drawer item closes the drawer after its action and is reported as handled.
        drawerItemListener = item -> {
            handleDrawerItem(item.getItemId());
            mainDrawerLayout.closeDrawer(GravityCompat.START);
            return true;
        };
        navigationDrawerTopPart.setNavigationItemSelectedListener(drawerItemListener);
        // Puts the version into the app info string; an unknown package gives an empty version
        // instead of failing.
        mainDrawerAppInfoText.setText(getString(R.string.app_info_vallerio, getAppVersionName()));
    }

    private String getAppVersionName() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(TAG, e);
            return "";
        }
    }

    private void handleDrawerItem(int actionId) {
        if (actionId == R.id.action_main_drawer_my_lamps) {
            showBulbsTab();
            // Shows the bulbs fragment and also moves the bottom bar to the lamps item.
            selectLampsTab();
        } else if (actionId == R.id.action_main_drawer_account) {
            openEditAccount();
        } else if (actionId == R.id.action_main_drawer_login) {
            // openRegistration finishes this activity.
            openRegistration();
        } else if (actionId == R.id.action_main_drawer_help) {
            openHelp();
        } else if (actionId == R.id.action_main_drawer_support) {
            openSupport();
        }
    }

    private void setupBottomNavigation() {
        NavigationBarStyler.style(bottomNavigationView);
        // Reads the item the bar starts with before the listener is attached, so that first tab is
        // shown once below without going through setNavItemSelected.
        selectedNavItemId = bottomNavigationView.getSelectedItemId();
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            setNavItemSelected(item);
            showTab(item.getItemId());
            return true;
        });
        if (selectedNavItemId != 0) { // 0 is default value if none item selected
            showTab(selectedNavItemId);
        }
    }

    private void setNavItemSelected(MenuItem item) {
        // The active item is disabled so it cannot be chosen again while active, and the previous
        // one is re-enabled; 0 means nothing was selected yet.
        if (selectedNavItemId != 0) {
            bottomNavigationView.getMenu().findItem(selectedNavItemId).setEnabled(true);
        }
        selectedNavItemId = item.getItemId();
        item.setEnabled(false);
    }

    private void showTab(int actionId) {
        if (actionId == R.id.action_lamps) {
            showBulbsTab();
        } else if (actionId == R.id.action_groups) {
            showGroupsTab();
        } else if (actionId == R.id.action_buy) {
            trackEvent("view", "screen", "Show Buy Bulbs screen", TAG);
            AppLog.log("Show Buy Bulbs screen");
            showBuyTab();
        } else if (actionId == R.id.action_support) {
            openSupport();
        }

        // Runs for every id, so the add button is hidden on every tab except groups.
        setAddButtonVisible(actionId == R.id.action_groups);
    }

    private void selectLampsTab() {
        // Returns early when lamps is already selected; otherwise the bar is moved and the stored
        // id is read back from it.
        if (bottomNavigationView.getSelectedItemId() == R.id.action_lamps) {
            return;
        }
        bottomNavigationView.setSelectedItemId(R.id.action_lamps);
        selectedNavItemId = bottomNavigationView.getSelectedItemId();
    }

    private void setAddButtonVisible(boolean visible) {
        addButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void openRegistration() {
        startActivity(new Intent(this, VallerioRegistrationActivity.class));
        // Finishing here means the user lands on registration instead of returning to this screen.
        finish();
    }

    private void openEditAccount() {
        startActivity(new Intent(this, VallerioEditAccountActivity.class));
    }

    private void openEditGroup() {
        startActivity(new Intent(this, VallerioEditGroupActivity.class));
    }

    /**
     * Each tab method adds its fragment on first use, tagged with its simple class name, or shows
     * the existing one, and hides the other two in the same transaction. commitAllowingStateLoss
     * lets this run even after instance state has been saved.
     */
    private void showBulbsTab() {
        VallerioBulbsFragment bulbsFragment = findBulbsFragment();
        VallerioGroupsFragment groupsFragment = findGroupsFragment();
        VallerioBuyFragment buyFragment = findBuyFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (bulbsFragment == null) {
            transaction.add(R.id.container_tabs, new VallerioBulbsFragment(), VallerioBulbsFragment.class.getSimpleName());
        } else {
            transaction.show(bulbsFragment);
        }
        if (groupsFragment != null) {
            transaction.hide(groupsFragment);
        }
        if (buyFragment != null) {
            transaction.hide(buyFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern as showBulbsTab, with the groups fragment shown and the others hidden.
     */
    private void showGroupsTab() {
        VallerioBulbsFragment bulbsFragment = findBulbsFragment();
        VallerioGroupsFragment groupsFragment = findGroupsFragment();
        VallerioBuyFragment buyFragment = findBuyFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (groupsFragment == null) {
            transaction.add(R.id.container_tabs, new VallerioGroupsFragment(), VallerioGroupsFragment.class.getSimpleName());
        } else {
            transaction.show(groupsFragment);
        }
        if (bulbsFragment != null) {
            transaction.hide(bulbsFragment);
        }
        if (buyFragment != null) {
            transaction.hide(buyFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern again, with the buy fragment shown.
     */
    private void showBuyTab() {
        VallerioBulbsFragment bulbsFragment = findBulbsFragment();
        VallerioGroupsFragment groupsFragment = findGroupsFragment();
        VallerioBuyFragment buyFragment = findBuyFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (buyFragment == null) {
            transaction.add(R.id.container_tabs, new VallerioBuyFragment(), VallerioBuyFragment.class.getSimpleName());
        } else {
            transaction.show(buyFragment);
        }
        if (bulbsFragment != null) {
            transaction.hide(bulbsFragment);
        }
        if (groupsFragment != null) {
            transaction.hide(groupsFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Nullable
    private VallerioBulbsFragment findBulbsFragment() {
        return findFragment(VallerioBulbsFragment.class);
    }

    @Nullable
    private VallerioGroupsFragment findGroupsFragment() {
        return findFragment(VallerioGroupsFragment.class);
    }

    @Nullable
    private VallerioBuyFragment findBuyFragment() {
        return findFragment(VallerioBuyFragment.class);
    }

    private void onAccountLoaded(AccountResponse response) {
        // A response without ok is ignored and the stored values are kept.
        if (!response.ok) return;

        // The user fields are stored before broadcasting, so listeners reading AppPrefs see the
        // new values; createdAt is saved as epoch milliseconds.
        AppPrefs.Injector.setUserName(this, response.user.name);
        AppPrefs.Injector.setUserEmail(this, response.user.email);
        AppPrefs.Injector.setUserId(this, response.user.id);
        AppPrefs.Injector.setUserCreatedAt(this, response.user.createdAt.getTime());
        AppPrefs.Injector.setUserDaysLife(this, response.user.daysLife);

        // Both buses are notified; this activity's own RxBus subscription then refreshes the
        // drawer and push registration.
        RxBus.send(new AccountInfoChangedRxEvent());
        EventBus.getDefault().post(new AccountEvent());
    }

    private void checkPlayServices() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int resultCode = googleApi.isGooglePlayServicesAvailable(this);

        // Available services go straight to the token upload path in onActivityResult.
        if (resultCode == ConnectionResult.SUCCESS) {
            onActivityResult(PLAY_SERVICES_REQUEST, RESULT_OK, null);
            return;
        }

        // A resolvable error shows the system dialog, whose result returns to onActivityResult
        // with PLAY_SERVICES_REQUEST; if the dialog cannot be shown, or the error is not
        // resolvable, a toast describes the error instead.
        if (googleApi.isUserResolvableError(resultCode)) {
            if (googleApi.showErrorDialogFragment(this,
                    resultCode,
                    PLAY_SERVICES_REQUEST)) {
                return;
            }
        }

        Toast.makeText(this, googleApi.getErrorString(resultCode),
                Toast.LENGTH_LONG).show();
    }

    private void openChatIfNeeded() {
        Fragment fragment = getCurrentFragment();
        // With no current fragment nothing opens; otherwise support opens unless the chat is
        // already the current fragment, compared by class name.
        if (fragment == null) return;
        if (!fragment.getClass().getName().equals(ChatFragment.class.getName())) {
            openSupport();
        }
    }

    private void subscribeAccountChanges() {
        subscriptions.add(
                RxBus.observe(AccountInfoChangedRxEvent.class)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(event -> onAccountInfoChanged(event),
                                throwable -> onAccountInfoError(throwable))
        );
    }

    private void onAccountInfoChanged(AccountInfoChangedRxEvent event) {
        // Passes the stored push token, so registration switches to the user once logged in with a
        // token present.
        updatePushTopics(AppPrefs.Injector.getPushToken(this));
        updateDrawerMenu();
    }

    private void onAccountInfoError(Throwable throwable) {
        AppLog.error(TAG, throwable);
        // An error falls back to anonymous push registration, and this subscription ends after it.
        updatePushTopics("");
    }

    private void refreshBulbsPage() {
        VallerioBulbsFragment bulbsFragment = findBulbsFragment();
        if (bulbsFragment == null) return;
        bulbsFragment.setFilter(true, true);
    }

    private void unsubscribeAccount() {
        if (accountSubscription != null && !accountSubscription.isUnsubscribed()) {
            accountSubscription.unsubscribe();
        }
    }

    private void subscribeLoginEvents() {
        loginSubscription = RxBus.observe(LoginRxEvent.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(event -> onLoginEvent(event),
                        error -> onLoginError(error));
    }

    private void onLoginEvent(LoginRxEvent event) {
        updateDrawerMenu();
    }

    private void onLoginError(Throwable error) {
        AppLog.error(TAG, error);
        // An Rx subscription ends after its first error, so the login listener is replaced to keep
        // receiving later events.
        unsubscribeLogin();
        subscribeLoginEvents();
    }

    private void unsubscribeLogin() {
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }

    private void initPushNotifications() {
        PushManager.setEnabled(false);
        PushManager.init(this);

        String fbToken = AppPrefs.Injector.getPushToken(this);
        boolean userLoggedIn = AppPrefs.Injector.isLoggedIn(this);

        if (TextUtils.isEmpty(fbToken) || userLoggedIn) {
            PushManager.registerAnonymousUser();
        }
    }

    private void updatePushTopics(String newFbToken) {
        boolean userLoggedIn = AppPrefs.Injector.isLoggedIn(this);
        // Registers as the user only with a non-empty token and the logged-in flag; anything else
        // registers anonymously, which is what the empty string passed from onCreate produces.
        if (!TextUtils.isEmpty(newFbToken) && userLoggedIn) {
            PushManager.registerUser(newFbToken);
        } else {
            PushManager.registerAnonymousUser();
        }
    }

    private void openSupport() {
        String token = AppPrefs.Injector.getAuthToken(this);
        boolean isLoggedIn = AppPrefs.Injector.isLoggedIn(this);

        // Without an auth token or the login flag, support leads to registration instead of the
        // chat.
        if (!TextUtils.isEmpty(token) && isLoggedIn) {
            PushManager.openChat(this);
        } else {
            openRegistration();
            finish();
        }
    }

    private void openHelp() {
        // Creates an anonymous push user first when none is registered, then opens help.
        if (!PushManager.isUserRegistered()) {
            PushManager.registerAnonymousUser();
        }
        PushManager.openHelp(this);
    }

    @Override
    public void a(int rateValue, String comment) {
        sendRating(rateValue);
        openReviewPage(rateValue);
    }

    private void openReviewPage(int rateValue) {
        // A rating below 5 opens the survey page, and a 5 opens the review page.
        String url = rateValue < 5 ? "https://www.research.net/r/example_survey"
                : "https://www.amazon.com/review/create-review?asin=B000000000";

        // -1 stops further rating prompts
        AppPrefs.setLastRatingTime(this, -1L);

        openUrl(url);
    }

    private void sendRating(int rate) {
        // The stored email identifies the sender; the response is ignored and errors are only
        // logged.
        String email = AppPrefs.Injector.getUserEmail(this);

        subscriptions.add(
                BoosterClient.getTrackingApi().sendBulbFeedback(email, rate)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                        }, error -> AppLog.error(TAG, error))
        );
    }

    @Override
    public void b() {
    }

    @Override
    public void l() {
    }
}
