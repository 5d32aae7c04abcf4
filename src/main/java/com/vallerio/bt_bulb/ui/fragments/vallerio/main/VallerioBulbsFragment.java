/*
 * Shows one tab's list of bulbs and keeps it in step with BLE scanning, the per-bulb connections
 * held in bulbControllers, and events from an RxBus and EventBus. displayedBulbs points at either
 * the local or the remote list, depending on wifi mode. Loading starts from the database, either
 * once coarse location permission is known to be granted or when the grant event arrives. It then
 * calls reload, which starts a BLE scan. Each bulb found is merged into the list, saved, connected
 * and reported once to a tracking service. Power commands for one bulb or for all of them go
 * through BulbConnection observables. The subscriptions made in onCreate are released in
 * onDestroy, and canStartScan uses the busy flags and the refresh spinner to block overlapping
 * batch operations.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.vallerio.bt_bulb.AppLog;
import com.vallerio.bt_bulb.ApplicationLoader;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.BulbInfo;
import com.vallerio.bt_bulb.database.data.Bulb_Table;
import com.vallerio.bt_bulb.device.BulbConnection;
import com.vallerio.bt_bulb.device.ble.BleBulbConnection;
import com.vallerio.bt_bulb.device.ble.BleConstants;
import com.vallerio.bt_bulb.device.wifi.ProtocolCodec;
import com.vallerio.bt_bulb.device.wifi.WifiConnection;
import com.vallerio.bt_bulb.events.BulbEvent;
import com.vallerio.bt_bulb.events.RefreshBulbsEvent;
import com.vallerio.bt_bulb.events.rx_bus.AllPermissionsGrantedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BulbChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BulbDeletedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.ConfiguringDialogRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.WifiBulbConnectionRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.WifiBulbStateChangeRxEvent;
import com.vallerio.bt_bulb.ui.activities.WifiSetupActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioControlActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditLampActivity;
import com.vallerio.bt_bulb.ui.adapters.vallerio.VallerioBulbsAdapter;
import com.vallerio.bt_bulb.ui.dialogs.CompletedDialog;
import com.vallerio.bt_bulb.ui.dialogs.InputDialog;
import com.vallerio.bt_bulb.ui.dialogs.SetupDialog;
import com.vallerio.bt_bulb.ui.fragments.vallerio.BaseVallerioFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.model.BulbState;
import com.vallerio.bt_bulb.ui.listeners.RatingDialogListener;
import com.vallerio.bt_bulb.utils.AppPrefs;
import com.vallerio.bt_bulb.utils.ByteUtils;
import com.vallerio.bt_bulb.utils.ConnectionConfig;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.utils.LocationTracker;
import com.vallerio.bt_bulb.utils.NetworkUtils;
import com.vallerio.bt_bulb.utils.RxBus;
import com.vallerio.bt_bulb.web.BoosterClient;
import com.vallerio.bt_bulb.web.ControllerApi;
import com.vallerio.bt_bulb.web.ControllerClient;
import com.vallerio.bt_bulb.web.model.BaseResponse;
import com.raizlabs.android.dbflow.sql.language.q;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements the adapter Listener, so row taps, edit taps and power taps from VallerioBulbsAdapter
 * come back to the handlers below.
 */
public class VallerioBulbsFragment extends BaseVallerioFragment implements VallerioBulbsAdapter.Listener {
    public static final String TAG = VallerioBulbsFragment.class.getSimpleName();

    @BindView(R.id.swipe_refresh_layout)
    protected SwipeRefreshLayout bulbsSwipeRefreshLayout;
    @BindView(R.id.bulbs_recyclerview)
    protected RecyclerView bulbsRecyclerView;

    @BindView(R.id.no_vallerio_bulbs_message)
    protected TextView noLampsLocalText;
    @BindView(R.id.button_all_bulbs_off)
    protected Button allBulbsOffButton;
    @BindView(R.id.button_all_bulbs_on)
    protected Button allBulbsOnButton;

    @Inject
    protected RxBus bulbRxBus;

    /**
     * Holds bulbs for non-wifi mode. displayedBulbs points at this list while wifi mode is off.
     */
    private List<Bulb> localBulbs = new ArrayList<>();
    /**
     * Holds bulbs for wifi mode. onWifiConnectionEvent sorts this list directly.
     */
    private List<Bulb> remoteBulbs = new ArrayList<>();
    /**
     * Points at localBulbs or remoteBulbs and is never a copy, so adding, removing or clearing
     * through it changes that list. It is null until selectDisplayedBulbs or refreshAdapter
     * assigns it.
     */
    private List<Bulb> displayedBulbs;
    private List<Bulb> cachedBulbs = new ArrayList<>();

    private LocationTracker locationTracker;
    private VallerioBulbsAdapter bulbsAdapter;
    private RatingDialogListener listener;

    private ControllerApi controllerApi = ControllerClient.getApi();

    private Handler handler;

    /**
     * Counts onStart calls since onCreate. Only the first call loads bulbs, so returning from
     * another activity keeps the current list.
     */
    private int startCount = 0;

    /**
     * bleConnecting and connectingBulbs both make canStartScan return false. The connect timeout
     * clears them, and so does openControl.
     */
    private boolean bleConnecting = false;
    private boolean wifiConnecting;
    /**
     * Set for the length of an all-bulbs power batch. It is cleared when nothing is pending, on
     * timeout, or by openControl.
     */
    private boolean connectingBulbs = false;
    private boolean pendingWifi;

    /**
     * Bulbs marked connected that had no live controller when a batch started. dispatchPower works
     * through these.
     */
    private List<Bulb> pendingBulbs = new ArrayList<>();
    /**
     * Sized to pendingBulbs and filled with 4 in dispatchPower. The next batch refills the old
     * array with -1 before pendingBulbs is rebuilt.
     */
    private int[] connectStates;

