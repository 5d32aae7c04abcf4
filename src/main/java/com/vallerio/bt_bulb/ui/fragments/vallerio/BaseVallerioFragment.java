package com.vallerio.bt_bulb.ui.fragments.vallerio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.polidea.rxandroidble.RxBleClient;
import com.vallerio.bt_bulb.ApplicationLoader;
import com.vallerio.bt_bulb.ui.activities.vallerio.SessionCleaner;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;
import com.vallerio.bt_bulb.ui.fragments.vallerio.model.BulbState;

import org.greenrobot.eventbus.EventBus;

/**
 * A tab of the main screen that works with the lamps: the BLE client, the Bluetooth adapter,
 * the Wi-Fi manager and the shared lamp connections. It asks for the location permission that
 * scanning needs and receives EventBus events while it exists.
 */
public abstract class BaseVallerioFragment extends BaseScreenFragment {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    protected RxBleClient rxBleClient;
    protected BluetoothAdapter bluetoothAdapter;
    protected WifiManager wifiManager;
    protected final SessionCleaner.Controllers bulbControllers = new SessionCleaner.Controllers();
    protected boolean clickEnabled = true;
    protected boolean detailsShown;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        rxBleClient = ApplicationLoader.getRxBleClient();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (ContextCompat.checkSelfPermission(getActivity(), LOCATION[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), LOCATION, 1);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) onTabSelected(getTag(), true);
    }

    /** Called when a tab is shown: selectedTab is its tag. */
    protected void onTabSelected(String selectedTab, boolean changed) {
    }

    protected void onRefreshRequested() {
    }

    protected void onBandSelected(int band) {
    }

    protected void onBandDeselected(int band) {
    }

    public void onBulbStateChanged(BulbState bulbState) {
    }

    /** Records whether the tab shows a lamp's details. */
    public void setDetailsShown(boolean shown) {
        detailsShown = shown;
    }

    /** The tab is the one shown. */
    protected boolean isCurrentTab() {
        return isAdded() && !isHidden();
    }

    /** The phone is on a lamp's own Wi-Fi network. */
    protected boolean isWifiMode() {
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid != null && (ssid.contains("LEDnet") || ssid.contains("Vallerio"));
    }

    protected void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, getScreenName());
    }
}
