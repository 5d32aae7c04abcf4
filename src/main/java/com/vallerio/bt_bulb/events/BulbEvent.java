package com.vallerio.bt_bulb.events;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Posted on EventBus when a lamp was switched on or off.
 */
public class BulbEvent {
    public final Bulb bulb;

    public BulbEvent(Bulb bulb) {
        this.bulb = bulb;
    }
}
