package com.vallerio.bt_bulb.events;

/**
 * Posted on EventBus when the lamps list should be cleared and scanned again.
 */
public class RefreshBulbsEvent {
}
