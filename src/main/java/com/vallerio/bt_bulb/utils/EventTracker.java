/*
 * Sends one analytics event to the metrics server. The event carries the device model and the
 * stored user's id, email, creation time, day count and last visit time. The request runs on the
 * IO scheduler, its result is ignored and any error is only logged, so the caller never waits or
 * fails.
 */
package com.vallerio.bt_bulb.utils;

import android.content.Context;
import android.os.Build;

import com.vallerio.bt_bulb.web.AnalyticsClient;

import rx.schedulers.Schedulers;

/**
 * Sends a screen or button event, with the signed-in user, to the metrics server.
 */
public final class EventTracker {
    private EventTracker() {
    }

    public static void track(Context context, String category, String action, String label, String screen) {
        // Values that were never stored are sent as defaults: empty strings, "0" for the two times
        // and 0 for the day count.
        ErrorActions.subscribe(AnalyticsClient.getApi()
                .sendMetric(category, Build.MODEL, action, label, AppPrefs.Injector.getUserId(context),
                        AppPrefs.Injector.getUserEmail(context),
                        String.valueOf(AppPrefs.Injector.getUserCreatedAt(context)), AppPrefs.Injector.getUserDaysLife(context),
                        String.valueOf(AppPrefs.Injector.getLastVisitTime(context)), screen)
                .subscribeOn(Schedulers.io()));
    }
}
