package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.BulbInfo;

/**
 * A lamp's state, as it reported it over Bluetooth.
 */
public class BluetoothBulbStateChangeRxEvent {
    public final Bulb bulb;
    public final BulbInfo bulbInfo;

    public BluetoothBulbStateChangeRxEvent(Bulb bulb, BulbInfo bulbInfo) {
        this.bulb = bulb;
        this.bulbInfo = bulbInfo;
    }
}
