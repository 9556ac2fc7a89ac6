/*
 * Writes user, device and session fields into a 176-byte array at fixed offsets, then encodes the
 * whole array into a 360-byte buffer through StringEncoder. Setters copy chars without bounds
 * checks or terminators, so a value longer than its slot overwrites the next field.
 */
package com.selnenix.free.todisk.packet;

import com.selnenix.free.todisk.codec.StringEncoder;
import com.selnenix.free.todisk.util.ByteUtil;

// Fixed-size packet; each field is written at a fixed byte offset.
public class PacketBuffer {

    public byte[] data = null;

    public PacketBuffer() {
        // 176 is where the last field ends: the time occupies bytes 168 to 175.
        data = new byte[176];
        for (int i = 0; i < data.length; i++)
            ;
    }

    public void setType(char ch) {
        data[0] = (byte) ch;
    }

    public void setSessionId(long sessionId) {
        byte[] buf = new byte[8];
        // The byte order comes from ByteUtil.writeLong; the 8 bytes land at 160 to 167.
        ByteUtil.writeLong(buf, 0, sessionId);
        for (int i = 0; i < 8; i++)
            data[160 + i] = buf[i];
    }

    public void setCode(char[] code) {
        for (int i = 0; i < code.length; i++) {
            // Each char is cast to a byte, keeping only its low 8 bits. The code starts at byte 1,
            // so it has 9 bytes before the user ID at byte 10.
            data[i + 1] = (byte) code[i];
        }
    }

    public byte[] encodeBytes() {
        StringEncoder se = new StringEncoder();
        String enc = se.encode(data, data.length);
        // The encoded string must fit in 360 characters. Bytes past its length stay zero, and a
        // longer string would throw during the copy.
        byte[] buf = new byte[360];
        char[] chars = enc.toCharArray();
        for (int i = 0; i < enc.length(); i++) {
            buf[i] = (byte) chars[i];
        }

        return buf;
    }

    public void setFlag(char ch) {
        data[89] = (byte) ch;
    }

    public void setTime(long time) {
        byte[] buf = new byte[8];
        ByteUtil.writeLong(buf, 0, time);
        for (int i = 0; i < 8; i++)
            data[168 + i] = buf[i];
    }

    public void setUserId(char[] id) {
        // Slot is bytes 10 to 25, which gives 16 bytes before the password at 26.
        for (int i = 0; i < id.length; i++)
            data[10 + i] = (byte) id[i];
    }

    public void setPassword(char[] pw) {
        // Slot is bytes 26 to 49, which gives 24 bytes before the device ID at 50.
        for (int i = 0; i < pw.length; i++)
            data[26 + i] = (byte) pw[i];
    }

    public void setDeviceId(char[] deviceId) {
        // Slot is bytes 50 to 57, only 8 bytes; a 9-character ID would overwrite the first
        // nickname byte.
        for (int i = 0; i < deviceId.length; i++)
            data[50 + i] = (byte) deviceId[i];
    }

    public void setNickname(char[] nickname) {
        // Slot is bytes 58 to 88, which gives 31 bytes before the flag at 89.
        for (int i = 0; i < nickname.length; i++)
            data[58 + i] = (byte) nickname[i];
    }

    public void setCategory(char[] category) {
        // Slot is bytes 90 to 159, which gives 70 bytes before the session ID at 160.
        for (int i = 0; i < category.length; i++)
            data[90 + i] = (byte) category[i];
    }
}
