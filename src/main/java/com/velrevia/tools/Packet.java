package com.velrevia.tools;

/**
 * Byte helpers for the camera's messages: little-endian ints and zero-terminated strings.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public static byte[] intToByteArray_Little(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** The text before the first zero byte. */
    public static String getString(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0)
            n++;
        return new String(b, 0, n);
    }
}
