package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Asks to show or close the configuring dialog.
 */
public class ConfiguringDialogRxEvent {
    public final boolean show;

    public ConfiguringDialogRxEvent(boolean show) {
        this.show = show;
    }
}
