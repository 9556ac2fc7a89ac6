package com.selnenix.free.todisk.codec;

/**
 * Text form of a packet: two upper-case hex digits per byte (176 bytes give 352 chars).
 */
public class StringEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public String encode(byte[] data, int length) {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }
}
