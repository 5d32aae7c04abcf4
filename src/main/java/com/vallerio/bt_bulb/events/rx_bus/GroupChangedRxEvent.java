package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Group;

/**
 * Sent when a group was saved.
 */
public class GroupChangedRxEvent {
    public final Group group;

    public GroupChangedRxEvent(Group group) {
        this.group = group;
    }
}
