/*
 * Small static checks: whether a network is connected, the device's Android id, and whether an
 * input field holds only whitespace.
 */
package com.vallerio.bt_bulb.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * Network and input helpers.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isEmpty(EditText editText) {
        // Text is trimmed first, so "   " counts as empty.
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }
}
