package com.vallerio.bt_bulb;

import android.app.Application;

import com.polidea.rxandroidble.RxBleClient;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.vallerio.bt_bulb.utils.AppPrefs;

/**
 * The application: builds the injection component, opens the database, keeps the one BLE client
 * and hands a stored session token to the web clients.
 */
public class ApplicationLoader extends Application {
    private static AppComponent appComponent;
    private static RxBleClient rxBleClient;

    @Override
    public void onCreate() {
        super.onCreate();
        appComponent = DaggerAppComponent.create();
        FlowManager.init(this);
        rxBleClient = RxBleClient.create(this);
        AppPrefs.Account.restore(this);
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static RxBleClient getRxBleClient() {
        return rxBleClient;
    }
}
