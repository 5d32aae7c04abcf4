package com.vallerio.bt_bulb.events.rx_bus;

/**
 * Sent when the stored account details changed.
 */
public class AccountInfoChangedRxEvent {
}
