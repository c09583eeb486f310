/*
 * Stand-in for the secure processor's key pad and PIN entry, behind the Ddi PIN calls. The keys a
 * run presses are queued ('0'-'9', 'A'-'F' in key entry, '\r' enter, '\u0018' cancel, '\b'
 * clear, '?' and a key: a finger resting on that key of a blind pad); during PIN entry the
 * digits stay inside this module and each is reported as '*'. The PIN blocks follow ISO 9564
 * formats 0 to 4 and are encrypted under the PIN key the caller names. Layout calls take the key
 * rectangles and answer with the digit order of the keys (shuffled in random mode).
 */
package com.xinguodu.ddiinterface;

import android.view.KeyEvent;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PinKeypad {

    public static final char ENTER = '\r';
    public static final char CANCEL = '\u0018';
    public static final char CLEAR = '\b';

    private static final ConcurrentLinkedQueue<Character> keys = new ConcurrentLinkedQueue<>();
    private static final SecureRandom random = new SecureRandom();
    private static final StringBuilder digits = new StringBuilder();
    private static int maxLen;
    private static boolean entering;
    private static int clearMode;
    private static int randomMode;
    /** run: the pin mode and key rectangles of the last layout set, -1 when none is shown. */
    public static int layoutMode = -1;
    public static int[] layoutRects;

    /** run: queues key presses. */
    public static void press(String presses) {
        for (char c : presses.toCharArray()) {
            keys.add(c);
        }
    }

    /** run: drops queued presses and any PIN being entered. */
    public static synchronized void reset() {
        keys.clear();
        digits.setLength(0);
        entering = false;
        clearMode = 0;
        randomMode = 0;
        layoutMode = -1;
        layoutRects = null;
    }

    static synchronized int start(int min, int max) {
        digits.setLength(0);
        maxLen = max;
        entering = true;
        return 0;
    }

    static synchronized int cancel() {
        digits.setLength(0);
        entering = false;
        return 0;
    }

    static synchronized void setClearMode(int mode) {
        clearMode = mode;
    }

    static synchronized void setRandomMode(int mode) {
        randomMode = mode;
    }

    /** Next key of PIN entry into keyCode[0]: 0 with a key, -3 with none. */
    static synchronized int press(byte[] keyCode) {
        Character c = entering ? keys.poll() : null;
        if (c == null) {
            return -3;
        }
        if (c == '?') {
            keyCode[0] = (byte) keys.poll().charValue();
            return -100;
        }
        if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F') {
            if (digits.length() >= maxLen) {
                return -3;
            }
            digits.append(c);
            keyCode[0] = '*';
        } else if (c == CLEAR) {
            clear();
            keyCode[0] = -2;
        } else {
            keyCode[0] = (byte) c.charValue();
        }
        return 0;
    }

    /** The digits (hex digits in key entry) typed in this entry. */
    static synchronized String typed() {
        return digits.toString();
    }

    /** The clear key: all digits go, or the last one in backspace mode (1). */
    static synchronized void clear() {
        digits.setLength(clearMode == 1 ? Math.max(0, digits.length() - 1) : 0);
    }

    /** A digit from the on-screen pad. */
    static synchronized void digit(char c) {
        if (digits.length() < maxLen) {
            digits.append(c);
        }
    }

    /** Next touch of the on-screen pad: 4 digit, 5 clear, 1 cancel, 2 confirm; 0 with none. */
    public static int touch() {
        Character c = keys.poll();
        if (c == null) {
            return 0;
        }
        if (c >= '0' && c <= '9') {
            digit(c);
            return 4;
        }
        if (c == CLEAR) {
            clear();
            return 5;
        }
        return c == CANCEL ? 1 : 2;
    }

    /** Next key of the plain key pad as an Android key code into key[0]: 1 with a key, 0 with none. */
    static int readKey(int[] key) {
        Character c = keys.poll();
        if (c == null) {
            return 0;
        }
        if (c >= '0' && c <= '9') {
            key[0] = KeyEvent.KEYCODE_0 + c - '0';
        } else {
            key[0] = c == ENTER ? KeyEvent.KEYCODE_ENTER : c == CANCEL ? KeyEvent.KEYCODE_ESCAPE
                    : c == CLEAR ? KeyEvent.KEYCODE_DEL : c;
        }
        return 1;
    }

    /** Takes the pin mode and key rectangles of a layout (mode -1: the layout is gone). */
    static synchronized int layout(int mode, int[] rects) {
        layoutMode = mode;
        layoutRects = rects == null ? null : rects.clone();
        return 0;
    }

    /** The digits on keys 1 to 10: '1'-'9','0' in fixed modes, shuffled in random mode (0). */
    static synchronized int keyOrder(byte[] out) {
        List<Byte> order = new ArrayList<>();
        for (char c : "1234567890".toCharArray()) {
            order.add((byte) c);
        }
        if (randomMode == 0) {
            Collections.shuffle(order, random);
        }
        for (int i = 0; i < 10; i++) {
            out[i] = order.get(i);
        }
        return 0;
    }

    /**
     * The clear PIN field of an ISO 9564 format for a block of len bytes: format nibble, PIN
     * length, PIN digits, then fill (F for 0 and 2, random for 1, random A-F for 3; for format 4,
     * A up to 8 bytes and 8 random bytes).
     */
    static synchronized byte[] pinField(int format, int len) {
        StringBuilder s = new StringBuilder();
        s.append(format).append(Integer.toHexString(digits.length()).toUpperCase()).append(digits);
        int fillTo = format == 4 ? 16 : len * 2;
        while (s.length() < fillTo) {
            int r = random.nextInt(16);
            s.append(format == 1 ? Integer.toHexString(r) : format == 3 ? "ABCDEF".charAt(r % 6)
                    : format == 4 ? 'A' : 'F');
        }
        byte[] field = Arrays.copyOf(hex(s.toString()), len);
        if (format == 4) {
            byte[] r = new byte[8];
            random.nextBytes(r);
            System.arraycopy(r, 0, field, 8, 8);
        }
        return field;
    }

    /**
     * The PAN field of formats 0 and 3 for a block of len bytes: zeros, then the 12 rightmost
     * digits before the check digit in the last 6 bytes.
     */
    static byte[] panField(String pan, int len) {
        String d = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        d = "000000000000" + d;
        byte[] field = new byte[len];
        System.arraycopy(hex(d.substring(d.length() - 12)), 0, field, len - 6, 6);
        return field;
    }

    /** The PAN field of format 4: the length over 12, the PAN, zeros to 16 bytes. */
    static byte[] panField4(String pan) {
        String p = pan.length() < 12 ? "000000000000".substring(pan.length()) + pan : pan;
        StringBuilder s = new StringBuilder().append(p.length() - 12).append(p);
        while (s.length() < 32) {
            s.append('0');
        }
        return hex(s.toString());
    }

    /**
     * The encrypted PIN block of the PIN entered, in format, under key with alg: panField for
     * formats 0 and 3 (a given field) or the PAN digits (pan) to build it from. Null with no PIN.
     */
    static byte[] pinBlock(int format, int alg, byte[] key, int mode, byte[] iv, String pan, byte[] panField)
            throws GeneralSecurityException {
        int len = SecureModule.blockSize(alg);
        synchronized (PinKeypad.class) {
            if (digits.length() == 0 || format > 4 || format == 4 && alg != SecureModule.AES) {
                return null;
            }
        }
        byte[] block = pinField(format, len);
        if (format == 4) {
            byte[] first = SecureModule.cipher(alg, key, true, 0, null, block);
            return SecureModule.cipher(alg, key, true, 0, null, xor(first, panField4(pan == null ? "" : pan)));
        }
        if (format == 0 || format == 3) {
            block = xor(block, panField != null ? panField : panField(pan == null ? "" : pan, len));
        }
        return SecureModule.cipher(alg, key, true, mode, iv, block);
    }

    /** Writes a PIN block into out and its length into outLen; 0, or -1 with no key or PIN. */
    static int pinBlock(int format, int alg, byte[] key, int mode, byte[] iv, String pan, byte[] panField,
                        int[] outLen, byte[] out) {
        if (key == null) {
            return -1;
        }
        try {
            byte[] block = pinBlock(format, alg, key, mode, iv, pan, panField);
            if (block == null) {
                return -1;
            }
            System.arraycopy(block, 0, out, 0, block.length);
            if (outLen != null && outLen.length > 0) {
                outLen[0] = block.length;
            }
            return 0;
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String ascii(byte[] b, int len) {
        return b == null ? null : new String(b, 0, len);
    }
}
