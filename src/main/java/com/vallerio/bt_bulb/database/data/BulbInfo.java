package com.vallerio.bt_bulb.database.data;

import java.io.Serializable;

/**
 * A lamp's state as it last reported it: on or off, and its colour (RGB).
 */
public class BulbInfo implements Serializable {
    public boolean isOn;
    public int color;
}
