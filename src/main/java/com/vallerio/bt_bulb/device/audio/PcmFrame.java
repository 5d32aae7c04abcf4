package com.vallerio.bt_bulb.device.audio;

/**
 * A buffer of spectrum data: (real, imaginary) byte pairs.
 */
public class PcmFrame {
    public final byte[] data;

    public PcmFrame(byte[] data) {
        this.data = data;
    }
}
