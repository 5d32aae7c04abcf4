package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * A lamp's Bluetooth link came up, went down, or failed (isException, with its throwable).
 */
public class BluetoothBulbConnectionRxEvent {
    public final Bulb bulb;
    public final boolean isConnected;
    public final boolean isException;
    public final Throwable throwable;

    public BluetoothBulbConnectionRxEvent(Bulb bulb, boolean isConnected, Throwable throwable) {
        this.bulb = bulb;
        this.isConnected = isConnected;
        this.isException = throwable != null;
        this.throwable = throwable;
    }
}
