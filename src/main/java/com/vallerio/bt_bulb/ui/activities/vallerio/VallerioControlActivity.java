/*
 * Controls one bulb or a group of bulbs passed in the launching intent. It first connects each
 * bulb through SessionCleaner's shared connection registry and shows a cancelable progress dialog
 * until every bulb is connected; if that takes longer than 15 seconds, the screen closes. It then
 * hosts color, schedules, moods, modes, playlist and microphone fragments, switched by a bottom
 * navigation bar and two pairs of sub-switch buttons. Connection, state, timer and mode events
 * arrive on RxBus on the main thread and are matched to a bulb by its position in bulbs, which
 * also indexes retryCounts. controlMode, effectsMode and musicMode decide which fragment and
 * header controls show, so refreshControls follows every change to them.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vallerio.bt_bulb.AppLog;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.ConnectionConfig;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.BulbInfo;
import com.vallerio.bt_bulb.database.data.Mode;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.device.BulbConnection;
import com.vallerio.bt_bulb.device.ble.BleBulbConnection;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbConnectionRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbStateChangeRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbTimersRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.ModeChangedRxEvent;
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.utils.RxBus;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioColorFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioMicrophoneFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioModesFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioMoodsFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioPlaylistFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioSchedulesFragment;
import com.vallerio.bt_bulb.ui.views.vallerio.NavigationBarStyler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class VallerioControlActivity extends BaseActivity {

    public static final String TAG = VallerioControlActivity.class.getSimpleName();

    /**
     * Chooses which of the two fragments the effects tab shows; showEffectsTab reads it, so it
     * must be set before that call.
     */
    private enum EffectsMode {
        MOODS,
        FUNCTIONS
    }

    /**
     * Chooses which of the two fragments the music tab shows; showMusicTab reads it the same way.
     */
    private enum MusicMode {
        PLAYLIST,
        MICROPHONE
    }

    /**
     * Which bottom tab is active; it drives the add button, the on/off switch and back handling,
     * and setControlMode mirrors MUSIC into SessionCleaner.
     */
    private enum ControlMode {
        COLOR,
        SCHEDULE,
        EFFECTS,
        MUSIC
    }

    /**
     * Built and shown in onCreate and dismissed once allConnected becomes true or in onDestroy;
     * cancelling it drops the bulbs still connecting and closes the screen.
     */
    private MaterialDialog connectingDialog;

    /**
     * Runs delayed reconnects; each is posted with its bulb as token, so one bulb's pending retry
     * can be replaced without touching another's.
     */
    private Handler handler;
    /**
     * One-shot 15-second timer started by connectBulbs and cancelled when it fires or in
     * onDestroy.
     */
    private Subscription timeoutSubscription;
    private boolean timedOut;
    /**
     * Recomputed by updateAllConnected; true only when every retryCounts entry is -1.
     */
    private boolean allConnected;
    /**
     * Menu item currently selected and disabled in the bottom bar; 0 means none has been recorded.
     */
    private int lastNavItemId;

    /**
     * Bus subscriptions held so onDestroy can release them; the connection, state and mode ones
     * resubscribe themselves after an error.
     */
    private Subscription connectionSubscription;
    private Subscription stateSubscription;
    private Subscription timersSubscription;
    /**
     * Active only from pressing add in the functions view until the first ModeChangedRxEvent
     * arrives.
     */
    private Subscription modeSubscription;

    private ControlMode controlMode = ControlMode.COLOR;
    private EffectsMode effectsMode = EffectsMode.MOODS;
    private MusicMode musicMode = MusicMode.PLAYLIST;

    /**
     * Created once in onCreate, handed to their fragments when those are shown, and nulled in
     * onDestroy.
     */
    private VallerioSchedulesFragment.SchedulesListener schedulesListener;
    private VallerioModesFragment.ModesListener modesListener;
    private VallerioMoodsFragment.MoodsListener moodsListener;

    @BindView(R.id.label_text_view)
    protected TextView labelTextView;
    @BindView(R.id.back_image_button)
    protected ImageButton backImageButton;
    @BindView(R.id.add_image_button)
    protected ImageButton addImageButton;
    @BindView(R.id.on_off_switch)
    protected SwitchCompat onOffSwitch;

    @BindView(R.id.switchers_constraint_layout)
    protected ConstraintLayout switchersConstraintLayout;
    @BindView(R.id.moods_switcher_button)
    protected Button moodsSwitcherButton;
    @BindView(R.id.functions_switcher_button)
    protected Button functionsSwitcherButton;
    @BindView(R.id.playlist_switcher_button)
    protected Button playlistSwitcherButton;
    @BindView(R.id.microphone_switcher_button)
    protected Button microphoneSwitcherButton;
    @BindView(R.id.bottom_navigation_view)
    protected BottomNavigationView bottomNavigationView;

    /**
     * Filled once from the intent; after a successful readIntent it holds at least one bulb, so
     * get(0) is valid, and its positions match retryCounts.
     */
    private List<Bulb> bulbs = new ArrayList<>();
    /**
     * Optional label from the intent; when empty, updateLabel shows the first bulb's name instead.
     */
    private String groupName;

    /**
     * Set by connectBulbs when a single bulb is already connected, then pushed to the switch and
     * color fragment in onStart.
     */
    private BulbInfo bulbInfo;
    // Remaining reconnect attempts per bulb; -1 once the bulb is connected.
    private int[] retryCounts;
    /**
     * True once the screen has chosen to close or is being destroyed; it stops error handling from
     * scheduling reconnects or calling finish again.
     */
    private boolean finishing;
    /**
     * Set by requestBulbState so that only the next matching state event updates the UI.
     */
    private boolean stateRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();            // create this first

        // Listeners must exist before initNavigation shows a tab, since the schedules, moods and
        // modes fragments are given them at that point.
        initListeners();
        readIntent();
        // An invalid bulb list has already shown an error and called finish(); returning here
        // skips layout binding, the dialog and all connecting.
        if (finishing) return;

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_control_vallerio);
        ButterKnife.bind(this);

        initNavigation();

        // The dialog exists before connectBulbs runs, because connectBulbs dismisses it at once
        // when every bulb is already connected.
        showConnectingDialog();

        // Subscribed before connectBulbs starts connections, so the events those connections raise
        // find subscribers in place.
        subscribeConnections();
        subscribeStateChanges();

        connectBulbs();

        // Sets the header for the starting mode; with the default COLOR the on/off switch shows
        // and the add button is hidden.
        refreshControls();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pushes any stored state to the switch and color fragment, and reloads the playlist if
        // that fragment is attached.
        applyBulbInfoLater();
        refreshPlaylist();
    }

    @Override
    protected void onStop() {
        // Records when the screen stopped in the session preferences.
        AppPrefs.Session.setLastStopTime(this, new Date().getTime());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first so a connection error arriving during teardown neither schedules a reconnect
        // nor calls finish.
        finishing = true;

        dismissConnectingDialog();

        clearListeners();

        unsubscribeModes();
        unsubscribeConnections();
        unsubscribeStates();
        cancelConnectionTimeout();
        unsubscribeTimers();
        // A null token removes every pending reconnect for all bulbs.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void handleBackPressed() {
        // While a music view is active, the system back action is ignored; otherwise it finishes
        // without disconnecting, unlike the header back button.
        if (controlMode == ControlMode.MUSIC) return;
        finish();
    }

    public List<Bulb> getBulbs() {
        return bulbs;
    }

    @OnClick(R.id.back_image_button)
    protected void onBackClicked() {
        // Only the bulbs still connecting are dropped; connected ones stay in SessionCleaner's
        // registry.
        disconnectBulbs();
        finish();
    }

    @OnClick(R.id.on_off_switch)
    protected void onOnOffClicked() {
        toggleBulbPower();
    }

    @OnClick(R.id.add_image_button)
    protected void onAddClicked() {
        // The three cases match isAddButtonVisible; a position of -1 with a null timer opens the
        // editor for a new schedule.
        if (controlMode == ControlMode.SCHEDULE) {
            openScheduleEditor(-1, null);
        } else if (controlMode == ControlMode.EFFECTS && effectsMode == EffectsMode.FUNCTIONS) {
            // Subscribed before the editor opens so the ModeChangedRxEvent it raises is caught and
            // applied to the modes fragment.
            subscribeModeChanges();
            openModeEditor();
        } else if (controlMode == ControlMode.MUSIC && musicMode == MusicMode.PLAYLIST) {
            addPlaylistItem();
        }
    }

    @OnClick(R.id.moods_switcher_button)
    protected void onMoodsClicked() {
        setControlMode(ControlMode.EFFECTS);
        // effectsMode is set before showEffectsTab because that call reads it to pick the moods
        // fragment.
        effectsMode = EffectsMode.MOODS;
        showEffectsTab();
        refreshControls();
    }

    @OnClick(R.id.functions_switcher_button)
    protected void onFunctionsClicked() {
        setControlMode(ControlMode.EFFECTS);
        effectsMode = EffectsMode.FUNCTIONS;
        showEffectsTab();
        refreshControls();
    }

    @OnClick(R.id.playlist_switcher_button)
    protected void onPlaylistClicked() {
        setControlMode(ControlMode.MUSIC);
        // musicMode is set before showMusicTab because that call reads it to pick the fragment.
        musicMode = MusicMode.PLAYLIST;
        showMusicTab();
        refreshControls();
    }

    @OnClick(R.id.microphone_switcher_button)
    protected void onMicrophoneClicked() {
        setControlMode(ControlMode.MUSIC);
        musicMode = MusicMode.MICROPHONE;
        showMusicTab();
        refreshControls();
    }

    public void setBulbInfo(BulbInfo bulbInfo) {
        this.bulbInfo = bulbInfo;
    }

    private void setControlMode(ControlMode mode) {
        // SessionCleaner's music flag is true only for MUSIC and false for every other tab.
        SessionCleaner.setMusicMode(mode == ControlMode.MUSIC);
        this.controlMode = mode;
    }

    private void initNavigation() {
        setupBottomNavigation();
        updateLabel();
    }

    private void setupBottomNavigation() {
        // The listener handles later selections; the item already selected at start is shown by
        // the direct showTab call below.
        NavigationBarStyler.style(bottomNavigationView);
        lastNavItemId = bottomNavigationView.getSelectedItemId();
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            updateNavSelection(item);
            showTab(item.getItemId());
            return true;
        });

        // If the bar reports no selected item (id 0), no tab is shown here.
        if (lastNavItemId != 0) showTab(lastNavItemId);
    }

    private void updateNavSelection(MenuItem item) {
        // Re-enable the last item
        // (this method is called for newItem before lastNavItemId is changed)
        if (lastNavItemId != 0) {
            bottomNavigationView.getMenu().findItem(lastNavItemId).setEnabled(true);
        }

        // Remember last item ID
        lastNavItemId = item.getItemId();
        // The selected item is disabled so selecting it again cannot rebuild the same tab.
        item.setEnabled(false);
    }

    /**
     * Unknown item ids change no fragment, but the header controls are still refreshed.
     */
    private void showTab(int itemId) {
        if (itemId == R.id.action_color) {
            showColorTab();
        } else if (itemId == R.id.action_schedule) {
            showScheduleTab();
        } else if (itemId == R.id.action_effects) {
            showEffectsTab();
        } else if (itemId == R.id.action_music) {
            showMusicTab();
        }
        refreshControls();
    }

    private void refreshControls() {
        // For example, SCHEDULE shows the add button and hides the switch, while COLOR hides the
        // add button and shows the switch.
        addImageButton.setVisibility(isAddButtonVisible() ? View.VISIBLE : View.GONE);

        onOffSwitch.setVisibility(isOnOffVisible() ? View.VISIBLE : View.GONE);

        refreshSwitcherStates();
    }

    private void refreshSwitcherStates() {
        // Selection follows the stored sub-modes even while their button pair is hidden, so
        // returning to a tab shows its last choice.
        moodsSwitcherButton.setSelected(effectsMode == EffectsMode.MOODS);
        functionsSwitcherButton.setSelected(effectsMode == EffectsMode.FUNCTIONS);
        playlistSwitcherButton.setSelected(musicMode == MusicMode.PLAYLIST);
        microphoneSwitcherButton.setSelected(musicMode == MusicMode.MICROPHONE);
    }

    private void updateLabel() {
        // bulbs.get(0) cannot fail here, because readIntent ends the screen before layout when the
        // list is empty.
        if (!TextUtils.isEmpty(groupName)) labelTextView.setText(groupName);
        else labelTextView.setText(bulbs.get(0).name);
    }

    private void showSwitchers() {
        // Setting the visibility only when it changes avoids redundant layout requests.
        if (switchersConstraintLayout.getVisibility() == View.VISIBLE) return;

        switchersConstraintLayout.setVisibility(View.VISIBLE);
    }

    private void hideSwitchers() {
        if (switchersConstraintLayout.getVisibility() == View.GONE) return;

        switchersConstraintLayout.setVisibility(View.GONE);
    }

    private void showEffectsSwitchers() {
        moodsSwitcherButton.setVisibility(View.VISIBLE);
        functionsSwitcherButton.setVisibility(View.VISIBLE);
    }

    private void hideEffectsSwitchers() {
        // INVISIBLE rather than GONE keeps these buttons' space, so the switcher strip keeps its
        // layout when the other pair is shown.
        moodsSwitcherButton.setVisibility(View.INVISIBLE);
        functionsSwitcherButton.setVisibility(View.INVISIBLE);
    }

    private void showMusicSwitchers() {
        playlistSwitcherButton.setVisibility(View.VISIBLE);
        microphoneSwitcherButton.setVisibility(View.VISIBLE);
    }

    private void hideMusicSwitchers() {
        playlistSwitcherButton.setVisibility(View.INVISIBLE);
        microphoneSwitcherButton.setVisibility(View.INVISIBLE);
    }

    private void updateSchedules(List<Timer> timers) {
        VallerioSchedulesFragment fragment = getSchedulesFragment();
        if (fragment == null) return;
        // Timers are set before refreshList so the list redraws from the new data; nothing happens
        // when the schedules fragment is not attached.
        fragment.setTimers(timers);
        fragment.refreshList();
    }

    private void initListeners() {
        initSchedulesListener();
        initModesListener();
        initMoodsListener();
    }

    private void initSchedulesListener() {
        // Built only once; a second call keeps the existing listener object the fragment may
        // already hold.
        if (schedulesListener != null) return;

        schedulesListener = new VallerioSchedulesFragment.SchedulesListener() {
            @Override
            public void onRefreshRequested() {
                // A refresh request and a timers change both re-read the timers from all bulbs.
                onSchedulesChanged();
            }

            @Override
            public void onTimersChanged() {
                onSchedulesChanged();
            }

            @Override
            public void onEditTimer(int position, Timer timer) {
                openScheduleEditor(position, timer);
            }

            @Override
            public void onSaveTimers(List<Timer> timers) {
                saveTimers(timers);
            }
        };
    }

    private void initModesListener() {
        if (modesListener != null) return;

        modesListener = new VallerioModesFragment.ModesListener() {
            @Override
            public void onModesChanged(boolean success) {
                if (!success) {
                    return;
                }
                // A successful change in the modes fragment reloads moods; the moods listener does
                // the reverse, keeping both lists in step.
                refreshMoodsFragment();
            }
        };
    }

    private void initMoodsListener() {
        if (moodsListener != null) return;

        moodsListener = new VallerioMoodsFragment.MoodsListener() {
            @Override
            public void onMoodsChanged(boolean success) {
                if (!success) {
                    return;
                }
                refreshModesFragment();
            }
        };
    }

    private void clearListeners() {
        clearSchedulesListener();
        clearModesListener();
        clearMoodsListener();
    }

    private void clearSchedulesListener() {
        this.schedulesListener = null;
    }

    private void clearModesListener() {
        this.modesListener = null;
    }

    private void clearMoodsListener() {
        this.moodsListener = null;
    }

    private void refreshMoodsFragment() {
        // Each fragment lookup repeats findFragment; both return nothing when the fragment is not
        // attached.
        if (getMoodsFragment() == null) return;
        getMoodsFragment().reloadMoods();
    }

    private void refreshModesFragment() {
        if (getModesFragment() == null) return;
        getModesFragment().reloadModes();
    }

    private void onSchedulesChanged() {
        VallerioSchedulesFragment fragment = getSchedulesFragment();
        if (fragment == null) return;
        // Shows loading, subscribes for the reply, then asks SessionCleaner to read the timers;
        // the subscription ends itself after the first matching event.
        fragment.showLoading();
        subscribeTimers();
        ErrorActions.subscribe(SessionCleaner.readTimers(bulbs));
    }

    private void saveTimers(List<Timer> timers) {
        // ErrorActions.subscribe runs the write; its result is not awaited here.
        ErrorActions.subscribe(SessionCleaner.writeTimers(timers, bulbs));
    }

    private boolean isAddButtonVisible() {
        // True for the schedule tab, the playlist view and the functions view, which are the three
        // branches of onAddClicked.
        return controlMode == ControlMode.SCHEDULE || (controlMode == ControlMode.MUSIC && musicMode == MusicMode.PLAYLIST)
                || (controlMode == ControlMode.EFFECTS && effectsMode == EffectsMode.FUNCTIONS);
    }

    private boolean isOnOffVisible() {
        // The on/off switch shows only on the color tab.
        return controlMode != ControlMode.SCHEDULE && controlMode != ControlMode.EFFECTS && controlMode != ControlMode.MUSIC;
    }

    private void toggleBulbPower() {
        // The first bulb's stored isOn decides for the whole group: if it is on, every bulb is
        // sent the off command.
        sendCommand(bulbs.get(0).info.isOn ? turnOffBulbs() : turnOnBulbs());
    }

    private Observable<byte[]> turnOnBulbs() {
        // Command results are observed on the main thread, where sendCommand handles them.
        return SessionCleaner.turnOn(bulbs).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private Observable<byte[]> turnOffBulbs() {
        return SessionCleaner.turnOff(bulbs).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void readIntent() {
        groupName = getIntent().getStringExtra("group");
        initBulbsFromIntent();
    }

    private void initBulbsFromIntent() {
        // The "bulbs" extra must be a serialized ArrayList; a list such as [a, null] is rejected
        // like a missing or empty one.
        ArrayList<Bulb> bulbs = (ArrayList<Bulb>) getIntent().getSerializableExtra("bulbs");
        if (bulbs == null || bulbs.isEmpty() || bulbs.contains(null)) {
            String message = getString(R.string.bulbs_invalid_group, groupName);
            showErrorText(message);
            AppLog.error(TAG, "initBulbsFromIntent() - got null, empty or invalid (with nulls) bulbs list");
            finishing = true;
            // finishing is set so onCreate returns before layout and connection work.
            finish();
            return;
        }

        this.bulbs.addAll(bulbs);

        finishing = false;
    }

    private void refreshPlaylist() {
        VallerioPlaylistFragment fragment = getPlaylistFragment();
        if (fragment == null) return;

        fragment.reload();
    }

    /**
     * Posting to the label's queue defers the update to a later main-thread turn, after the
     * current startup work.
     */
    private void applyBulbInfoLater() {
        if (bulbInfo == null) return;
        labelTextView.post(() -> applyBulbInfo(bulbInfo));
    }

    private void applyBulbInfo(BulbInfo bulbInfo) {
        updateOnOffSwitch(bulbInfo);
        updateColorFragment(bulbInfo);
    }

    private void updateOnOffSwitch(BulbInfo bulbInfo) {
        onOffSwitch.setChecked(bulbInfo.isOn);
    }

    private void updateColorFragment(BulbInfo bulbInfo) {
        VallerioColorFragment fragment = getColorFragment();
        if (fragment == null) return;

        // Nothing is applied when the color fragment is not attached.
        fragment.setBulbInfo(bulbInfo);
    }

    private void applyMode(Mode mode) {
        if (getModesFragment() == null) return;

        // The mode comes from the editor's ModeChangedRxEvent and is dropped when the modes
        // fragment is not attached.
        getModesFragment().updateMode(mode);
    }

    private void onBulbConnected(int bulbIndex) {
        // -1 marks the bulb connected, which also stops the error path from retrying it.
        retryCounts[bulbIndex] = -1;
        // Only a single-bulb screen asks for state; a group keeps each bulb's stored info.
        if (bulbs.size() == 1) requestBulbState();
        updateAllConnected();

        // Dismiss the dialog once every bulb is connected.
        if (allConnected) {
            dismissConnectingDialog();
        }
    }

    private void onBulbDisconnected(int bulbIndex) {

    }

    private void requestBulbState() {
        // The lone bulb's connection is looked up in the registry; without one, no request is made
        // and stateRequested stays false.
        BulbConnection connection = SessionCleaner.getConnection(bulbs.get(0));
        if (connection == null) return;

        // The flag is raised before the request so the reply's state event is applied to the
        // switch and color fragment.
        stateRequested = true;
        connection.requestState();
    }

    private void updateAllConnected() {
        boolean allConnected = true;
        // For example, [-1, 3] gives false and [-1, -1] gives true; an empty array gives true.
        for (int i = 0; i < retryCounts.length; i++) {
            if (retryCounts[i] > -1) {
                allConnected = false;
                break;
            }
        }

        this.allConnected = allConnected;
    }

    private void onBulbConnectionError(int bulbIndex, BluetoothBulbConnectionRxEvent event) {
        Bulb bulb = event.bulb;
        // The error is logged even when the screen is finishing.
        AppLog.exception(TAG, event.throwable);

        if (finishing) return;

        // Out of retries: drop this bulb's connection, finish if none are left
        if (retryCounts[bulbIndex] <= 0) {
            // With no retries left, this bulb's connection is dropped, and the screen closes if
            // the registry has no connections at all.
            if (SessionCleaner.getConnection(bulb) != null) SessionCleaner.disconnect(bulb);
            if (SessionCleaner.getConnectionCount() == 0 && !finishing) {
                Log.d(TAG, "1");
                finish();
            }
            return;
        }

        // Get or create the connection
        BulbConnection connection = SessionCleaner.getConnection(bulb);
        if (connection == null) {
            // A new connection is registered under the bulb when the registry has none, so the
            // retry has something to reconnect.
            connection = new BleBulbConnection(bulb);
            SessionCleaner.putConnection(bulb, connection);
        }

        // Schedule the reconnection; another bulb's pending one stays
        handler.removeCallbacksAndMessages(bulbs.get(bulbIndex));
        // The connection is closed before the delayed reconnect so the retry starts fresh.
        connection.close();

        // Counts start at 4: successive errors leave 3, 2, 1 and 0, each followed by a reconnect
        // one second later; an error at 0 gives up.
        retryCounts[bulbIndex]--;
        final BulbConnection finalConnection = connection;
        // The flag passed to connect is true only for the last attempt, when the count has reached
        // 0; the bulb is the token used to cancel it.
        handler.postAtTime(() -> finalConnection.connect(retryCounts[bulbIndex] == 0, null), bulbs.get(bulbIndex), SystemClock.uptimeMillis() + 1000L);
    }

    private void clearTimeoutFlag() {
        timedOut = false;
    }

    private void connectBulbs() {
        // Every bulb starts with four reconnect attempts; a bulb found already connected is set to
        // -1 below.
        retryCounts = new int[bulbs.size()];
        Arrays.fill(retryCounts, 4);
        allConnected = false;

        // Collect the connections that belong to none of these bulbs;
        // one of them may be closed to free a slot for a new connection.
        List<BulbConnection> unusedConnections = new ArrayList<>();
        // Starts as a copy of every registry connection; the loop then removes those owned by
        // these bulbs.
        unusedConnections.addAll(SessionCleaner.getConnections());
        for (Bulb bulb : bulbs) {
            BulbConnection connection = SessionCleaner.getConnection(bulb);
            if (connection == null) continue;

            int unusedIndex = unusedConnections.indexOf(connection);

            if (unusedIndex > -1) unusedConnections.remove(unusedIndex);
        }

        // Start the connection timeout
        startConnectionTimeout();

        allConnected = false;
        boolean hasConnections = false;

        for (int i = 0; i < bulbs.size(); i++) {
            Bulb bulb = bulbs.get(i);

            // Attempt to get the connection for the bulb
            BulbConnection connection = SessionCleaner.getConnection(bulb);
            if (connection == null) {
                // With the limit reached, the last unused connection is closed to make room; with
                // none unused, the bulb is skipped and its count stays 4, so allConnected cannot
                // become true and the timeout decides.
                if (SessionCleaner.getConnectionCount() >= ConnectionConfig.Limits.getMaxConnections()) {
                    if (unusedConnections.size() > 0) {
                        // Disconnect one of unused connections if any
                        BulbConnection chosenUnused = unusedConnections.get(unusedConnections.size() - 1);
                        SessionCleaner.closeConnection(chosenUnused);
                        unusedConnections.remove(chosenUnused);
                    } else {
                        continue;
                    }
                }

                connection = new BleBulbConnection(bulb);
                SessionCleaner.putConnection(bulb, connection);
            }

            // If already connected, use the stored state.
            if (connection.isConnected()) {
                // For a single bulb that is already connected, its stored info becomes bulbInfo
                // and is applied in onStart.
                if (bulbs.size() == 1) setBulbInfo(bulbs.get(0).info);
                retryCounts[i] = -1;

            } else {    // Else, connect and wait for the state
                // A first connect is never the last attempt, so the flag is false.
                connection.connect(false, null);
            }

            // Set for every bulb not skipped, whether or not it was already connected.
            hasConnections = true;
        }

        // Update this flag now: maybe there were none to connect.
        updateAllConnected();

        if (allConnected) {
            dismissConnectingDialog();
        }

        // When every bulb was skipped for lack of a connection slot, nothing can connect and the
        // screen closes.
        if (!hasConnections && !finishing) {
            Log.d(TAG, "2");
            finish();
        }
    }

    /**
     * Drops the connections of the bulbs that are still connecting.
     */
    private void disconnectBulbs() {
        // retryCounts is null when connectBulbs never ran, for example after an invalid intent.
        if (retryCounts == null) return;
        for (int i = 0; i < bulbs.size(); i++) {
            // Entries below 0 are connected bulbs and keep their connections.
            if (retryCounts[i] < 0) continue;
            SessionCleaner.disconnect(bulbs.get(i));
        }
    }

    private void showConnectingDialog() {
        // Cancelling by back or by touching outside aborts the whole screen after dropping the
        // bulbs still connecting.
        connectingDialog = ProgressDialogs.builder(this).content(getString(R.string.connecting)).cancelable(true).canceledOnTouchOutside(true).cancelListener((dialog) -> {
            dialog.dismiss();
            disconnectBulbs();
            finish();
        }).progress(true, 0).build();
        connectingDialog.show();
    }

    private void dismissConnectingDialog() {
        // Safe to call repeatedly; only a dialog still showing is dismissed.
        if (connectingDialog != null && connectingDialog.isShowing())
            connectingDialog.dismiss();
    }

    private void subscribeModeChanges() {
        // Any earlier subscription is dropped first, so pressing add again never leaves two
        // listeners.
        unsubscribeModes();
        modeSubscription = RxBus.observe(ModeChangedRxEvent.class).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onModeChanged, this::onModeError);
    }

    private void onModeChanged(ModeChangedRxEvent modeEvent) {
        // One-shot: after the first mode is applied, the subscription ends until the next add
        // press.
        applyMode(modeEvent.mode);
        unsubscribeModes();
    }

    private void onModeError(Throwable e) {
        AppLog.exception(TAG, e);
        // The subscription is renewed after an error so the editor's result can still arrive.
        unsubscribeModes();
        subscribeModeChanges();
    }

    private void unsubscribeModes() {
        if (modeSubscription == null || modeSubscription.isUnsubscribed()) return;
        modeSubscription.unsubscribe();
    }

    private void subscribeConnections() {
        connectionSubscription = RxBus.observe(BluetoothBulbConnectionRxEvent.class).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onConnectionEvent, this::onConnectionError);
    }

    private void onConnectionEvent(BluetoothBulbConnectionRxEvent connectionEvent) {
        // Events for bulbs outside this screen's list are ignored; isConnected is checked before
        // isException.
        int bulbIndex = bulbs.indexOf(connectionEvent.bulb);
        if (bulbIndex < 0) return;
        if (connectionEvent.isConnected) {
            onBulbConnected(bulbIndex);
        } else if (connectionEvent.isException) {
            onBulbConnectionError(bulbIndex, connectionEvent);
        } else {
            onBulbDisconnected(bulbIndex);
        }
    }

    private void onConnectionError(Throwable throwable) {
        Log.e(TAG, throwable.toString());

        // An error ends an Rx subscription, so a fresh one is made to keep receiving connection
        // events.
        unsubscribeConnections();
        subscribeConnections();
    }

    private void unsubscribeConnections() {
        if (connectionSubscription == null || connectionSubscription.isUnsubscribed()) return;
        connectionSubscription.unsubscribe();
    }

    private void subscribeStateChanges() {
        stateSubscription = RxBus.observe(BluetoothBulbStateChangeRxEvent.class).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onStateChanged, this::onStateError);
    }

    private void onStateChanged(BluetoothBulbStateChangeRxEvent stateEvent) {
        int bulbIndex = bulbs.indexOf(stateEvent.bulb);
        if (bulbIndex < 0) return;

        // The state is stored on the matching bulb every time, so later toggles read the current
        // isOn.
        bulbs.get(bulbIndex).info = stateEvent.bulbInfo;

        // The UI is updated only once per requestBulbState, and the flag is cleared before
        // applying.
        if (stateRequested) {
            stateRequested = false;
            applyBulbInfo(stateEvent.bulbInfo);
        }
    }

    private void onStateError(Throwable throwable) {
        // A pending request is abandoned, so a later state event will not update the UI.
        stateRequested = false;
        Log.e(TAG, "Got exception: " + throwable.toString());

        // Resubscribe anyway
        unsubscribeStates();
        subscribeStateChanges();
    }

    private void unsubscribeStates() {
        if (stateSubscription == null || stateSubscription.isUnsubscribed()) return;
        stateSubscription.unsubscribe();
    }

    private void startConnectionTimeout() {
        // Fires once after 15 seconds on the main thread unless cancelled.
        timeoutSubscription = Observable.timer(15000L, TimeUnit.MILLISECONDS).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onConnectionTimeout, this::onTimeoutError);
    }

    private void onConnectionTimeout(Long t) {
        clearTimeoutFlag();
        cancelConnectionTimeout();
        // If every bulb connected in time, nothing more happens.
        if (allConnected) return;

        showError(R.string.error_ble_connection_timeout);
        // On timeout, the bulbs still connecting are dropped before the screen closes.
        disconnectBulbs();
        finish();
    }

    private void onTimeoutError(Throwable throwable) {
        // A timer error shows the timeout message but leaves the screen open.
        showError(R.string.error_ble_connection_timeout);
    }

    private void cancelConnectionTimeout() {
        if (timeoutSubscription == null || timeoutSubscription.isUnsubscribed()) return;
        timeoutSubscription.unsubscribe();
    }

    private void subscribeTimers() {
        // Errors here are only logged; unlike the other subscriptions, this one is not renewed.
        timersSubscription = RxBus.observe(BluetoothBulbTimersRxEvent.class).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTimersEvent, throwable -> AppLog.exception(TAG, throwable));
    }

    private void onTimersEvent(BluetoothBulbTimersRxEvent timersEvent) {
        // The first event from any bulb of the group fills the list and ends the subscription.
        if (!bulbs.contains(timersEvent.bulb)) return;
        List<Timer> timers = timersEvent.timers;
        // Lists of MAX_TIMERS or more are cut to the first MAX_TIMERS entries; shorter lists pass
        // unchanged.
        updateSchedules(timers.size() >= VallerioSchedulesFragment.MAX_TIMERS ? timers.subList(0, VallerioSchedulesFragment.MAX_TIMERS) : timers);
        unsubscribeTimers();
    }

    private void unsubscribeTimers() {
        if (timersSubscription == null || timersSubscription.isUnsubscribed()) return;
        timersSubscription.unsubscribe();
    }

    private void showColorTab() {
        hideSwitchers();
        // If replaceFragment reports failure, the microphone and mode are left untouched; the list
        // names the fragments to take out of the container.
        if (!replaceFragment(R.id.container_tabs, getColorFragment(), VallerioColorFragment.class.getCanonicalName(), VallerioColorFragment.class.getSimpleName(),
                Arrays.asList(getSchedulesFragment(), getMoodsFragment(), getModesFragment(), getPlaylistFragment(), getMicrophoneFragment()))) return;
        // Leaving the music tab stops microphone listening when that fragment exists.
        deactivateMicrophoneFragment();
        setControlMode(ControlMode.COLOR);
    }

    private void showScheduleTab() {
        hideSwitchers();
        // The schedules fragment is given the shared listener so its refresh, edit and save
        // requests come back to this activity.
        if (!replaceFragmentWithListener(R.id.container_tabs, getSchedulesFragment(), schedulesListener, VallerioSchedulesFragment.class.getCanonicalName(), VallerioSchedulesFragment.class.getSimpleName(),
                Arrays.asList(getColorFragment(), getMoodsFragment(), getModesFragment(), getPlaylistFragment(), getMicrophoneFragment()))) return;
        deactivateMicrophoneFragment();
        setControlMode(ControlMode.SCHEDULE);
    }

    private void showEffectsTab() {
        hideMusicSwitchers();
        showEffectsSwitchers();
        showSwitchers();
        // Unlike the color and schedule tabs, the mode is set before the fragment swap, so it
        // changes even when the swap fails.
        setControlMode(ControlMode.EFFECTS);
        if (effectsMode == EffectsMode.FUNCTIONS)
            showModesTab();
        else
            showMoodsTab();
    }

    private void showMoodsTab() {
        if (!replaceFragmentWithListener(R.id.container_tabs, getMoodsFragment(), moodsListener, VallerioMoodsFragment.class.getCanonicalName(),
                VallerioMoodsFragment.class.getSimpleName(), Arrays.asList(getSchedulesFragment(), getColorFragment(), getModesFragment(), getPlaylistFragment(),
                        getMicrophoneFragment()))) return;
        deactivateMicrophoneFragment();
        // effectsMode is stored only after a successful swap.
        effectsMode = EffectsMode.MOODS;
    }

    private void showModesTab() {
        if (!replaceFragmentWithListener(R.id.container_tabs, getModesFragment(), modesListener, VallerioModesFragment.class.getCanonicalName(),
                VallerioModesFragment.class.getSimpleName(),
                Arrays.asList(getSchedulesFragment(), getColorFragment(), getMoodsFragment(), getPlaylistFragment(), getMicrophoneFragment()))) return;
        deactivateMicrophoneFragment();
        effectsMode = EffectsMode.FUNCTIONS;
    }

    private void showMusicTab() {
        hideEffectsSwitchers();
        showMusicSwitchers();
        showSwitchers();
        // As with effects, the mode is set before the swap and the sub-mode decides which fragment
        // is shown.
        setControlMode(ControlMode.MUSIC);
        if (musicMode == MusicMode.MICROPHONE)
            showMicrophoneTab();
        else
            showPlaylistTab();
    }

    private void showPlaylistTab() {
        if (!replaceFragment(R.id.container_tabs, getPlaylistFragment(), VallerioPlaylistFragment.class.getCanonicalName(),
                VallerioPlaylistFragment.class.getSimpleName(),
                Arrays.asList(getSchedulesFragment(), getColorFragment(), getMoodsFragment(), getModesFragment(), getMicrophoneFragment())))
            return;
        deactivateMicrophoneFragment();
        musicMode = MusicMode.PLAYLIST;
    }

    private void showMicrophoneTab() {
        if (!replaceFragment(R.id.container_tabs, getMicrophoneFragment(), VallerioMicrophoneFragment.class.getCanonicalName(),
                VallerioMicrophoneFragment.class.getSimpleName(),
                Arrays.asList(getSchedulesFragment(), getColorFragment(), getMoodsFragment(), getModesFragment(), getPlaylistFragment())))
            return;
        // This is the only path that starts microphone listening; every other tab change stops it.
        activateMicrophoneFragment();
        musicMode = MusicMode.MICROPHONE;
    }

    private void openScheduleEditor(int timerPosition, Timer timer) {
        Intent i = new Intent(this, VallerioEditScheduleActivity.class);
        // A timer position of -1 with a null timer means a new schedule, as passed by
        // onAddClicked.
        i.putExtra("timer", timer);
        i.putExtra("timer position", timerPosition);
        startActivity(i);
    }

    private void openModeEditor() {
        startActivity(new Intent(this, VallerioEditModeActivity.class));
    }

    private VallerioColorFragment getColorFragment() {
        // Returns the attached fragment of this class, or nothing when it is not attached; every
        // caller checks for that.
        return findFragment(VallerioColorFragment.class);
    }

    private VallerioSchedulesFragment getSchedulesFragment() {
        return findFragment(VallerioSchedulesFragment.class);
    }

    private VallerioMoodsFragment getMoodsFragment() {
        return findFragment(VallerioMoodsFragment.class);
    }

    private VallerioModesFragment getModesFragment() {
        return findFragment(VallerioModesFragment.class);
    }

    private VallerioPlaylistFragment getPlaylistFragment() {
        return findFragment(VallerioPlaylistFragment.class);
    }

    private VallerioMicrophoneFragment getMicrophoneFragment() {
        return findFragment(VallerioMicrophoneFragment.class);
    }

    private void activateMicrophoneFragment() {
        if (getMicrophoneFragment() == null) return;

        getMicrophoneFragment().startListening();
    }

    private void deactivateMicrophoneFragment() {
        if (getMicrophoneFragment() == null) return;

        getMicrophoneFragment().stopListening();
    }

    private void addPlaylistItem() {
        VallerioPlaylistFragment fragment = getPlaylistFragment();

        if (fragment == null) return;

        // Nothing happens when the playlist fragment is not attached.
        fragment.addItem();
    }

}
