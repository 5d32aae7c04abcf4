package com.vallerio.bt_bulb.events;

/**
 * Posted on EventBus when an account was loaded or signed in.
 */
public class AccountEvent {
}
