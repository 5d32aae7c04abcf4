package com.vallerio.bt_bulb.database.data;

/**
 * A lamp function; nothing in the app reads a member of it.
 */
public class Function {
}
