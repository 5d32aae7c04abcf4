package com.vallerio.bt_bulb.device.ble;

import java.util.UUID;

/**
 * The lamp's Bluetooth service: frames are written to WRITE_UUID and answers arrive as
 * notifications of NOTIFY_UUID.
 */
public final class BleConstants {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    private BleConstants() {
    }
}