    private Subscription scanSubscription;
    private Subscription pendingConnectionSubscription;
    private Subscription bulbsWatchSubscription;
    private Subscription wifiStateRetrySubscription;
    private Subscription wifiConnectionSubscription;
    private Subscription wifiStateSubscription;
    private Subscription permissionSubscription;
    private Subscription pendingPermissionSubscription;

    private Subscription bulbChangedSubscription;
    private Subscription bulbDeletedSubscription;
    private Subscription pendingChangedSubscription;
    private Subscription pendingDeletedSubscription;
    private Subscription timeoutSubscription;

    /**
     * connectToWifiBulb sets connectedNetworkId from the current WifiInfo and resets lastNetworkId
     * to -1.
     */
    private int connectedNetworkId;
    private int lastNetworkId;

    private boolean showLocalOnly = false;
    /**
     * Guards unregisterNetworkReceiver, so the receiver is unregistered at most once per
     * registration.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver();

    private boolean allBulbsOn = false;

    private int connectStep = -1;
    /**
     * Set to the displayed count when a scan starts and pre-incremented for each unnamed bulb
     * found. With 3 bulbs already shown, the first unnamed bulb gets stub number 4 and the next
     * gets 5.
     */
    private int stubNameCounter;

    /**
     * True from the start of scanBulbs until the scan completes or fails.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // RatingDialogListener.
        listener = (RatingDialogListener) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run first, because the subscriptions below read bulbRxBus.
        ApplicationLoader.getAppComponent().inject(this);
        startCount = 0;

        handler = new Handler();

        initLocationTracker();
        // These subscriptions live from onCreate to onDestroy. They survive onStop, so bus events
        // still update the list while the fragment is stopped.
        subscribeWifiConnection();
        subscribeWifiState();
        startPermissionWatch();
        subscribeBulbChanges();
        subscribeBulbDeletes();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bulbs_vallerio, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupSwipeRefresh();
        setupRecycler();
    }

    @Override
    public void onStart() {
        super.onStart();
        trackEvent("view", "screen", "Search bulbs", "");
        // Later starts return here, before any load. onCreate resets the counter, so a recreated
        // fragment loads again.
        startCount += 1;
        if(startCount > 1)return;

        // This must run before loadBulbsFromDb, because loadBulbs clears displayedBulbs and would
        // fail on a null list.
        selectDisplayedBulbs();

        // With permission already granted, the grant-event watch is no longer needed and loading
        // starts at once. Otherwise onPermissionsGranted does the load later.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            stopPermissionWatch();
            loadBulbsFromDb();
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_bulbs_fragment_vallerio);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending handler callbacks are cancelled, including the 15 s end-of-scan callback, and
        // the scan stops. Bulb connections in bulbControllers stay open.
        locationTracker.stop();
        handler.removeCallbacksAndMessages(null);
        stopScanning();
    }

    @Override
    public void onDestroy() {
        // Ends every subscription the fragment may hold. stopScanSubscription is the only call
        // here that acts on the BLE scan.
        stopBulbsWatch();
        stopWifiConnectionSubscription();
        stopStateSubscription();
        stopWifiStateSubscription();
        stopPendingConnection();
        stopPermissionWatch();
        stopPendingPermission();
        stopBulbChanges();
        stopBulbDeletes();
        stopTimeout();
        stopScanSubscription();
        stopPendingDeleted();
        stopPendingChanged();

        wifiConnecting = false;
        pendingWifi = false;

        // The tracker comes from getInstance and may outlive this fragment. Clearing the listener
        // stops it from calling startBleScan on a destroyed fragment.
        locationTracker.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void onTabSelected(String selectedTab, boolean changed) {
        // Tab names are compared with this class's simple name. On a real tab change, reload
        // clears the list only when wifi mode is off.
        if (!selectedTab.equals(VallerioBulbsFragment.class.getSimpleName())) return;
        selectDisplayedBulbs();
        if(changed) reload(!isWifiMode());
    }

    @Override
    protected void onRefreshRequested() {
        // A refresh request acts only in wifi mode, and it reloads without clearing.
        if(isWifiMode()){
            reload(false);
        }
    }

    @Override
    public void onBulbClicked(Bulb bulb) {
        // clickEnabled comes from the base fragment. While it is false, row taps are ignored.
        if(!clickEnabled) return;

        if (!AppPrefs.isBulbClicked(getActivity())) {
            AppLog.event("BulbFirstClicked");
            AppPrefs.setBulbClicked(getActivity(), true);
        }

        // Routing: an unnamed bulb first gets a name, a named bulb that is not direct gets the
        // router setup dialog, and a direct bulb opens control. onBulbFound marks every scanned
        // bulb direct.
        if(TextUtils.isEmpty(bulb.name)){
            trackEvent("click", "button", "Add bulb");
            showNameDialog(bulb);
        } else if(!bulb.isDirect){
            trackEvent("view", "screen", "Connect To Router PopUp", "");
            showSetupDialog(bulb);
        } else {
            trackEvent("click", "menu", "Connect to Bulb");
            openControl(bulb);
        }
    }

    @Override
    public void onBulbEditClicked(Bulb bulb) {
        openEditor(bulb);
    }

    @Override
    public void onBulbPowerClicked(final Bulb bulb) {
        trackEvent("click", "button", "ON/OFF bulb button");
        // Captures the current state. On success the row flips to the opposite of this value.
        final boolean on = bulb.info.isOn;
        BulbConnection controller = bulbControllers.getController(bulb);
        Observable opObservable = null;

        if(controller != null){
            if(on){
                opObservable = controller.turnOff();
            } else {
                opObservable = controller.turnOn();
            }
        }

        // Nothing happens when the bulb has no controller or the controller returns no observable.
        if (opObservable == null) return;
        opObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(bulbState -> {
                            bulb.info.isOn = !on;
                            refreshAdapter();
                        },
                        throwable -> {
                            // On failure in wifi mode the row stays and is shown as disconnected.
                            // Otherwise the row is removed from the list. Either way the
                            // controller is disconnected and dropped, so the next scan builds a
                            // fresh one.
                            if (isWifiMode()) {
                                bulb.isConnected = false;
                            } else {
                                displayedBulbs.remove(bulb);
                            }
                            refreshAdapter();

                            BulbConnection controller1 = bulbControllers.getController(bulb);
                            if (controller1 != null) {
                                controller1.disconnect();
                            }

                            bulbControllers.removeController(bulb);
                            AppLog.error(TAG, (Throwable) throwable);
                        });
    }

    @Subscribe
    public void onEvent(RefreshBulbsEvent event) {
        // A RefreshBulbsEvent from EventBus triggers a full reload that disconnects and clears
        // everything before scanning.
        reload(true);
    }

    @OnClick(R.id.button_all_bulbs_on)
    public void onAllBulbsOn() {
        trackEvent("click", "button", "All Bulbs ON button");
        // Does nothing while a batch, a BLE connect or a refresh spinner is active, so two batches
        // cannot overlap.
        if(!canStartScan())return;
        allBulbsOn = true;
        switchAllBulbs(true);
    }

    @OnClick(R.id.button_all_bulbs_off)
    public void onAllBulbsOff() {
        trackEvent("click", "button", "All Bulbs OFF button");
        if(!canStartScan())return;

        allBulbsOn = false;
        switchAllBulbs(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code showSetupDialog uses for WifiSetupActivity. Only a RESULT_OK
        // return from that activity shows the completion dialog.
        if (resultCode == Activity.RESULT_OK && requestCode == 123) {
            showSetupCompleted();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The filter also decides whether resetBulbStates drops controllers on the next reload.
     */
    public void setFilter(boolean clear, boolean local) {
        showLocalOnly = local;
        reload(clear);
    }

