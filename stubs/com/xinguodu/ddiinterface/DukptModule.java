/*
 * Stand-in for the secure processor's TDES DUKPT key store (ANSI X9.24-1), behind the Ddi and
 * GeneralDdi DUKPT calls. Keys are kept by group and index: the initial key (given, or derived
 * from a BDK and the KSN) and the KSN, whose 21-bit counter only the increase call advances. Each
 * operation derives the current key from the initial key and the counter, then the variant for
 * its use: PIN, MAC or data, request or response.
 */
package com.xinguodu.ddiinterface;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DukptModule {

    private static final byte[] KEY_MASK = PinKeypad.hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = PinKeypad.hex("00000000000000FF00000000000000FF");
    private static final byte[] MAC_REQUEST = PinKeypad.hex("000000000000FF00000000000000FF00");
    private static final byte[] MAC_RESPONSE = PinKeypad.hex("00000000FF00000000000000FF000000");
    private static final byte[] DATA_REQUEST = PinKeypad.hex("0000000000FF00000000000000FF0000");
    private static final byte[] DATA_RESPONSE = PinKeypad.hex("000000FF00000000000000FF00000000");
    private static final int COUNTER_MASK = 0x1FFFFF;

    /** Initial key and KSN (10 bytes) of each group and index. */
    private static final Map<Integer, byte[][]> slots = new HashMap<>();

    /** run: deletes every DUKPT key. */
    public static synchronized void reset() {
        slots.clear();
    }

    private static int slot(int group, int index) {
        return (group & 0xFF) << 8 | (index & 0xFF);
    }

    /** Stores an IPEK (type 1) or the IPEK derived from a BDK (type 2) with the KSN. */
    static synchronized int inject(int group, int index, int type, byte[] key, int keyLen, byte[] ksn, int ksnLen) {
        if (keyLen != 16 || ksnLen != 10) {
            return -2;
        }
        byte[] k = Arrays.copyOf(key, 16);
        byte[] s = Arrays.copyOf(ksn, 10);
        try {
            slots.put(slot(group, index), new byte[][]{type == 2 ? ipek(k, s) : k, s});
            return 0;
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    static synchronized int delete(boolean all, int group, int index) {
        if (all) {
            slots.clear();
            return 0;
        }
        return slots.remove(slot(group, index)) != null ? 0 : -1;
    }

    static synchronized byte[] ksn(int group, int index) {
        byte[][] s = slots.get(slot(group, index));
        return s == null ? null : s[1].clone();
    }

    /** Advances the counter n times, skipping values with more than 10 one bits (X9.24). */
    static synchronized int increase(int group, int index, int n) {
        byte[][] s = slots.get(slot(group, index));
        if (s == null) {
            return -1;
        }
        int counter = counter(s[1]);
        for (int i = 0; i < n; i++) {
            do {
                counter++;
            } while (Integer.bitCount(counter) > 10);
        }
        if (counter > COUNTER_MASK) {
            return -1;
        }
        int high = s[1][7] & 0xE0;
        s[1][7] = (byte) (high | counter >> 16);
        s[1][8] = (byte) (counter >> 8);
        s[1][9] = (byte) counter;
        return 0;
    }

    private static int counter(byte[] ksn) {
        return ((ksn[7] & 0xFF) << 16 | (ksn[8] & 0xFF) << 8 | ksn[9] & 0xFF) & COUNTER_MASK;
    }

    /** IPEK = TDES(BDK, KSN with the counter cleared) and TDES(BDK ^ mask, same). */
    static byte[] ipek(byte[] bdk, byte[] ksn) throws GeneralSecurityException {
        byte[] reg = Arrays.copyOf(ksn, 8);
        reg[7] &= (byte) 0xE0;
        byte[] left = SecureModule.cipher(SecureModule.DES, bdk, true, 0, null, reg);
        byte[] right = SecureModule.cipher(SecureModule.DES, PinKeypad.xor(bdk, KEY_MASK), true, 0, null, reg);
        return concat(left, right);
    }

    /** The current key: one non-reversible step per counter bit, from the highest. */
    static synchronized byte[] currentKey(int group, int index) throws GeneralSecurityException {
        byte[][] s = slots.get(slot(group, index));
        if (s == null) {
            return null;
        }
        byte[] key = s[0];
        byte[] reg = Arrays.copyOfRange(s[1], 2, 10);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        int counter = counter(s[1]);
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversible(key, reg);
            }
        }
        return key;
    }

    private static byte[] nonReversible(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] right = half(key, reg);
        byte[] left = half(PinKeypad.xor(key, KEY_MASK), reg);
        return concat(left, right);
    }

    /** DES(key left, reg ^ key right) ^ key right. */
    private static byte[] half(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] r = Arrays.copyOfRange(key, 8, 16);
        byte[] c = SecureModule.cipher(SecureModule.DES, Arrays.copyOf(key, 8), true, 0, null, PinKeypad.xor(reg, r));
        return PinKeypad.xor(c, r);
    }

    static byte[] pinKey(int group, int index) throws GeneralSecurityException {
        byte[] key = currentKey(group, index);
        return key == null ? null : PinKeypad.xor(key, PIN_VARIANT);
    }

    static byte[] macKey(int group, int index, boolean response) throws GeneralSecurityException {
        byte[] key = currentKey(group, index);
        return key == null ? null : PinKeypad.xor(key, response ? MAC_RESPONSE : MAC_REQUEST);
    }

    /** The data key: the variant key encrypting its own halves. */
    static byte[] dataKey(int group, int index, boolean response) throws GeneralSecurityException {
        byte[] key = currentKey(group, index);
        if (key == null) {
            return null;
        }
        byte[] v = PinKeypad.xor(key, response ? DATA_RESPONSE : DATA_REQUEST);
        return SecureModule.cipher(SecureModule.DES, v, true, 0, null, v);
    }

    /** Data under the data key, ECB (mode 0) or CBC from iv. 0, -1 for no key, -2 for a bad length. */
    static int data(int group, int index, boolean response, boolean encrypt, int mode, byte[] iv, byte[] in, int len,
                    byte[] out, int[] outLen) {
        try {
            byte[] key = dataKey(group, index, response);
            if (key == null) {
                return -1;
            }
            byte[] r = SecureModule.cipher(SecureModule.DES, key, encrypt, mode, iv, Arrays.copyOf(in, len));
            System.arraycopy(r, 0, out, 0, r.length);
            if (outLen != null && outLen.length > 0) {
                outLen[0] = r.length;
            }
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return -2;
        }
    }

    /** MAC under the MAC key: 4 CBC, 5 X9.19, else the key's encryption of the XOR of the blocks. */
    static int mac(int group, int index, int alg, boolean response, byte[] data, int len, byte[] out) {
        try {
            byte[] key = macKey(group, index, response);
            if (key == null) {
                return -1;
            }
            byte[] d = Arrays.copyOf(data, len);
            byte[] mac;
            if (alg == 4) {
                mac = SecureModule.cbcMac(key, d);
            } else if (alg == 5) {
                mac = SecureModule.x919(key, d);
            } else {
                byte[] x = new byte[8];
                byte[] p = SecureModule.padded(d, 8);
                for (int i = 0; i < p.length; i += 8) {
                    x = PinKeypad.xor(x, Arrays.copyOfRange(p, i, i + 8));
                }
                mac = SecureModule.cipher(SecureModule.DES, key, true, 0, null, x);
            }
            System.arraycopy(mac, 0, out, 0, 8);
            return 0;
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    /** PIN block of the PIN entered under the PIN key; pan digits or a ready PAN field. */
    static int pinBlock(int group, int index, int format, String pan, byte[] panField, int[] outLen, byte[] out) {
        try {
            return PinKeypad.pinBlock(format, SecureModule.DES, pinKey(group, index), 0, null, pan, panField, outLen, out);
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
