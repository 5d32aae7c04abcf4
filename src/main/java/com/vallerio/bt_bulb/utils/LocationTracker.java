/*
 * A process-wide tracker that opens the system location settings and waits for the
 * providers-changed broadcast. When location is no longer off, it unregisters and tells its
 * listener once. Only one receiver registration exists at a time, because each request and each
 * success first calls stop.
 */
package com.vallerio.bt_bulb.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Asks the user to turn location on and tells its listener once it is.
 */
public class LocationTracker {
    public interface Listener {
        void onLocationEnabled();

        void onLocationChanged(Location location, long elapsedMillis);
    }

    private static final LocationTracker INSTANCE = new LocationTracker();

    /**
     * Read when the broadcast arrives; while it is null, the receiver stays registered and nothing
     * is reported.
     */
    private Listener listener;
    /**
     * Non-null exactly while the receiver is registered; stop uses it to unregister with the same
     * context.
     */
    private Context receiverContext;
    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            if (mode != Settings.Secure.LOCATION_MODE_OFF && listener != null) {
                // Unregisters before calling back, so the listener can start a new request from
                // inside onLocationEnabled.
                stop();
                listener.onLocationEnabled();
            }
        }
    };

    public static LocationTracker getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens the location settings and watches for location to be turned on. */
    public void requestLocationSettings(Activity activity) {
        // Drops any earlier registration, so unregistering will not fail after repeated requests.
        stop();
        // The application context lets the registration outlive the activity that asked.
        receiverContext = activity.getApplicationContext();
        receiverContext.registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void stop() {
        // Safe to call when nothing is registered; it then does nothing.
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(providersReceiver);
            receiverContext = null;
        }
    }
}
