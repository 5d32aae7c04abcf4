/*
 * Reads and writes the app's settings in a single private preferences file, grouped by use: launch
 * and rating counters, per-lamp and per-step flags, and user and session values in Injector.
 * Storing the token through Injector.saveToken or Account.restore also passes it to five web
 * clients, so requests made afterwards carry it. Account.clear removes the user keys and hands
 * null to the same clients. Writes use apply, so the disk write happens later, but reads through
 * the same file see the new value at once.
 */
package com.vallerio.bt_bulb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vallerio.bt_bulb.web.AccountClient;
import com.vallerio.bt_bulb.web.ControllerClient;
import com.vallerio.bt_bulb.web.EmailVerificationClient;
import com.vallerio.bt_bulb.web.FacebookClient;
import com.vallerio.bt_bulb.web.FeedbackClient;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings. Logged in means a session token is stored; the token is handed to
 * the web clients whenever it is stored or restored.
 */
public final class AppPrefs {
    private static final String TOKEN = "auth_token";
    /**
     * Only these keys are removed on logout; launch and rating counters, lamp flags and connect
     * steps stay.
     */
    private static final String[] USER_KEYS = {TOKEN, "user_name", "user_email", "user_id", "user_created_at", "user_days_life"};

    private AppPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every accessor goes through this one file, so a key name used here must not be reused
        // for a different type.
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static int getRatingLaunchCount(Context context) {
        return prefs(context).getInt("rating_launch_count", 0);
    }

    public static void setRatingLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("rating_launch_count", count).apply();
    }

    /** 0 until the prompt was first shown; -1 once the user rated. */
    public static long getLastRatingTime(Context context) {
        return prefs(context).getLong("last_rating_time", 0);
    }

    public static void setLastRatingTime(Context context, long time) {
        prefs(context).edit().putLong("last_rating_time", time).apply();
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt("launch_count", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("launch_count", count).apply();
    }

    public static boolean isBulbClicked(Context context) {
        return prefs(context).getBoolean("bulb_clicked", false);
    }

    public static void setBulbClicked(Context context, boolean clicked) {
        prefs(context).edit().putBoolean("bulb_clicked", clicked).apply();
    }

    public static boolean isBulbRegistered(Context context, String key) {
        // One flag per lamp, keyed by appending the given key to the prefix; an unknown lamp reads
        // as false.
        return prefs(context).getBoolean("bulb_registered_" + key, false);
    }

    public static void setBulbRegistered(Context context, String key, boolean registered) {
        prefs(context).edit().putBoolean("bulb_registered_" + key, registered).apply();
    }

    /** A copy, so the caller may change it before storing it back. */
    public static Set<String> getKnownBulbs(Context context) {
        return new HashSet<>(prefs(context).getStringSet("known_bulbs", new HashSet<>()));
    }

    public static void setKnownBulbs(Context context, Set<String> bulbs) {
        prefs(context).edit().putStringSet("known_bulbs", bulbs).apply();
    }

    public static boolean isConnectStepShown(Context context, int step) {
        // One flag per step number, for example step 3 is stored under "connect_step_3".
        return prefs(context).getBoolean("connect_step_" + step, false);
    }

    public static void setConnectStepShown(Context context, int step, boolean shown) {
        prefs(context).edit().putBoolean("connect_step_" + step, shown).apply();
    }

    /**
     * Every client gets the same value, so all of them are logged in or out together.
     */
    private static void handTokenToClients(String token) {
        AccountClient.setToken(token);
        ControllerClient.setToken(token);
        FeedbackClient.setToken(token);
        EmailVerificationClient.setToken(token);
        FacebookClient.setToken(token);
    }

    public static final class Injector {
        private Injector() {
        }

        public static void saveToken(Context context, String token) {
            // The token is stored first and then handed over, so the stored value and the clients'
            // value match.
            prefs(context).edit().putString(TOKEN, token).apply();
            handTokenToClients(token);
        }

        public static String getAuthToken(Context context) {
            // Returns an empty string when no token is stored.
            return prefs(context).getString(TOKEN, "");
        }

        public static boolean isLoggedIn(Context context) {
            // A missing or empty token counts as logged out.
            return !TextUtils.isEmpty(getAuthToken(context));
        }

        public static boolean isPushTokenSent(Context context) {
            return prefs(context).getBoolean("push_token_sent", false);
        }

        public static void setPushTokenSent(Context context, boolean sent) {
            prefs(context).edit().putBoolean("push_token_sent", sent).apply();
        }

        public static String getPushToken(Context context) {
            return prefs(context).getString("push_token", "");
        }

        public static void setLastVisitTime(Context context, long time) {
            prefs(context).edit().putLong("last_visit_time", time).apply();
        }

        public static long getLastVisitTime(Context context) {
            return prefs(context).getLong("last_visit_time", 0);
        }

        public static String getUserName(Context context) {
            return prefs(context).getString("user_name", "");
        }

        public static void setUserName(Context context, String name) {
            prefs(context).edit().putString("user_name", name).apply();
        }

        public static String getUserEmail(Context context) {
            return prefs(context).getString("user_email", "");
        }

        public static void setUserEmail(Context context, String email) {
            prefs(context).edit().putString("user_email", email).apply();
        }

        public static String getUserId(Context context) {
            return prefs(context).getString("user_id", "");
        }

        public static void setUserId(Context context, String id) {
            prefs(context).edit().putString("user_id", id).apply();
        }

        public static void setUserCreatedAt(Context context, long createdAt) {
            prefs(context).edit().putLong("user_created_at", createdAt).apply();
        }

        public static long getUserCreatedAt(Context context) {
            return prefs(context).getLong("user_created_at", 0);
        }

        public static void setUserDaysLife(Context context, int days) {
            prefs(context).edit().putInt("user_days_life", days).apply();
        }

        public static int getUserDaysLife(Context context) {
            return prefs(context).getInt("user_days_life", 0);
        }
    }

    public static final class Account {
        private Account() {
        }

        /** Loads the account's stored values. */
        public static void init(Context context) {
            // Only obtains the preferences file; no value is read here.
            prefs(context);
        }

        /** Hands the stored session token to the web clients. */
        public static void restore(Context context) {
            // When nothing is stored, this hands an empty string to the clients, not null.
            handTokenToClients(Injector.getAuthToken(context));
        }

        /** Brings the account's age in days up to date. */
        public static void update(Context context) {
            long createdAt = Injector.getUserCreatedAt(context);
            // 0 is the default for a missing value, so an account with no stored creation time
            // keeps its day count.
            if (createdAt > 0) {
                // Whole days, rounded down: an account created 3.5 days ago (302,400,000 ms) gets
                // 3.
                Injector.setUserDaysLife(context, (int) ((System.currentTimeMillis() - createdAt) / 86_400_000L));
            }
        }

        /** Logs out: removes the token and the user's values. */
        public static void clear(Context context) {
            // One editor for all removals, so they are applied together in a single apply.
            SharedPreferences.Editor editor = prefs(context).edit();
            for (String key : USER_KEYS) {
                editor.remove(key);
            }
            editor.apply();
            handTokenToClients(null);
        }
    }

    public static final class Session {
        private Session() {
        }

        public static void setLastStopTime(Context context, long time) {
            prefs(context).edit().putLong("last_stop_time", time).apply();
        }
    }
}
