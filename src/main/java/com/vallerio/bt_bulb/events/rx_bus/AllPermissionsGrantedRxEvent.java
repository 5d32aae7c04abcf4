package com.vallerio.bt_bulb.events.rx_bus;

/**
 * Sent once the permissions the lamps list needs are granted.
 */
public class AllPermissionsGrantedRxEvent {
}
