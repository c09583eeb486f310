/*
 * Stand-in for the terminal's secure processor key store, behind the Ddi PIN pad calls. Keys are
 * kept by area (0 master keys, 1 work keys, 2 the factory-loaded AUKs, 3 TR-31 KBPKs, 4 transport
 * keys) and index, each with its algorithm (DES/TDES, SM4 or AES). Keys written in cipher text
 * are unwrapped under their master key or KEK; ciphers and MACs are computed with javax.crypto
 * (SM4 through BouncyCastle). The key store lives as long as the process; a run may empty it or
 * load an AUK.
 */
package com.xinguodu.ddiinterface;

import com.xinguodu.ddiinterface.struct.StrHkey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureModule {

    public static final int AREA_MASTER = 0;
    public static final int AREA_WORK = 1;
    public static final int AREA_AUK = 2;
    public static final int AREA_KBPK = 3;
    public static final int AREA_TRANSPORT = 4;

    /** Key algorithms, as the low byte of the device's algorithm codes: 0-2 DES, 3 SM4, 4-6 AES. */
    public static final int DES = 0;
    public static final int SM4 = 3;
    public static final int AES = 4;

    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<Integer, byte[]> keys = new HashMap<>();
    private static final Map<Integer, Integer> algs = new HashMap<>();
    private static byte[] lastPlain;

    /** run: empties the key store. */
    public static synchronized void reset() {
        keys.clear();
        algs.clear();
        lastPlain = null;
    }

    /** run: loads a key as the factory does (the AUKs have no other way in). */
    public static synchronized void putKey(int area, int index, byte[] key, int alg) {
        keys.put(slot(area, index), key.clone());
        algs.put(slot(area, index), family(alg));
    }

    static synchronized byte[] key(int area, int index) {
        return keys.get(slot(area, index));
    }

    static synchronized int alg(int area, int index) {
        Integer alg = algs.get(slot(area, index));
        return alg == null ? DES : alg;
    }

    static synchronized boolean delete(int area, int index) {
        algs.remove(slot(area, index));
        return keys.remove(slot(area, index)) != null;
    }

    private static int slot(int area, int index) {
        return area * 0x10000 + index;
    }

    /** DES for the codes 0-2, SM4 for 3, AES for 4-6. */
    static int family(int algCode) {
        return algCode == SM4 ? SM4 : algCode >= AES ? AES : DES;
    }

    static int blockSize(int alg) {
        return alg == DES ? 8 : 16;
    }

    /** The cipher of alg over data, in ECB (mode 0) or CBC (mode 1) from iv (zeros when null). */
    static byte[] cipher(int alg, byte[] key, boolean encrypt, int mode, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        String name = alg == SM4 ? "SM4" : alg == AES ? "AES" : key.length == 8 ? "DES" : "DESede";
        byte[] k = "DESede".equals(name) && key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (k != key) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        String transformation = name + (mode == 1 ? "/CBC" : "/ECB") + "/NoPadding";
        Cipher c = alg == SM4 ? Cipher.getInstance(transformation, BC) : Cipher.getInstance(transformation);
        int block = blockSize(alg);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, name),
                mode == 1 ? new IvParameterSpec(Arrays.copyOf(iv == null ? new byte[block] : iv, block)) : null);
        return c.doFinal(data);
    }

    /**
     * Encrypts or decrypts len bytes of in under the key at area/index with alg (the key's own
     * algorithm when alg is negative) into out. 0, -1 for no key, -2 for a length the cipher
     * refuses.
     */
    static int crypt(int alg, int area, int index, boolean encrypt, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        byte[] key = key(area, index);
        if (key == null) {
            return -1;
        }
        try {
            byte[] result = cipher(alg < 0 ? alg(area, index) : alg, key, encrypt, mode, iv, Arrays.copyOf(in, len));
            System.arraycopy(result, 0, out, 0, result.length);
            if (!encrypt) {
                lastPlain = result;
            }
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return -2;
        }
    }

    /**
     * Decrypts a key under the key at area/index with alg and stores it as master key target with
     * newAlg. 0, -1 for no decrypting key, -2 for a bad length.
     */
    static int unwrap(int alg, int area, int index, int mode, byte[] iv, byte[] in, int len, int targetArea, int target, int newAlg) {
        byte[] plain = new byte[len];
        int ret = crypt(alg, area, index, false, mode, iv, in, len, plain);
        if (ret == 0) {
            putKey(targetArea, target, plain, newAlg);
        }
        return ret;
    }

    /** Decrypt under a master key stores the key at master index target; under a work key it is data. */
    static int decrypt(int alg, int area, int index, int target, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        if (area == AREA_MASTER) {
            return unwrap(alg, area, index, mode, iv, in, len, AREA_MASTER, target, alg);
        }
        return crypt(alg, area, index, false, mode, iv, in, len, out);
    }

    /** Stores the plain text of the last decryption, as the device's key inject does. */
    static int injectLast(int area, int index) {
        if (lastPlain == null) {
            return -1;
        }
        putKey(area, index, lastPlain, DES);
        return 0;
    }

    /** Single DES under one half of a double-length key (half 0 first, 1 last), ECB. */
    static int halfKey(StrHkey h, boolean encrypt) {
        byte[] key = key(h.getArea(), h.getIndex());
        if (key == null) {
            return -1;
        }
        try {
            byte[] part = Arrays.copyOfRange(key, h.getHalf() == 0 || key.length == 8 ? 0 : 8, h.getHalf() == 0 || key.length == 8 ? 8 : 16);
            h.setOutdata(cipher(DES, part, encrypt, 0, null, Arrays.copyOf(h.getIndata(), h.getLen())));
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return -2;
        }
    }

    /**
     * Work-key MAC, ioctl command 9. The request: byte 0 the algorithm (4 CBC, 5 X9.19), the
     * work-key index at 5 and the data length at 9 (4 bytes each, low byte first), the data from 13.
     */
    static int ioctl(int cmd, byte[] in, int[] outLen, byte[] out) {
        if (cmd != 9) {
            return -1;
        }
        int index = (in[5] & 0xFF) | (in[6] & 0xFF) << 8 | (in[7] & 0xFF) << 16 | (in[8] & 0xFF) << 24;
        int len = (in[9] & 0xFF) | (in[10] & 0xFF) << 8 | (in[11] & 0xFF) << 16 | (in[12] & 0xFF) << 24;
        byte[] key = key(AREA_WORK, index);
        if (key == null) {
            return -1;
        }
        try {
            byte[] mac = in[0] == 5 ? x919(key, Arrays.copyOfRange(in, 13, 13 + len)) : cbcMac(key, Arrays.copyOfRange(in, 13, 13 + len));
            System.arraycopy(mac, 0, out, 0, 8);
            outLen[0] = 8;
            return 0;
        } catch (GeneralSecurityException e) {
            return -2;
        }
    }

    static byte[] padded(byte[] data, int block) {
        return Arrays.copyOf(data, (data.length + block - 1) / block * block);
    }

    /** Last block of the CBC encryption of the zero-padded data, zero IV. */
    static byte[] cbcMac(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] c = cipher(DES, key, true, 1, null, padded(data, 8));
        return Arrays.copyOfRange(c, c.length - 8, c.length);
    }

    /** ANSI X9.19: single-DES CBC MAC under the left half, then decrypt right, encrypt left. */
    static byte[] x919(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] left = Arrays.copyOf(key, 8);
        byte[] right = key.length == 8 ? left : Arrays.copyOfRange(key, 8, 16);
        byte[] mac = cbcMac(left, data);
        return cipher(DES, left, true, 0, null, cipher(DES, right, false, 0, null, mac));
    }

    /** The key check value of a stored key. */
    public static byte[] kcv(int area, int index) throws GeneralSecurityException {
        return kcv(alg(area, index), key(area, index));
    }

    /** The key check value: the key's encryption of a zero block. */
    static byte[] kcv(int alg, byte[] key) throws GeneralSecurityException {
        return cipher(alg, key, true, 0, null, new byte[blockSize(alg)]);
    }

    /**
     * Work key update: the cipher text is decrypted under the master key (in its own algorithm)
     * and stored at work slot wkIndex with alg; its check value goes to kcv.
     */
    static int updateWorkKey(int alg, int mkIndex, int wkIndex, int mode, byte[] iv, byte[] in, int len, byte[] kcv, int kcvLen) {
        int ret = unwrap(-1, AREA_MASTER, mkIndex, mode, iv, in, len, AREA_WORK, wkIndex, alg);
        if (ret == 0 && kcv != null) {
            try {
                byte[] check = kcv(AREA_WORK, wkIndex);
                System.arraycopy(check, 0, kcv, 0, Math.min(Math.min(kcvLen, kcv.length), check.length));
            } catch (GeneralSecurityException e) {
                return -2;
            }
        }
        return ret;
    }

    /**
     * Data under an AUK: cry 1 encrypts, 0 decrypts; keyType 0 takes the first half of a DES key,
     * 1 the last, 2 the whole key.
     */
    static int auk(int cry, int alg, int index, int keyType, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        byte[] key = key(AREA_AUK, index);
        if (key == null) {
            return -1;
        }
        if (alg == DES && keyType != 2 && key.length >= 16) {
            key = Arrays.copyOfRange(key, keyType == 0 ? 0 : 8, keyType == 0 ? 8 : 16);
        }
        try {
            byte[] result = cipher(family(alg), key, cry == 1, mode, iv, Arrays.copyOf(in, len));
            System.arraycopy(result, 0, out, 0, result.length);
            return 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            return -2;
        }
    }

    /** Records of a device command: tag (1 byte), length (2 bytes, high first), value. */
    static Map<Integer, byte[]> tlv(byte[] in, int len) {
        Map<Integer, byte[]> map = new HashMap<>();
        for (int i = 0; i + 3 <= len; ) {
            int l = (in[i + 1] & 0xFF) << 8 | (in[i + 2] & 0xFF);
            map.put(in[i] & 0xFF, Arrays.copyOfRange(in, i + 3, i + 3 + l));
            i += 3 + l;
        }
        return map;
    }

    /** Appends a record to a reply; returns the new reply length. */
    static int reply(byte[] out, int off, int tag, byte[] value) {
        out[off] = (byte) tag;
        out[off + 1] = (byte) (value.length >> 8);
        out[off + 2] = (byte) value.length;
        System.arraycopy(value, 0, out, off + 3, value.length);
        return off + 3 + value.length;
    }
}
