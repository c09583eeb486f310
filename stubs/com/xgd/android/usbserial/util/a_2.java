/*
 * Stand-in for the USB serial library's hex dump helper (obfuscated name a_2).
 */
package com.xgd.android.usbserial.util;

public class a_2 {

    /** A 16-bit value as four hex digits. */
    public static String b(short value) {
        return String.format("%04X", value & 0xffff);
    }
}
