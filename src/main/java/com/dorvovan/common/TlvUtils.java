/*
 * BER-TLV building: a tag given as hex, its length (one byte below 0x80, else 0x81 or 0x82 and
 * the length bytes) and the value.
 */
package com.dorvovan.common;

public class TlvUtils {

    /** Appends tag, length and value to buffer. */
    public static void getTLVData(AutoIncreaseBuffer buffer, String tag, byte[] value) {
        buffer.write(ByteUtils.hexString2ByteArray(tag));
        int len = value.length;
        if (len > 0xFF) {
            buffer.write(new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len});
        } else if (len > 0x7F) {
            buffer.write(new byte[]{(byte) 0x81, (byte) len});
        } else {
            buffer.write((byte) len);
        }
        buffer.write(value);
    }
}
