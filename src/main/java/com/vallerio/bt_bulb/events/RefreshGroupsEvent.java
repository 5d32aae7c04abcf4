package com.vallerio.bt_bulb.events;

/**
 * Posted on EventBus when the groups should be read again.
 */
public class RefreshGroupsEvent {
}
