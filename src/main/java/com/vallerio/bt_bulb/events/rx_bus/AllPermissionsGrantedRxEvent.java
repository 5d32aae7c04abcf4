package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Sent once the permissions the lamps list needs are granted.
 */
public class AllPermissionsGrantedRxEvent {
}
