package com.vallerio.bt_bulb.device.audio;

/**
 * A buffer of raw audio samples.
 */
public class AudioFrame {
    public final byte[] data;

    public AudioFrame(byte[] data) {
        this.data = data;
    }
}
