/*
 * Static helpers for copying byte arrays and converting bytes to unsigned values and to and from
 * lowercase hex strings, with two characters per byte.
 */
package com.vallerio.bt_bulb.utils;

/**
 * Byte helpers. Frames travel to and from the servers as hex strings.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static void copy(byte[] src, byte[] dst, int dstOffset) {
        // dst must have room for all of src from dstOffset on; otherwise arraycopy throws.
        System.arraycopy(src, 0, dst, dstOffset, src.length);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking first makes negative bytes print as two digits: (byte) -1 becomes "ff" and
            // 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] toBytes(String hex) {
        if (hex == null) return new byte[0];
        // Integer division drops a trailing odd character: "abc" yields one byte, 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
