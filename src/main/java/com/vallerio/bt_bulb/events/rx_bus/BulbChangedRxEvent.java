package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Sent when a lamp was renamed or otherwise saved.
 */
public class BulbChangedRxEvent {
    public final Bulb bulb;

    public BulbChangedRxEvent(Bulb bulb) {
        this.bulb = bulb;
    }
}
