package com.vallerio.bt_bulb.utils;

import com.vallerio.bt_bulb.AppLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Default subscriber actions: results are ignored, errors are logged. Failed Wi-Fi hosts are
 * counted until a connection to them succeeds again.
 */
public final class ErrorActions {
    private static final String TAG = "ErrorActions";
    private static final Map<String, Integer> hostErrors = new ConcurrentHashMap<>();

    public static final Action1<Object> ON_NEXT = result -> {
    };
    public static final Action1<Throwable> ON_ERROR = throwable -> AppLog.error(TAG, throwable);
    public static final Action1<Throwable> DEFAULT = ON_ERROR;

    private ErrorActions() {
    }

    public static Subscription subscribe(Observable<?> observable) {
        return observable.subscribe(ON_NEXT, ON_ERROR);
    }

    public static void hostFailed(String host) {
        hostErrors.merge(host, 1, Integer::sum);
    }

    public static void reset(String host) {
        hostErrors.remove(host);
    }
}