    // redo data loading
    public void reload(boolean clear) {
        // All bulbs disconnected visually when refresh
        resetBulbStates(showLocalOnly);
        // Stops any running scan before a new one starts, so only one scanSubscription is live.
        stopScanning();
        // With clear set, every controller is disconnected and the list is emptied before
        // scanning, so rows come back only as they are found.
        if (clear) {
            clearBulbs();
            hideNoLampsText();
        }
        startBleScan();
    }

    /**
     * rememberBulb runs before the duplicate check, so a bulb already listed still counts toward
     * the tip steps. Duplicates are detected with Bulb.equals and return false without inserting.
     */
    public boolean addBulb(Bulb bulb) {
        rememberBulb(bulb.address);
        if (displayedBulbs.indexOf(bulb) >= 0) return false;
        displayedBulbs.add(bulb);
        bulbsAdapter.notifyItemInserted(displayedBulbs.size() - 1);
        return true;
    }

    /**
     * Only the name is copied into the listed instance. Other fields of the incoming bulb are
     * ignored. Returns false when the bulb is not listed, which lets onBulbChanged fall back to
     * addBulb.
     */
    public boolean updateBulb(Bulb bulb) {
        int index = displayedBulbs.indexOf(bulb);
        if (index < 0) return false;
        displayedBulbs.get(index).name = bulb.name;
        bulbsAdapter.notifyItemChanged(index);
        return true;
    }

    /**
     * Drops the bulb's controller as well as its row. Returns false when the bulb is not listed.
     */
    public boolean removeBulb(Bulb bulb) {
        int index = displayedBulbs.indexOf(bulb);
        if (index < 0) return false;
        displayedBulbs.remove(index);
        bulbControllers.removeController(bulb);
        bulbsAdapter.notifyItemRemoved(index);
        return true;
    }

    /**
     * Disconnects and forgets every controller. The rows stay, and later calls to ensureConnection
     * or applyPower create new controllers.
     */
    public void reconnectBulbs() {
        stopScanning();
        if (bulbControllers.isEmpty()) return;

        bulbControllers.disconnectAll();
        bulbControllers.clear();
        refreshAdapter();
    }

    /**
     * Example: 5 rows, 3 with isConnected set, 2 of those with a live controller. setBulbPower
     * runs for those 2, the third goes to pendingBulbs, and rows with isConnected false are
     * skipped entirely.
     */
    private void setAllBulbsPower(final boolean on) {
        connectingBulbs = true;
        // If the batch is still running after 15 s, onConnectTimeout clears connectingBulbs, hides
        // the spinner and shows a toast.
        scheduleTimeout(15000);
        showRefreshing();

        pendingBulbs.clear();

        if (connectStates != null) {
            Arrays.fill(connectStates, -1);
        }

        // Iterates over a copy, because setBulbPower can re-sort displayedBulbs synchronously when
        // a controller returns no observable.
        for (Bulb bulb : new ArrayList<>(displayedBulbs)) {
            if (!bulb.isConnected) continue;
            BulbConnection controller = bulbControllers.getController(bulb);
            if (controller == null || !controller.isConnected()) {
                pendingBulbs.add(bulb);
                continue;
            }
            setBulbPower(bulb, on);
        }
        dispatchPower(on);
    }

