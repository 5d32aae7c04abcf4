package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Sent when a lamp was deleted.
 */
public class BulbDeletedRxEvent {
    public final Bulb bulb;

    public BulbDeletedRxEvent(Bulb bulb) {
        this.bulb = bulb;
    }
}
