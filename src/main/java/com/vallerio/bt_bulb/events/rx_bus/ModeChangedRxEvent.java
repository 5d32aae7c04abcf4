package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Mode;

/**
 * Sent when a mode was saved in the mode editor.
 */
public class ModeChangedRxEvent {
    public final Mode mode;

    public ModeChangedRxEvent(Mode mode) {
        this.mode = mode;
    }
}
