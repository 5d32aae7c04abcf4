package com.vallerio.bt_bulb.events.rx_bus;

/**
 * Sent when the user signed in (true) or out (false).
 */
public class LoginRxEvent {
    public final boolean loggedIn;

    public LoginRxEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
