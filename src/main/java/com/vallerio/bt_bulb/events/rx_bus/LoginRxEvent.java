package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * Sent when the user signed in (true) or out (false).
 */
public class LoginRxEvent {
    public final boolean loggedIn;

    public LoginRxEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
