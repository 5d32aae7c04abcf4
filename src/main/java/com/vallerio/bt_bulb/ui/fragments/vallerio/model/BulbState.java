package com.vallerio.bt_bulb.ui.fragments.vallerio.model;

/**
 * A lamp's state as a list shows it; nothing reads a member of it.
 */
public class BulbState {
}
