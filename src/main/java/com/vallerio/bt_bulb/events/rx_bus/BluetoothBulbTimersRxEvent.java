package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Timer;

import java.util.List;

/**
 * The timers a lamp reported over Bluetooth.
 */
public class BluetoothBulbTimersRxEvent {
    public final Bulb bulb;
    public final List<Timer> timers;

    public BluetoothBulbTimersRxEvent(Bulb bulb, List<Timer> timers) {
        this.bulb = bulb;
        this.timers = timers;
    }
}