    /**
     * Precondition: the bulb has a controller. Both callers check this before calling.
     */
    private void setBulbPower(final Bulb bulb, final boolean on) {
        BulbConnection controller = bulbControllers.getController(bulb);

        Observable observable;

        if (on) {
            observable = controller.turnOn();
        } else {
            observable = controller.turnOff();
        }

        // A missing observable is treated as a failure. The controller is dropped and the bulb is
        // marked disconnected, then re-sorted so it moves below the connected rows.
        if (observable == null) {
            controller.disconnect();
            bulbControllers.removeController(bulb);
            bulb.isConnected = false;
            sortBulbs(displayedBulbs);
            refreshAdapter();
        } else {
            observable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bulbState -> {
                                bulb.info.isOn = on;
                                refreshAdapter();
                            },
                            throwable -> {
                                // On an error the bulb stays listed but moves down as
                                // disconnected. Its controller is closed and removed.
                                bulb.isConnected = false;
                                sortBulbs(displayedBulbs);
                                refreshAdapter();

                                BulbConnection controller1 = bulbControllers.getController(bulb);
                                if (controller1 != null) {
                                    controller1.disconnect();
                                }

                                bulbControllers.removeController(bulb);
                                AppLog.error(TAG, (Throwable) throwable);
                            });
        }
    }

    /**
     * With nothing pending, the batch ends at once and the spinner hides.
     */
    private void dispatchPower(final boolean on) {
        if (pendingBulbs.size() == 0) {
            connectingBulbs = false;
            hideRefreshing();

            return;
        }

        connectStates = new int[pendingBulbs.size()];
        Arrays.fill(connectStates, 4);

        // At most getMaxConnections pending bulbs are started. With 6 pending and a limit of 4,
        // applyPower runs for the first 4 only.
        int pendings = Math.min(pendingBulbs.size(), ConnectionConfig.Limits.getMaxConnections());
        for (int i = 0; i < pendings; i++) {
            Bulb bulb = pendingBulbs.get(i);
            applyPower(bulb, on);
        }
    }

    /**
     * In the first two branches only a connection attempt is started. setBulbPower runs only when
     * the controller is already connected.
     */
    private void applyPower(Bulb bulb, boolean on) {
        BulbConnection controller = bulbControllers.getController(bulb);

        if (controller == null) {
            showRefreshing();

            controller = new BleBulbConnection(bulb);
            bulbControllers.putController(bulb, controller);
            controller.connect(false, null);
            return;
        }

        if (!controller.isConnected()) {
            controller.connect(false, null);
            return;
        }

        setBulbPower(bulb, on);
    }

    private void initLocationTracker() {
        locationTracker = LocationTracker.getInstance();
        // Once the user enables location, which scanBulbs asks for when it is off, the scan starts
        // again.
        locationTracker.setListener(new LocationTracker.Listener() {
            @Override
            public void onLocationEnabled() {
                startBleScan();
            }

            @Override
            public void onLocationChanged(final Location location, long elapsedMillis) {
                // do nothing
            }
        });
    }

    private void setupRecycler() {
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayout.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.lamps_list_item_divider));
        bulbsAdapter = new VallerioBulbsAdapter();
        // displayedBulbs may still be null here, because onActivityCreated runs before onStart.
        // refreshAdapter passes the adapter a real list later.
        bulbsAdapter.setBulbs(displayedBulbs);
        bulbsAdapter.setListener(this);
        bulbsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        bulbsRecyclerView.addItemDecoration(itemDecoration);
        bulbsRecyclerView.setHasFixedSize(true);
        bulbsRecyclerView.setAdapter(bulbsAdapter);
    }

    private void setupSwipeRefresh() {
        // A pull to refresh reloads without clearing, so known rows stay while the scan runs.
        bulbsSwipeRefreshLayout.setOnRefreshListener(() -> reload(false));

        // The spinner background color depends on the API level, with a separate color below 21.
        if (Build.VERSION.SDK_INT < 21) {
            bulbsSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getActivity(), R.color.colorSwipeLayoutBackgroundVallerio));
        } else {
            bulbsSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getActivity(), R.color.colorSwipeRefreshBackgroundVallerio));
        }

        bulbsSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorSwipeRefreshProgressVallerio));
    }

    private void switchAllBulbs(boolean on) {
        setAllBulbsPower(on);
    }

    /**
     * With removeControllers set, which happens when showLocalOnly is on, the bulbs' controllers
     * are forgotten as well. They are not disconnected here.
     */
    private void resetBulbStates(boolean removeControllers){
        for (Bulb bulb : displayedBulbs) {
            bulb.isConnected = false;
            if (removeControllers) {
                bulbControllers.removeController(bulb);
            }
        }
        refreshAdapter();
    }

    private void showRefreshing() {
        // The spinner also acts as a busy flag, because canStartScan reads isRefreshing.
        if (!bulbsSwipeRefreshLayout.isRefreshing()) {
            bulbsSwipeRefreshLayout.setRefreshing(true);
        }
    }

    private void hideRefreshing() {
        if (bulbsSwipeRefreshLayout.isRefreshing()) {
            bulbsSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void loadBulbsFromDb() {
        // Passes type 0, the same value onBulbFound stores on every scanned bulb.
        loadBulbs(0);
    }

    private void loadBulbs(int type) {
        // The list is emptied before the query result arrives, so stale rows do not mix with the
        // loaded ones.
        displayedBulbs.clear();

        q.a()
                .a(Bulb.class)
                .a(Bulb_Table.type.b(type))
                .g()
                .a((transaction, tResult) -> {
                    // A result that arrives after the fragment is detached is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    if (tResult.isEmpty()) {
                        showNoLamps(false);
                    } else {
                        displayedBulbs.addAll(tResult);
                        refreshAdapter();
                        hideNoLampsText();
                    }
                    // A scan always follows the load, whether or not any rows came back.
                    reload(false);
                })
                .b();
    }

    public void stopScanning() {
        hideRefreshing();
        stopScanSubscription();
        // Nulling the field makes stopScanSubscription a no-op until a new scan starts.
        scanSubscription = null;
    }

    private void startBleScan() {
        // Clears any earlier 15 s end-of-scan callback, so it cannot fire in the middle of the new
        // scan.
        handler.removeCallbacksAndMessages(null);
        if (bluetoothAdapter.isEnabled()) {
            scanBulbs();
        } else {
            // When Bluetooth is off, only enable() is requested and no scan starts in this call.
            bluetoothAdapter.enable();
        }
    }

    private void scanBulbs() {
        // If location is off, settings are requested and no scan starts. The tracker's
        // onLocationEnabled restarts it.
        if (!isLocationEnabled()) {
            locationTracker.requestLocationSettings(getActivity());
            return;
        }

        // After 15 s the spinner hides and the empty message shows if nothing is listed. The BLE
        // scan itself can run for up to 30 s.
        handler.postDelayed(() -> {
                hideRefreshing();
                if (isAdded()) {
                    if (displayedBulbs.isEmpty()) {
                        showNoLamps(false);
                    }
                }
            }, 15000);

        // Leaves edit mode, so rows behave as normal taps while the scan runs.
        bulbsAdapter.setEditMode(false);
        showRefreshing();

        final List<Bulb> found = new ArrayList<>();
        scanning.set(true);
        stubNameCounter = displayedBulbs.size();

        // mark bulbs that already have a live connection
        for (Bulb bulb : displayedBulbs) {
            if (bulbControllers.getController(bulb) != null) {
                if (bulbControllers.getController(bulb).isConnected()) {
                    bulb.isConnected = true;
                }
            }
        }
        sortBulbs(displayedBulbs);
        // The scan that follows ends after 30 s through takeUntil. found.contains, which uses
        // Bulb.equals, lets each advertising device reach onBulbFound only once per scan.
        refreshAdapter();

        // scan for nearby bulbs over BLE
        scanSubscription = rxBleClient
                .scanBleDevices(BleConstants.SERVICE_UUID)
                .takeUntil(Observable.timer(30, TimeUnit.SECONDS))
                .map(scanResult -> new Bulb(scanResult.getBleDevice().getMacAddress()))
                .filter(bulb -> !found.contains(bulb))
                .doOnNext(found::add)
                .subscribe(this::onBulbFound, this::onScanError, this::onScanComplete);
    }

    private void onBulbFound(Bulb bulb) {
        // If the bulb is already listed, that instance is used instead of the new one, so its
        // name, creation time and info are kept.
        final int index = displayedBulbs.indexOf(bulb);
        if (index > -1) {
            bulb = displayedBulbs.get(index);
        }

        if (bulb.g()) bulb.d();
        // Every scanned bulb becomes direct with type 0. That makes onBulbClicked open control for
        // it, and the database load uses the same type.
        bulb.isDirect = true;
        bulb.type = 0;
        if (TextUtils.isEmpty(bulb.name)) {
            // Only unnamed bulbs get a numbered stub name. defaultName keeps it as the prefill for
            // the naming dialog.
            bulb.defaultName = getString(R.string.lamps_stub_item, ++stubNameCounter);
            bulb.name = bulb.defaultName;
        }
        // Keeps the first creation time, so the newest-first sort order stays stable across scans.
        if (bulb.createdAt <= 0) {
            bulb.createdAt = System.currentTimeMillis();
        }

        bulb.h().f_();
        // Being found marks the bulb as connected and on without asking the device.
        bulb.isConnected = true;
        bulb.info.isOn = true;

        // Only new bulbs are appended. A bulb that was already listed was updated in place above.
        if (index == -1) {
            displayedBulbs.add(bulb);
        }

        sortBulbs(displayedBulbs);
        refreshAdapter();
        if (displayedBulbs.size() > 0) {
            hideNoLampsText();
        }

        ensureConnection(bulb);
        registerBulbOnServer(bulb);
    }

    private void registerBulbOnServer(final Bulb bulb) {
        // The tracking call needs an Activity context, so it is skipped when the fragment is
        // detached.
        if(!isAdded())return;

        final Context c = getActivity();
        String uid = AppPrefs.Injector.getUserId(c);
        if(TextUtils.isEmpty(uid)){
            uid = NetworkUtils.getDeviceId(c);
        }

        // The registration key joins the id and the MAC. For example, user id "u1" and address
        // "AA:BB" give "u1AA:BB".
        final String uuid = uid + bulb.address;
        // A bulb is reported only while its key is not recorded as registered. A failed call
        // stores false, so a later scan tries again.
        if(!AppPrefs.isBulbRegistered(c, uuid)){
            BoosterClient.getTrackingApi().trackDevice(uid, bulb.address).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if(response.isSuccessful()){
                        AppPrefs.setBulbRegistered(c, uuid, true);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    AppPrefs.setBulbRegistered(c, uuid, false);
                }
            });
        }
    }

    /**
     * A new controller is created only while fewer than getMaxConnections exist. With a limit of 4
     * and 4 controllers, a fifth bulb is listed but gets no controller.
     */
    private void ensureConnection(Bulb bulb) {
        BulbConnection controller = bulbControllers.getController(bulb);

        if (controller == null) {
            if (bulbControllers.size() >= ConnectionConfig.Limits.getMaxConnections()) return;
            controller = new BleBulbConnection(bulb);
            bulbControllers.putController(bulb, controller);
        }
        if (!controller.isConnected()) {
            controller.connect(false, null);
        }
    }

    private void onScanComplete() {
        // Both completion and error reset the flag and release the subscription.
        scanning.set(false);
        stopScanSubscription();
    }

    private void onScanError(Throwable throwable) {
        scanning.set(false);
        stopScanSubscription();
        AppLog.error(TAG, throwable);
    }

    private void stopScanSubscription() {
        if (scanSubscription == null) return;
        if (scanSubscription.isUnsubscribed()) return;
        scanSubscription.unsubscribe();
    }

    private boolean isLocationEnabled() {
        // From KitKat on, location counts as enabled when LOCATION_MODE is not OFF, and a missing
        // setting counts as disabled. Older versions count it as enabled when any provider is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //noinspection deprecation
            boolean enabled = false;
            try {
                int mode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                enabled = mode != Settings.Secure.LOCATION_MODE_OFF;
                return enabled;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        //noinspection deprecation
        return !TextUtils.isEmpty(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }

    private void clearBulbs() {
        // Controllers are disconnected and then dropped before the rows are cleared, so no
        // connection is left without a row.
        bulbControllers.disconnectAll();
        bulbControllers.clear();

        displayedBulbs.clear();
        refreshAdapter();
    }

    private void sortBulbs(List<Bulb> bulbs) {
        // Order: connected bulbs first, then newer createdAt first, then named before unnamed,
        // then by name using case-sensitive compareTo. Of two connected bulbs created at the same
        // time, "Desk" comes before "bed".
        Collections.sort(bulbs, (b1, b2) -> {
            if (b1.isConnected && !b2.isConnected) return -1;
            if (!b1.isConnected && b2.isConnected) return 1;
            if (b1.createdAt > b2.createdAt) return -1;
            if (b1.createdAt < b2.createdAt) return 1;

            if (TextUtils.isEmpty(b1.name) && TextUtils.isEmpty(b2.name)) return 0;
            if (!TextUtils.isEmpty(b1.name) && TextUtils.isEmpty(b2.name)) return -1;
            if (TextUtils.isEmpty(b1.name) && !TextUtils.isEmpty(b2.name)) return 1;
            return b1.name.compareTo(b2.name);
        });
    }

    private boolean connectToWifiBulb() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Matches only while the phone is joined to a bulb's own network. That network's id is
        // recorded in connectedNetworkId.
        if (info != null && isBulbSsid(info.getSSID())) {
            lastNetworkId = -1;
            connectedNetworkId = info.getNetworkId();
            return true;
        }
        return false;
    }

    private boolean isBulbSsid(String ssid) {
        // A case-sensitive substring test. It still works when the SSID comes back wrapped in
        // quotes.
        if (ssid == null) return false;
        //"LEDnet"
        if (ssid.contains("LEDnet")) return true;
        //"Vallerio"
        if (ssid.contains("Vallerio")) return true;
        return false;
    }

    private void openControl(Bulb... bulbs) {
        // Stops the scan and clears both busy flags, so canStartScan passes when the user comes
        // back.
        stopScanning();
        connectingBulbs = false;
        bleConnecting = false;

        startActivity(new Intent(getActivity(), VallerioControlActivity.class)
                .putExtra("bulbs", new ArrayList<>(Arrays.asList(bulbs))));
    }

    private void openEditor(Bulb bulb) {
        startActivity(new Intent(getActivity(), VallerioEditLampActivity.class)
                .putExtra("bulb", bulb));
    }

    private boolean canStartScan() {
        // Returns false while a batch, a BLE connect or any refresh spinner, including a scan, is
        // active.
        return !connectingBulbs && !bleConnecting && !bulbsSwipeRefreshLayout.isRefreshing();
    }

    private void rememberBulb(String address) {
        // The set of addresses is persisted. The tip count is capped at 4, so a fifth or later
        // bulb still reports step 4.
        Set<String> addresses = AppPrefs.getKnownBulbs(getContext());
        addresses.add(address);
        int count = Math.min(addresses.size(), 4);
        showTips(count);
        AppPrefs.setKnownBulbs(getContext(), addresses);
    }

    private void showTips(int count) {
        // Steps are shown from count down to 1. With count 3, steps 3, 2 and 1 each run once if
        // they were not already shown.
        if(count <= 0) return;

        for (int i = count; i > 0; i--) {
            showTip(i);
        }
    }

    private void showTip(int count){
        // The step is marked shown before tracking, so each step fires only once across launches.
        if(AppPrefs.isConnectStepShown(getContext(), count)) return;

        AppPrefs.setConnectStepShown(getContext(), count, true);
        trackEvent("view", "screen", getConnectStepName(count), TAG);
        AppLog.event(getConnectStepName(count));

    }

    private void showNoLamps(boolean orWarn) {
        // The orWarn argument does not change the result. Only the message's visibility is set.
        hideNoLampsText();
        noLampsLocalText.setVisibility(View.VISIBLE);
    }

    private void hideNoLampsText() {
        // INVISIBLE keeps the message's space in the layout, unlike GONE.
        noLampsLocalText.setVisibility(View.INVISIBLE);
    }

    private void selectDisplayedBulbs() {
        // Swapping the reference switches which backing list the adapter shows. Neither list is
        // copied.
        if (isWifiMode()) {
            displayedBulbs = remoteBulbs;
        } else {
            displayedBulbs = localBulbs;
        }

        if (displayedBulbs.size() > 0) {
            hideNoLampsText();
        }

        refreshAdapter();
    }

    private void refreshAdapter() {
        // Fills in the null alias, so calls that arrive before selectDisplayedBulbs do not hand
        // null to the adapter.
        if (displayedBulbs == null) {
            if (isWifiMode()) {
                displayedBulbs = remoteBulbs;
            } else {
                displayedBulbs = localBulbs;
            }
        }
        bulbsAdapter.setBulbs(displayedBulbs);
        bulbsAdapter.notifyDataSetChanged();
    }

    private void showSetupDialog(final Bulb b) {
        final SetupDialog dialog = new SetupDialog(getActivity());
        // Direct connection opens control for this bulb. Setup starts WifiSetupActivity with
        // request code 123, which onActivityResult checks.
        dialog.setListener(new SetupDialog.Listener() {
            @Override
            public void onDirectConnection() {
                trackEvent("click", "button", "Direct connection Button", "Connect To Router PopUp");
                dialog.dismiss();
                openControl(b);
            }

            @Override
            public void onSetup() {
                trackEvent("click", "button", "Setup Button", "Connect To Router PopUp");
                dialog.dismiss();

                Intent intent = new Intent(getActivity(), WifiSetupActivity.class)
                        .putExtra("bulb", b);

                trackEvent("view", "screen", "Search WiFi network", "");
                startActivityForResult(intent, 123);
            }
        });
        dialog.show();
    }

    private void showNameDialog(final Bulb bulb) {
        InputDialog.Builder builder = new InputDialog.Builder(getActivity());
        // The dialog is prefilled with the stub name from the scan.
        builder.setInput(bulb.defaultName).setTitle(R.string.bulbs_choose_dialog_title).setPositiveListener(input -> {
            String newName = input.getInput();
            input.dismiss();
            bulb.name = newName;
            if (bulb.createdAt <= 0) {
                bulb.createdAt = System.currentTimeMillis();
            }
            // After the bulb is stored, the lambda stops the scan, disconnects and forgets every
            // other listed bulb's controller, then routes the way onBulbClicked does.
            bulb.h().a(result -> {
                stopScanning();
                com.annimon.stream.Stream.of(displayedBulbs)
                        .filter(b -> !b.equals(bulb))
                        .map(bulb1 -> {
                            BulbConnection controller = bulbControllers.getController(bulb1);
                            bulbControllers.removeController(bulb1);
                            return controller;
                        })
                        .filter(controller -> controller != null)
                        .forEach(controller -> controller.disconnect());
                if (!bulb.isDirect) {
                    showSetupDialog(bulb);
                } else {
                    openControl(bulb);
                }
            }).f_();
        }).setNegativeListener(dialog -> dialog.dismiss()).build().show();
    }

    private void showSetupCompleted() {
        trackEvent("view", "screen", "Setup WiFi Completed", "");
        final CompletedDialog dialog = new CompletedDialog(getActivity());
        dialog.setOnOkListener(() -> {
            trackEvent("click", "menu", "OK Button", "Setup WiFi Completed PopUp");
            dialog.dismiss();
        });
        dialog.show();
    }

    private void onWifiStateChanged() {
        // If the phone is on a bulb network, the configuring dialog is dismissed through the bus.
        // Otherwise, after 5 s, the list switches to local-only and reloads.
        stopPendingPermission();

        if (connectToWifiBulb()) {
            bulbRxBus.post(new ConfiguringDialogRxEvent(false));
            wifiConnecting = false;
        } else {
            bulbsSwipeRefreshLayout.postDelayed(() -> {
                showLocalOnly = true;
                reload(false);
                wifiConnecting = false;
            }, 5000);
        }
    }

    /**
     * Ignores a missing network, mobile data, and Wi-Fi that is not yet connected. On the first
     * connected Wi-Fi broadcast it unregisters itself, so one registration handles one connection.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        private int retryLimit = 15;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean connected = false;

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) return;
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) return;

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected()) {
                    connected = true;
                }
            }
            if (!connected) return;
            unregisterNetworkReceiver();
            onWifiStateChanged();
        }

    }

    /**
     * The stop helpers below all unsubscribe only when a live subscription exists, so calling them
     * twice, or before the subscription exists, is harmless.
     */
    private void stopPendingConnection() {
        if (null != pendingConnectionSubscription && !pendingConnectionSubscription.isUnsubscribed()) {
            pendingConnectionSubscription.unsubscribe();
        }
    }

    private void stopBulbsWatch() {
        if (null != bulbsWatchSubscription && !bulbsWatchSubscription.isUnsubscribed()) {
            bulbsWatchSubscription.unsubscribe();
        }
    }

    /**
     * This one ends wifiStateRetrySubscription. stopStateSubscription ends wifiStateSubscription.
     */
    private void stopWifiStateSubscription() {
        if (null != wifiStateRetrySubscription && !wifiStateRetrySubscription.isUnsubscribed()) {
            wifiStateRetrySubscription.unsubscribe();
        }
    }

    private void subscribeWifiConnection() {
        // Bus events are delivered on the main thread, so the handler can touch views and the
        // lists.
        wifiConnectionSubscription = bulbRxBus.toObservable(WifiBulbConnectionRxEvent.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWifiConnectionEvent, this::onWifiConnectionError);
    }

    private void onWifiConnectionEvent(WifiBulbConnectionRxEvent event) {
        if (!isAdded()) return;
        // Acts only in wifi mode, where displayedBulbs is remoteBulbs.
        if (!isWifiMode()) return;

        Bulb bulb = event.bulb;
        WifiConnection controller = event.controller;

        // Matches the event's bulb to the listed instance with equals and updates that instance.
        int index = displayedBulbs.indexOf(bulb);
        if (index < 0) return;

        Bulb localBulb = displayedBulbs.get(index);
        localBulb.isConnected = event.isConnected;
        if (event.isConnected) {
            sortBulbs(remoteBulbs);
            // The refresh is queued with post, so it runs on the main thread after the current
            // work.
            bulbsRecyclerView.post(() -> refreshAdapter());
            ErrorActions.reset(controller.getHost());
        } else {
            // A disconnect that carries an error also drops the controller, so a new one is
            // created later. A clean disconnect keeps it.
            if (event.throwable == null) {
                sortBulbs(remoteBulbs);
                bulbsRecyclerView.post(() -> refreshAdapter());
            } else {
                bulbControllers.removeController(localBulb);
                sortBulbs(remoteBulbs);
                bulbsRecyclerView.post(() -> refreshAdapter());
            }
        }
    }

    private void onWifiConnectionError(Throwable throwable) {
        // An Rx subscription ends after onError, so the handler subscribes again to keep receiving
        // connection events.
        Log.e(TAG, throwable.toString());
        stopWifiConnectionSubscription();
        subscribeWifiConnection();
    }

    private void stopWifiConnectionSubscription() {
        if (null != wifiConnectionSubscription && !wifiConnectionSubscription.isUnsubscribed()) {
            wifiConnectionSubscription.unsubscribe();
        }
    }

    private void subscribeWifiState() {
        wifiStateSubscription = bulbRxBus.toObservable(WifiBulbStateChangeRxEvent.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWifiStateEvent, this::onWifiStateError);
    }

    private void onWifiStateEvent(WifiBulbStateChangeRxEvent event) {
        if (!isAdded()) return;

        byte[] data = event.data;
        BulbInfo bulbInfo = event.bulbInfo;
        Bulb bulb = event.bulb;
        BulbConnection controller = event.controller;

        // An event carrying neither raw bytes nor parsed info is ignored.
        if (data == null && bulbInfo == null) return;

        int index = displayedBulbs.indexOf(bulb);
        if (index < 0) return;
        Bulb localBulb = displayedBulbs.get(index);

        // Parsed info is used as it is. Raw data replaces the info only when its first byte, read
        // unsigned, is 0x81. Other frames still post a BulbEvent with the info unchanged.
        if (data == null) {
            localBulb.info = bulbInfo;
        } else {
            if (ByteUtils.toUnsigned(data[0]) == 0x81) {
                localBulb.info = ProtocolCodec.parseState(data);
            }
        }
        EventBus.getDefault().post(new BulbEvent(localBulb));
        // List.equals compares elements, so the refresh runs whenever the shown list has the same
        // bulbs as remoteBulbs.
        if (displayedBulbs.equals(remoteBulbs)) {
            bulbsRecyclerView.post(() -> refreshAdapter());
        }
        // Sorts the list returned by the controller's syncTime, called with the current time.
        sortBulbs(controller.syncTime(Calendar.getInstance()));
    }

    private void onWifiStateError(Throwable throwable) {
        // Subscribes again after an error, because Rx ends the stream on onError.
        Log.e(TAG, throwable.toString());
        stopStateSubscription();
        subscribeWifiState();
    }

    private void stopStateSubscription() {
        if (!(null == wifiStateSubscription || wifiStateSubscription.isUnsubscribed())) {
            wifiStateSubscription.unsubscribe();
        }
    }

    public void startPermissionWatch() {
        // take(1) ends the stream after the first grant, so the load runs at most once per watch.
        permissionSubscription = bulbRxBus.toObservable(AllPermissionsGrantedRxEvent.class)
                .take(1)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionsGranted, this::onPermissionError);
    }

    private void onPermissionsGranted(AllPermissionsGrantedRxEvent event) {
        // Loads only when this tab is showing. The watch is stopped in either case.
        if (isCurrentTab()) {
            loadBulbsFromDb();
        }
        stopPermissionWatch();
    }

    private void onPermissionError(Throwable throwable) {
        // Restarts the watch after an error, so a later grant is still seen.
        AppLog.error(TAG, throwable);
        stopPermissionWatch();
        startPermissionWatch();
    }

    public void stopPermissionWatch() {
        if (null != permissionSubscription && !permissionSubscription.isUnsubscribed()) {
            permissionSubscription.unsubscribe();
        }
    }

    private void stopPendingPermission() {
        if (null != pendingPermissionSubscription && !pendingPermissionSubscription.isUnsubscribed()) {
            pendingPermissionSubscription.unsubscribe();
        }
    }

    private void subscribeBulbChanges() {
        // Unlike the wifi subscriptions, an error here is only logged, and that ends this
        // subscription.
        bulbChangedSubscription = bulbRxBus.toObservable(BulbChangedRxEvent.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBulbChanged, throwable -> AppLog.error(TAG, throwable));
    }

    /**
     * An upsert: renames the listed bulb, or appends it when it is not listed.
     */
    private void onBulbChanged(BulbChangedRxEvent event) {
        if (!updateBulb(event.bulb)) {
            addBulb(event.bulb);
        }
    }

    private void stopBulbChanges() {
        if (null != bulbChangedSubscription && !bulbChangedSubscription.isUnsubscribed()) {
            bulbChangedSubscription.unsubscribe();
        }
    }

    private void subscribeBulbDeletes() {
        bulbDeletedSubscription = bulbRxBus.toObservable(BulbDeletedRxEvent.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBulbDeleted, throwable -> AppLog.error(TAG, throwable));
    }

    private void onBulbDeleted(BulbDeletedRxEvent event) {
        // Removing a bulb that is not listed returns false and changes nothing.
        removeBulb(event.bulb);
    }

    private void stopBulbDeletes() {
        if (null != bulbDeletedSubscription && !bulbDeletedSubscription.isUnsubscribed()) {
            bulbDeletedSubscription.unsubscribe();
        }
    }

    private void scheduleTimeout(long millis) {
        // A one-shot timer that reports on the main thread. Both its value and its error are
        // routed to the timeout handlers.
        timeoutSubscription = Observable
                .timer(millis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerValue -> {
                     /*cancel connection*/
                    onConnectTimeout(timerValue);
                }, e -> {
                    /*cancel connection*/
                    onTimeoutError(e);
                });
    }

    private void onConnectTimeout(final Long timerValue) {
        // A timer that fires after the batch or connect has already finished does nothing.
        if (!bleConnecting && !connectingBulbs) return;
        if (bleConnecting) {
            onBleTimeout();
        }
        if (connectingBulbs) {
            onScanTimeout();
        }
    }

    private void onTimeoutError(Throwable e) {
        // A timer error clears both busy flags and the spinner without a toast.
        connectingBulbs = false;
        bleConnecting = false;
        hideRefreshing();
    }

    /**
     * Both timeout paths show the same toast and end the timer subscription.
     */
    private void onBleTimeout() {
        bleConnecting = false;
        hideRefreshing();
        Toast.makeText(getActivity(), R.string.error_ble_connection_timeout, Toast.LENGTH_SHORT).show();
        stopTimeout();
    }

    private void onScanTimeout() {
        connectingBulbs = false;
        hideRefreshing();
        Toast.makeText(getActivity(), R.string.error_ble_connection_timeout, Toast.LENGTH_SHORT).show();
        stopTimeout();
    }

    private void stopTimeout() {
        if (null != timeoutSubscription && !timeoutSubscription.isUnsubscribed()) {
            timeoutSubscription.unsubscribe();
        }
    }

    private void stopPendingDeleted() {
        if (null != pendingDeletedSubscription && !pendingDeletedSubscription.isUnsubscribed()) {
            pendingDeletedSubscription.unsubscribe();
        }
    }

    private void stopPendingChanged() {
        if (null != pendingChangedSubscription && !pendingChangedSubscription.isUnsubscribed()) {
            pendingChangedSubscription.unsubscribe();
        }
    }

    private void unregisterNetworkReceiver() {
        // The flag prevents unregistering a receiver that is not registered, which Android rejects
        // with an exception.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Maps tip steps 1 to 3 to event names. Any other value, such as the capped 4 from
     * rememberBulb, gets the last name.
     */
    private String getConnectStepName(int step) {
        switch (step) {
            case 1: {
                return "First Connect to Bulb";
            }
            case 2: {
                return "Second Connect to Bulb";
            }
            case 3: {
                return "Third Connect to Bulb";
            }
            default: {
                return "More three Bulbs";
            }
        }
    }
    /**
     * The band and bulb-state callbacks from the base class do nothing on this screen.
     */
    @Override
    protected void onBandSelected(final int band) {

    }

    @Override
    protected void onBandDeselected(final int band) {

    }

    @Override
    public void onBulbStateChanged(BulbState bulbState) {

    }
}
