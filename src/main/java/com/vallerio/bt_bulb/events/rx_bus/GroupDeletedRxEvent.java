package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Group;

/**
 * Sent when a group was deleted.
 */
public class GroupDeletedRxEvent {
    public final Group group;

    public GroupDeletedRxEvent(Group group) {
        this.group = group;
    }
}
