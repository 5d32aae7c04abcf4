package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.device.wifi.WifiConnection;

/**
 * A lamp's Wi-Fi link came up or went down; throwable is set when it failed.
 */
public class WifiBulbConnectionRxEvent {
    public final Bulb bulb;
    public final WifiConnection controller;
    public final boolean isConnected;
    public final Throwable throwable;

    public WifiBulbConnectionRxEvent(Bulb bulb, WifiConnection controller, boolean isConnected, Throwable throwable) {
        this.bulb = bulb;
        this.controller = controller;
        this.isConnected = isConnected;
        this.throwable = throwable;
    }
}
