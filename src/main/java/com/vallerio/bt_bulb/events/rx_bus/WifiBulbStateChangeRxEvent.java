package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.BulbInfo;
import com.vallerio.bt_bulb.device.BulbConnection;

/**
 * A frame a lamp sent over Wi-Fi (data), or its state (bulbInfo), with the connection that owns
 * the link.
 */
public class WifiBulbStateChangeRxEvent {
    public final byte[] data;
    public final BulbInfo bulbInfo;
    public final Bulb bulb;
    public final BulbConnection controller;

    public WifiBulbStateChangeRxEvent(byte[] data, BulbInfo bulbInfo, Bulb bulb, BulbConnection controller) {
        this.data = data;
        this.bulbInfo = bulbInfo;
        this.bulb = bulb;
        this.controller = controller;
    }
}
