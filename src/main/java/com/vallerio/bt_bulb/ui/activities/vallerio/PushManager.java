package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.app.Activity;
import android.content.Context;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

/**
 * Push notifications and the support SDK: whether push is on, and who support knows the user as
 * (anonymous, or the user with the push token).
 */
public final class PushManager {
    private static boolean enabled;
    private static boolean registered;
    private static String userToken;

    private PushManager() {
    }

    public static void setEnabled(boolean enabled) {
        PushManager.enabled = enabled;
    }


    /** Starts from no identity. */
    public static void init(Context context) {
        registered = false;
        userToken = null;
    }

    public static void registerAnonymousUser() {
        userToken = null;
        registered = true;
    }

    public static void registerUser(String token) {
        userToken = token;
        registered = true;
    }

    public static boolean isUserRegistered() {
        return registered;
    }

    public static void openChat(Activity activity) {
        RequestActivity.builder().show(activity);
    }

    public static void openHelp(Activity activity) {
        HelpCenterActivity.builder().show(activity);
    }
}
