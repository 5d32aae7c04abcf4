/*
 * Robolectric tests of the main screen, covering the lamp list, lamps found through Bluetooth
 * stubs, power commands, the lamp and group editors, naming and Wi-Fi setup of unnamed lamps, a
 * Wi-Fi lamp's state, the groups tab, drawer and tab navigation with sign-in, a buy metric, and
 * the rating prompt. Every activity started through launch is recorded in opened and torn down in
 * close. Helpers find list rows by their visible name and read the next started intent, which
 * removes it from the shadow queue. State in the fake server and app preferences is shared across
 * the launches within one test.
 */
package com.vallerio.bt_bulb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.device.command.BulbCommander;
import com.vallerio.bt_bulb.events.RefreshBulbsEvent;
import com.vallerio.bt_bulb.events.rx_bus.GroupChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.LoginRxEvent;
import com.vallerio.bt_bulb.ui.activities.WifiSetupActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioControlActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditAccountActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditGroupActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditLampActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioMainActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioRegistrationActivity;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.VallerioBulbsFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.main.VallerioBuyFragment;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.RxBus;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.BleBulbStub;
import stubs.WifiBulbStub;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every launch adds its controller here so close can destroy it. A test that destroys one
     * itself removes it from the list first, so close does not run those steps twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void ready() {
        // Runs before each test, so every launch starts with Bluetooth set up by AppTestCase.
        bluetoothReady();
    }

    @After
    public void close() {
        // Steps each open activity through pause, stop and destroy, in that order.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    private VallerioMainActivity launch() {
        return launch(null);
    }

    private VallerioMainActivity launch(Intent intent) {
        // A null intent builds the activity with Robolectric's default intent; setup runs it
        // through create, start and resume.
        ActivityController<VallerioMainActivity> controller = Robolectric.buildActivity(VallerioMainActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static Bulb saved(String address, String name, boolean direct) {
        Bulb bulb = new Bulb(address);
        bulb.name = name;
        bulb.isDirect = direct;
        bulb.f_();
        return bulb;
    }

    /** The row of the lamp named so, or null. */
    private static View row(Activity activity, String name) {
        RecyclerView rows = activity.findViewById(R.id.bulbs_recyclerview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_name)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private static String rowText(Activity activity, String name, int id) {
        // Fails if the row is absent, so callers first wait until row finds it.
        return ((TextView) row(activity, name).findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only starts not
        // yet read; it returns null when nothing has been started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Fires the drawer menu item directly, without opening the drawer, and then hands control to
     * waitUntil before returning.
     */
    private static void drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_drawer_top_part)).getMenu().performIdentifierAction(item, 0);
        waitUntil(() -> true);
    }

    /**
     * Selecting the item through the bottom bar runs the same path as a user tap on that tab.
     */
    private static void tab(Activity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(item);
        waitUntil(() -> true);
    }

    /**
     * The tests use the presence of the login item or the account item to tell a signed-out drawer
     * from a signed-in one.
     */
    private static boolean menuHas(Activity activity, int item) {
        return ((NavigationView) activity.findViewById(R.id.navigation_drawer_top_part)).getMenu().findItem(item) != null;
    }

    @Test
    public void startShowsLampsDrawerVersionAndRegistersPushOnce() {
        VallerioMainActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(VallerioBulbsFragment.class.getSimpleName()).isVisible());
        assertTrue(menuHas(activity, R.id.action_main_drawer_login));
        assertTrue(((TextView) activity.findViewById(R.id.text_navigation_drawer_app_info)).getText().toString().contains("0.0.23"));
        // Push registration finishes asynchronously, so the test waits for the stored flag rather
        // than the request.
        waitUntil(() -> AppPrefs.Injector.isPushTokenSent(app));
        // A full restart of the same activity must not register again, so the request count stays
        // at one.
        opened.get(0).pause().stop().restart().start().resume();
        waitUntil(() -> true);
        assertEquals(1, server.count("POST", "/storeDevicePushId"));

        server.addAccount("ann@example.com", "secret1", "Ann");
        server.sessions.put("tok", "ann@example.com");
        AppPrefs.Injector.saveToken(app, "tok");
        VallerioMainActivity signedIn = launch();
        NavigationView menu = signedIn.findViewById(R.id.navigation_drawer_top_part);
        // The account item's title switches to the account's display name once the signed-in
        // profile has loaded.
        waitUntil(() -> menu.getMenu().findItem(R.id.action_main_drawer_account).getTitle().toString().equals("Ann"));
    }

    @Test
    public void lampsAreListedFoundSwitchedAndEdited() {
        // The stored lamp is marked direct; the stub supplies a second lamp that is only found by
        // scanning.
        saved("AA:BB:CC:00:01:01", "Desk", true);
        BleBulbStub nearby = new BleBulbStub("AA:BB:CC:00:01:02");
        VallerioMainActivity activity = launch();
        waitUntil(() -> row(activity, "Desk") != null);
        scanning();
        nearby.advertise();
        // The found lamp is listed as Lamp 2, and the test waits until its row reports Connected.
        waitUntil(() -> row(activity, "Lamp 2") != null && rowText(activity, "Lamp 2", R.id.text_state).equals("Connected"));
        waitUntil(() -> new Bulb(nearby.mac).g() && server.count("GET", "/track.vendor.devices") == 1);
        waitUntil(() -> linked(new Bulb(nearby.mac)));

        // The row's own power button sends one write to the stub and turns the label to Off.
        click(row(activity, "Lamp 2"), R.id.btn_power);
        waitUntil(() -> nearby.writes.size() == 1 && rowText(activity, "Lamp 2", R.id.btn_power).equals("Off"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The all-on and all-off buttons each add one write for the single connected stub, and
        // all-on turns the label back to On.
        click(activity, R.id.button_all_bulbs_on);
        waitUntil(() -> nearby.writes.size() == 2 && rowText(activity, "Lamp 2", R.id.btn_power).equals("On"));
        click(activity, R.id.button_all_bulbs_off);
        waitUntil(() -> nearby.writes.size() == 3);

        // Tapping a row opens the control screen with a bulbs list whose first entry equals the
        // tapped lamp under Bulb equality.
        row(activity, "Lamp 2").performClick();
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(VallerioControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(new Bulb(nearby.mac), ((ArrayList<?>) control.getSerializableExtra("bulbs")).get(0));
        // The edit button is pressed only after a long press on the same row.
        row(activity, "Desk").performLongClick();
        waitUntil(() -> true);
        click(row(activity, "Desk"), R.id.btn_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The editor runs from the intent the main screen started, and its rename and delete show
        // up in the still-open main list.
        VallerioEditLampActivity editor = Robolectric.buildActivity(VallerioEditLampActivity.class, parcelled(edit)).setup().get();
        type(editor, R.id.edit_name, "Reading");
        waitUntil(() -> row(activity, "Reading") != null);
        click(editor, R.id.btn_delete);
        waitUntil(() -> row(activity, "Reading") == null);

        BleBulbStub later = new BleBulbStub("AA:BB:CC:00:01:03");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Calls the refresh listener directly, as a swipe gesture would, before a new scan starts.
        listener(swipe).onRefresh();
        scanning();
        later.advertise();
        // After the refresh the first found lamp is listed again, and the new stub has seen
        // exactly one attempt.
        waitUntil(() -> row(activity, "Lamp 2") != null && later.attempts == 1);
        // Advertising the already known lamp again leaves the lookup count at two in total.
        nearby.advertise();
        waitUntil(() -> true);
        assertEquals(2, server.count("GET", "/track.vendor.devices"));

        // A refresh event posted on EventBus leaves the adapter with no items.
        EventBus.getDefault().post(new RefreshBulbsEvent());
        waitUntil(() -> ((RecyclerView) activity.findViewById(R.id.bulbs_recyclerview)).getAdapter().getItemCount() == 0);
    }

    /**
     * Reads the private mListener field by reflection, because SwipeRefreshLayout does not expose
     * its listener. Any reflection failure becomes an AssertionError, which fails the test with
     * the cause attached.
     */
    private static SwipeRefreshLayout.OnRefreshListener listener(SwipeRefreshLayout swipe) {
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks up the id inside the given view only, so on a row it presses that row's button rather
     * than the first match in the activity.
     */
    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void unnamedLampsAreNamedAndSetUp() {
        // The first lamp is stored with an empty name, the second with a name; neither is direct.
        saved("AA:BB:CC:00:02:01", "", false);
        saved("AA:BB:CC:00:02:02", "Porch", false);
        VallerioMainActivity activity = launch();
        waitUntil(() -> row(activity, "") != null);
        // Tapping the unnamed row opens a dialog with a text input for the name.
        row(activity, "").performClick();
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(android.R.id.input)).setText("Garden");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits until a different dialog becomes the latest before reading the stored
        // name.
        waitUntil(() -> ShadowDialog.getLatestDialog() != naming);
        Bulb named = new Bulb("AA:BB:CC:00:02:01");
        named.d();
        assertEquals("Garden", named.name);

        // The next dialog is the setup prompt, and its positive button leads to the Wi-Fi setup
        // screen.
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        // The Wi-Fi setup screen is started for a result and another plain start follows; that
        // second one is removed from the queue so later checks do not see it.
        Intent wifi = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertEquals(WifiSetupActivity.class.getName(), wifi.getComponent().getClassName());
        WifiSetupActivity setupScreen = Robolectric.buildActivity(WifiSetupActivity.class, parcelled(wifi)).setup().get();
        click(setupScreen, R.id.btn_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(setupScreen).getResultCode());
        // Delivering RESULT_OK back to the main screen leaves a dialog showing that has a positive
        // button.
        shadowOf(activity).receiveResult(wifi, Activity.RESULT_OK, null);
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        // For a lamp that has a name, the neutral button of the dialog that opens leads to the
        // control screen.
        row(activity, "Porch").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> true);
        assertEquals(VallerioControlActivity.class.getName(), started(activity));
    }

    @Test
    public void noLampsShowTheMessageAfter15Seconds() {
        VallerioMainActivity activity = launch();
        // Advancing the main looper 15 seconds with no lamps stored makes the empty-list message
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_vallerio_bulbs_message).getVisibility());
    }

    @Test
    public void wifiLampEventsUpdateItsRow() throws Exception {
        WifiBulbStub lamp = new WifiBulbStub();
        lamp.on = false;
        // The shadow Wi-Fi connection reports the given network name while the main screen runs.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LEDnet-2A");
        shadowOf((WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Bulb bulb = saved("AA:BB:CC:00:03:01", "Ceiling", true);
        // The Wi-Fi address is set on the object handed to BulbCommander, which is the object the
        // connection uses.
        bulb.wifiAddress = lamp.address();
        VallerioMainActivity activity = launch();
        waitUntil(() -> row(activity, "Ceiling") != null);
        BulbCommander commander = new BulbCommander(bulb);
        commander.connect(false, null);
        waitUntil(() -> rowText(activity, "Ceiling", R.id.text_state).equals("Connected"));
        commander.requestState();
        // Because the stub is off, the state reply turns the row's label to Off once the stub has
        // received at least two frames.
        waitUntil(() -> lamp.frames.size() >= 2 && rowText(activity, "Ceiling", R.id.btn_power).equals("Off"));
        assertEquals(0x10, lamp.frames.get(lamp.frames.size() - 1)[0]);
        // The commander is disconnected before the stub is closed.
        commander.disconnect();
        lamp.close();
    }

    @Test
    public void groupsTab() {
        Bulb one = saved("AA:01", "One", true);
        Group group = new Group();
        group.name = "Living room";
        group.f_();
        com.vallerio.bt_bulb.database.data.GroupBulb member = new com.vallerio.bt_bulb.database.data.GroupBulb();
        member.setBulb(one);
        member.setGroup(group);
        member.f_();
        VallerioMainActivity activity = launch();
        waitUntil(() -> row(activity, "One") != null);
        // The add button is hidden on the lamps tab and only becomes visible after switching to
        // groups.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_toolbar_add).getVisibility());
        tab(activity, R.id.action_groups);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_toolbar_add).getVisibility());
        click(activity, R.id.btn_toolbar_add);
        assertEquals(VallerioEditGroupActivity.class.getName(), started(activity));
        // The groups fragment's root view is a ListView, found by its tag string.
        android.widget.ListView groups = (android.widget.ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("VallerioGroupsFragment").getView();
        waitUntil(() -> groups.getChildCount() == 1);
        // Tapping a group's name opens the control screen with the group's name and its member
        // bulbs.
        groups.getChildAt(0).findViewById(R.id.text_name).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals("Living room", control.getStringExtra("group"));
        assertEquals(one, ((ArrayList<?>) control.getSerializableExtra("bulbs")).get(0));

        Group added = new Group();
        added.name = "Hall";
        added.f_();
        // A group change event alone adds the new row, with no relaunch.
        RxBus.send(new GroupChangedRxEvent(added));
        waitUntil(() -> groups.getCount() == 2);
        tab(activity, R.id.action_lamps);
        // Right after switching back to lamps, the row lookup no longer finds the group member.
        assertNull(row(activity, "One"));
        scanning();
    }

    @Test
    public void buySupportAndDrawer() {
        VallerioMainActivity activity = launch();
        drawer(activity, R.id.action_main_drawer_help);
        assertEquals(HelpCenterActivity.class.getName(), started(activity));
        drawer(activity, R.id.action_main_drawer_my_lamps);
        assertEquals(R.id.action_lamps, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).getSelectedItemId());
        drawer(activity, R.id.action_main_drawer_login);
        // Choosing login while signed out finishes the main screen and starts registration.
        assertTrue(activity.isFinishing());
        // This controller is destroyed here and removed from opened, so close does not step it
        // again.
        opened.remove(0).pause().stop().destroy();
        // The creation time is cut to whole seconds and set three days back; for example,
        // 1,700,000,123,456 ms becomes 1,700,000,123,000 and then 1,699,740,923,000, so the metric
        // reports 3 life days.
        server.addAccount("ann@example.com", "secret1", "Ann").createdAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 3 * 86_400_000L);
        Intent registration = shadowOf(activity).getNextStartedActivity();
        assertEquals(VallerioRegistrationActivity.class.getName(), registration.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(VallerioRegistrationActivity.class, registration).setup().get();
        type(login, R.id.edit_email, "ann@example.com");
        type(login, R.id.edit_password, "secret1");
        // A successful sign-in finishes the login screen and starts the main screen, which is then
        // launched from that same intent.
        click(login, R.id.btn_sign_in);
        waitUntil(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(VallerioMainActivity.class.getName(), main.getComponent().getClassName());
        VallerioMainActivity signedIn = launch(main);
        assertTrue(menuHas(signedIn, R.id.action_main_drawer_account));
        tab(signedIn, R.id.action_buy);
        assertTrue(signedIn.getSupportFragmentManager().findFragmentByTag(VallerioBuyFragment.class.getSimpleName()).isVisible());
        // Opening the buy tab sends a metric request whose query names the shown screen.
        waitUntil(() -> "Show Buy Bulbs screen".equals(server.last("GET", "/465").query.get("targetName")));
        java.util.Map<String, String> metric = server.last("GET", "/465").query;
        // userReg carries the account's creation time in milliseconds, and userLastAt must be
        // positive.
        assertEquals(String.valueOf(server.accounts.get("ann@example.com").createdAt.getTime()), metric.get("userReg"));
        assertEquals("3", metric.get("userLifeDays"));
        assertTrue(Long.parseLong(metric.get("userLastAt")) > 0);
        tab(signedIn, R.id.action_support);
        assertEquals(RequestActivity.class.getName(), started(signedIn));
        // opened now holds only the signed-in screen at index 0, and after a restart the lamps
        // fragment is the one visible again.
        opened.get(0).pause().stop().restart().start().resume();
        waitUntil(() -> true);
        assertTrue(signedIn.getSupportFragmentManager().findFragmentByTag(VallerioBulbsFragment.class.getSimpleName()).isVisible());
        drawer(signedIn, R.id.action_main_drawer_account);
        assertEquals(VallerioEditAccountActivity.class.getName(), started(signedIn));
        // Clearing the stored account and posting a logged-out event brings the login item back
        // without a relaunch.
        AppPrefs.Account.clear(app);
        RxBus.send(new LoginRxEvent(false));
        waitUntil(() -> menuHas(signedIn, R.id.action_main_drawer_login));
        // While signed out, the support item sends the user to registration and finishes the main
        // screen.
        drawer(signedIn, R.id.action_main_drawer_support);
        assertEquals(VallerioRegistrationActivity.class.getName(), started(signedIn));
        assertTrue(signedIn.isFinishing());
    }

    /**
     * Depth-first search that returns the given view itself when it matches, otherwise the first
     * matching descendant, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The prompt is a framework AlertDialog, not the support-library one. The stars go onto its
     * first RatingBar, and the method returns the data URI of the activity started after
     * confirming.
     */
    private static String rate(Activity activity, int stars) {
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(prompt.getWindow().getDecorView(), RatingBar.class).setRating(stars);
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void ratingPromptOnTheFourthLaunch() {
        // The first three launches show no dialog; all of them stay open until close.
        for (int i = 0; i < 3; i++) launch();
        assertNull(ShadowDialog.getLatestDialog());
        // The fourth launch shows the prompt, and five stars leads to a link containing the text
        // asserted here.
        assertTrue(rate(launch(), 5).contains("amazon"));
        waitUntil(() -> server.count("POST", "/bulb_feedback") == 1);
        assertEquals("5", server.last("POST", "/bulb_feedback").query.get("rate"));
        // After the rating, the stored last rating time reads -1.
        assertEquals(-1, AppPrefs.getLastRatingTime(app));
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        // The next launch adds no new dialog, so the latest dialog is still the earlier prompt.
        launch();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        // Setting the last rating time to 1 lets the following launch prompt again, and three
        // stars leads to a different link.
        AppPrefs.setLastRatingTime(app, 1);
        assertTrue(rate(launch(), 3).contains("survey"));
    }
}
