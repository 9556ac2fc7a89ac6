/*
 * Writes a long as eight little-endian bytes into buf starting at start.
 */
package com.selnenix.free.todisk.util;

public class ByteUtil {

    public static final void writeLong(byte[] buf, int start, long lng) {
        for (int i = 0; i < 8; i++) {
            buf[start + i] = (byte) ((lng >> (8 * i)) & 0xff);
        }
    }
}
