package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Sent when the stored account details changed.
 */
public class AccountInfoChangedRxEvent {
}
