package com.vallerio.bt_bulb;

import android.util.Log;

/**
 * The app's log, over android.util.Log. Events are logged under the tag "event".
 */
public final class AppLog {
    private static final String TAG = "BtBulb";

    private AppLog() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void event(String name) {
        Log.i("event", name);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void exception(String tag, Throwable throwable) {
        Log.w(tag, String.valueOf(throwable), throwable);
    }
}
