package com.vallerio.bt_bulb.events.rx_bus;

/**
 * Asks to show or close the configuring dialog.
 */
public class ConfiguringDialogRxEvent {
    public final boolean show;

    public ConfiguringDialogRxEvent(boolean show) {
        this.show = show;
    }
}
