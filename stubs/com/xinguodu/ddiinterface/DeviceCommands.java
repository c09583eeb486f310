/*
 * Stand-in for the PIN pad device commands of the secure processor (Ddi.ddi_pinpad_deal_cmd):
 * requests and replies are records of a tag (1 byte), a length (2 bytes, high first) and a value.
 * It does the key work each command names, on the SecureModule and DukptModule key stores:
 * TR-31 key blocks (versions A and C: TDES key variant binding) unwrapped under a KBPK or a
 * master key, transport keys returned under an RSA public key, secure key entry of components
 * typed on the PinKeypad under the managers' passwords, EPS PIN blocks, HMAC-SHA256, AES work
 * keys and DUKPT keys injected in cipher text. The NETS session key derivation is not in the
 * code that calls it; here it is: the XOR of CSN|CAN and TRN|CRN, ciphered under the BSEED key
 * and then under the GKM key.
 */
package com.xinguodu.ddiinterface;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceCommands {

    /** run: the managers' passwords of secure key entry (8 digits each). */
    public static String[] managerPasswords = {"11111111", "22222222"};

    private static final byte[] KBEK_VARIANT = PinKeypad.hex("45454545454545454545454545454545");
    private static final byte[] KBMK_VARIANT = PinKeypad.hex("4D4D4D4D4D4D4D4D4D4D4D4D4D4D4D4D");
    /** TR-31 key usages by the device's usage code: TMK, IPEK, CVK, TDK, KBPK, MAC keys, TPK. */
    private static final String[] TR31_USAGES = {"K0", "B1", "C0", "D0", "K1", "M0", "M1", "M2", "M3", "M4", "M5",
            "M8", "M6", "M7", "P0"};
    private static final SecureRandom random = new SecureRandom();

    private static byte[] usTransportKey;
    private static int keyEntryManagers;
    private static final Set<Integer> managersIn = new HashSet<>();
    private static int entryIndex = -1;
    private static int entryType;
    private static int entryComponents;
    private static byte[][] components;
    private static byte[] enteredKey;

    /** run: forgets the US transport key and any secure key entry. */
    public static synchronized void reset() {
        usTransportKey = null;
        keyEntryManagers = 0;
        managersIn.clear();
        entryIndex = -1;
        components = null;
        enteredKey = null;
    }

    static synchronized int deal(int cmd, int sub, byte[] in, int len, int[] outLen, byte[] out) {
        Map<Integer, byte[]> req = SecureModule.tlv(in, len);
        byte[] reply = new byte[1024];
        int[] n = new int[1];
        int ret;
        try {
            ret = handle(cmd, sub, req, reply, n);
        } catch (GeneralSecurityException | RuntimeException e) {
            ret = -2;
        }
        if (ret != 0) {
            n[0] = 0;
        }
        if (out != null && outLen != null && outLen.length > 0) {
            int copy = Math.min(n[0], out.length);
            System.arraycopy(reply, 0, out, 0, copy);
            outLen[0] = copy;
        }
        return ret;
    }

    private static int handle(int cmd, int sub, Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        switch (cmd << 8 | sub) {
            case 11 << 8 | 1:
                return epsPinBlock(req, reply, n);
            case 15 << 8 | 1:
                return dukptCipherKey(req);
            case 21 << 8 | 1:
                return hmac(req, reply, n);
            case 21 << 8 | 2:
                return aesWorkKey(req, reply, n);
            case 30 << 8 | 1:
                return usTransportKey(req, reply, n);
            case 30 << 8 | 2:
                return usDukptKey(req);
            case 31 << 8 | 1:
                SecureModule.putKey(SecureModule.AREA_KBPK, one(req, 3), req.get(4), one(req, 1) == 3 ? SecureModule.AES : SecureModule.DES);
                return 0;
            case 31 << 8 | 3:
                return tr31Usage(req, reply, n);
            case 31 << 8 | 2:
                return tr31Inject(SecureModule.AREA_KBPK, one(req, 0x10), one(req, 0x11), one(req, 0x12), req.get(0x13),
                        req.get(0x15), 0x14, reply, n);
            case 0x15 << 8 | 3:
                return tr31Inject(SecureModule.AREA_MASTER, one(req, 0x12), one(req, 0x13), one(req, 0x14), req.get(0x15),
                        null, 0x16, reply, n);
            case 0x13 << 8 | 1:
                return tr31Inject(SecureModule.AREA_KBPK, one(req, 1), one(req, 2), one(req, 3), req.get(4), null, 9, reply, n);
            case 0x22 << 8 | 1:
                return transportKey(req, reply, n);
            case 0x22 << 8 | 2:
                return transportedDukptKey(req, reply, n);
            case 0x24 << 8 | 1:
                return netsSessionKey(req);
            default:
                return cmd == 0x20 ? keyEntry(sub, req, reply, n) : -1;
        }
    }

    private static int one(Map<Integer, byte[]> req, int tag) {
        byte[] v = req.get(tag);
        return v[v.length - 1] & 0xFF;
    }

    private static void put(byte[] reply, int[] n, int tag, byte[] value) {
        n[0] = SecureModule.reply(reply, n[0], tag, value);
    }

    /** EPS: format 0 PIN block; 2 the PIN key slot, 3 CBC flag, 4 IV, 5 the 6 PAN (or ISN) bytes. */
    private static int epsPinBlock(Map<Integer, byte[]> req, byte[] reply, int[] n) {
        byte[] field = new byte[8];
        System.arraycopy(req.get(5), 0, field, 2, 6);
        byte[] block = new byte[16];
        int ret = PinKeypad.pinBlock(0, SecureModule.DES, SecureModule.key(SecureModule.AREA_WORK, one(req, 2)), one(req, 3),
                req.get(4), null, field, null, block);
        if (ret == 0) {
            put(reply, n, 1, Arrays.copyOf(block, 8));
        }
        return ret;
    }

    /** HMAC-SHA256 under master key 1 of the data in 3. */
    private static int hmac(Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        byte[] key = SecureModule.key(SecureModule.AREA_MASTER, one(req, 1));
        if (key == null) {
            return -1;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        put(reply, n, 1, mac.doFinal(req.get(3)));
        return 0;
    }

    /** Work key under a master key: 1 master, 5 mode, 6 work slot, 8 key, 9 IV; stored as AES. */
    private static int aesWorkKey(Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        int wk = one(req, 6);
        byte[] key = req.get(8);
        int ret = SecureModule.unwrap(-1, SecureModule.AREA_MASTER, one(req, 1), one(req, 5), req.get(9), key, key.length,
                SecureModule.AREA_WORK, wk, SecureModule.AES);
        if (ret == 0) {
            put(reply, n, 10, SecureModule.kcv(SecureModule.AREA_WORK, wk));
        }
        return ret;
    }

    /**
     * DUKPT key in cipher text: 1 flags (0x80 decrypt, 0x40 CBC; byte 2 set: the key index is a
     * work slot; byte 3 the algorithm), 2 the key index, 3 IV, 4 type (0 BDK), group, index,
     * key length, key, KSN length, KSN.
     */
    private static int dukptCipherKey(Map<Integer, byte[]> req) throws GeneralSecurityException {
        byte[] flags = req.get(1);
        byte[] idx = req.get(2);
        int index = (idx[0] & 0xFF) << 24 | (idx[1] & 0xFF) << 16 | (idx[2] & 0xFF) << 8 | idx[3] & 0xFF;
        int area = flags[2] == 1 ? SecureModule.AREA_WORK : SecureModule.AREA_MASTER;
        byte[] k = req.get(4);
        int keyLen = k[3] & 0xFF;
        byte[] key = SecureModule.key(area, index);
        if (key == null) {
            return -1;
        }
        boolean decrypt = (flags[0] & 0x80) != 0;
        byte[] plain = SecureModule.cipher(SecureModule.family(flags[3]), key, !decrypt, (flags[0] & 0x40) != 0 ? 1 : 0,
                req.get(3), Arrays.copyOfRange(k, 4, 4 + keyLen));
        byte[] ksn = Arrays.copyOfRange(k, 5 + keyLen, 5 + keyLen + (k[4 + keyLen] & 0xFF));
        return DukptModule.inject(k[1], k[2], k[0] == 0 ? 2 : 1, plain, plain.length, ksn, ksn.length);
    }

    /** US key loading: a new TDES transport key, returned under the RSA public key in 1, and its check value. */
    private static int usTransportKey(Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        byte[] tk = new byte[16];
        random.nextBytes(tk);
        byte[] cipher = rsaEncrypt(req.get(1), tk);
        usTransportKey = tk;
        put(reply, n, 2, cipher);
        put(reply, n, 3, Arrays.copyOf(SecureModule.kcv(SecureModule.DES, tk), 3));
        return 0;
    }

    /** US key loading: 16 group, 17 index, 19 IPEK (1) or BDK (2), 20 the key under the transport key, 21 KSN. */
    private static int usDukptKey(Map<Integer, byte[]> req) throws GeneralSecurityException {
        if (usTransportKey == null) {
            return -1;
        }
        byte[] key = SecureModule.cipher(SecureModule.DES, usTransportKey, false, 0, null, req.get(20));
        byte[] ksn = req.get(21);
        return DukptModule.inject(one(req, 16), one(req, 17), one(req, 19), key, key.length, ksn, ksn.length);
    }

    /** A new transport key at index 2 (type 3: 0 TDES, 1 AES), returned under the RSA public key in 1. */
    private static int transportKey(Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        byte[] tk = new byte[16];
        random.nextBytes(tk);
        int alg = one(req, 3) == 1 ? SecureModule.AES : SecureModule.DES;
        SecureModule.putKey(SecureModule.AREA_TRANSPORT, one(req, 2), tk, alg);
        put(reply, n, 4, rsaEncrypt(req.get(1), tk));
        put(reply, n, 5, SecureModule.kcv(SecureModule.AREA_TRANSPORT, one(req, 2)));
        return 0;
    }

    /**
     * A DUKPT key under transport key 8 (7: 0 TDES, 1 AES): 1 group, 2 index, 4 IPEK (1) or BDK
     * (2), 5 KSN, 6 the key; the key's check value comes back in 9.
     */
    private static int transportedDukptKey(Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        byte[] tk = SecureModule.key(SecureModule.AREA_TRANSPORT, one(req, 8));
        if (tk == null) {
            return -1;
        }
        byte[] key = SecureModule.cipher(one(req, 7) == 1 ? SecureModule.AES : SecureModule.DES, tk, false, 0, null, req.get(6));
        byte[] ksn = req.get(5);
        int ret = DukptModule.inject(one(req, 1), one(req, 2), one(req, 4), key, key.length, ksn, ksn.length);
        if (ret == 0) {
            put(reply, n, 9, Arrays.copyOf(SecureModule.kcv(SecureModule.DES, key), 3));
        }
        return ret;
    }

    private static byte[] rsaEncrypt(byte[] publicKey, byte[] data) throws GeneralSecurityException {
        PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, pk);
        return c.doFinal(data);
    }

    /** Key usage of the TR-31 block in 0x20, as the code in 0x21 (see TR31_USAGES; 0xFF unknown). */
    private static int tr31Usage(Map<Integer, byte[]> req, byte[] reply, int[] n) {
        String usage = new String(req.get(0x20), 5, 2, StandardCharsets.US_ASCII);
        put(reply, n, 0x21, new byte[]{(byte) Arrays.asList(TR31_USAGES).indexOf(usage)});
        return 0;
    }

    /**
     * Unwraps a TR-31 block under the key at wrapArea/wrapIndex and stores it by its usage: a
     * TMK or KBPK as that key at slot, an IPEK or BDK as DUKPT key group/slot (KSN from ksn or the
     * block's KS optional block), any other key as work key slot. The check value comes back
     * under kcvTag.
     */
    private static int tr31Inject(int wrapArea, int wrapIndex, int group, int slot, byte[] block, byte[] ksn, int kcvTag,
                                  byte[] reply, int[] n) throws GeneralSecurityException {
        byte[] kbpk = SecureModule.key(wrapArea, wrapIndex);
        Tr31 key = kbpk == null ? null : Tr31.unwrap(block, kbpk);
        if (key == null) {
            return -1;
        }
        byte[] kcv = SecureModule.kcv(key.algorithm, key.key);
        if (key.usage.startsWith("B")) {
            byte[] s = ksn != null ? ksn : key.ksn;
            int ret = s == null ? -1 : DukptModule.inject(group, slot, key.usage.equals("B0") ? 2 : 1, key.key, key.key.length,
                    s, Math.min(s.length, 10));
            if (ret != 0) {
                return ret;
            }
        } else {
            int area = key.usage.equals("K0") ? SecureModule.AREA_MASTER
                    : key.usage.equals("K1") ? SecureModule.AREA_KBPK : SecureModule.AREA_WORK;
            SecureModule.putKey(area, slot, key.key, key.algorithm);
        }
        put(reply, n, kcvTag, kcv);
        return 0;
    }

    /** NETS: 1 GKM, 2 BSEED, 3 CSN, 4 CAN, 5 TRN|CRN, 6 IV, 7 mode, 8 1 encrypt 0 decrypt, 9 work slot. */
    private static int netsSessionKey(Map<Integer, byte[]> req) throws GeneralSecurityException {
        byte[] gkm = SecureModule.key(SecureModule.AREA_MASTER, one(req, 1));
        byte[] bseed = SecureModule.key(SecureModule.AREA_MASTER, one(req, 2));
        if (gkm == null || bseed == null) {
            return -1;
        }
        byte[] data = new byte[16];
        System.arraycopy(req.get(3), 0, data, 0, 8);
        System.arraycopy(req.get(4), 0, data, 8, 8);
        data = PinKeypad.xor(data, req.get(5));
        boolean encrypt = one(req, 8) == 1;
        byte[] seed = SecureModule.cipher(SecureModule.DES, bseed, encrypt, one(req, 7), req.get(6), data);
        byte[] key = SecureModule.cipher(SecureModule.DES, gkm, encrypt, one(req, 7), req.get(6), seed);
        SecureModule.putKey(SecureModule.AREA_WORK, one(req, 9), key, SecureModule.DES);
        return 0;
    }

    /**
     * Secure key entry. 1 mode (1: 0 dual control, 1 single); 2 a manager's password (1: 0 A,
     * 1 B) typed on the key pad; 3 start (2 index, 3 type: 0 TMK, 1 KBPK; 4 components), once the
     * managers are in; 4 a component typed in hex (1: 1 A, 2 B, 3 the last one, which forms the
     * key as the XOR of all; 0 stores the key); 5 end; 6 a TR-31 block (2) under KBPK 1, stored
     * in its work slot. Components and keys come back as their check values.
     */
    private static int keyEntry(int sub, Map<Integer, byte[]> req, byte[] reply, int[] n) throws GeneralSecurityException {
        switch (sub) {
            case 1:
                keyEntryManagers = one(req, 1) == 0 ? 2 : 1;
                managersIn.clear();
                return 0;
            case 2:
                if (keyEntryManagers == 0 || !managerPasswords[one(req, 1)].equals(PinKeypad.typed())) {
                    return -1;
                }
                managersIn.add(one(req, 1));
                return 0;
            case 3:
                if (keyEntryManagers == 0 || managersIn.size() < keyEntryManagers) {
                    return -1;
                }
                entryIndex = one(req, 2);
                entryType = one(req, 3);
                entryComponents = one(req, 4);
                components = new byte[entryComponents][];
                enteredKey = null;
                return 0;
            case 4:
                return component(one(req, 1), reply, n);
            case 5:
                reset();
                return 0;
            case 6:
                int index = one(req, 1);
                byte[] block = req.get(2);
                Tr31 key = Tr31.unwrap(block, SecureModule.key(SecureModule.AREA_KBPK, index));
                int off = key == null ? -1 : key.usage.startsWith("M") ? 0 : key.usage.equals("P0") ? 1
                        : key.usage.equals("D0") ? 2 : 3;
                if (off < 0) {
                    return -1;
                }
                SecureModule.putKey(SecureModule.AREA_WORK, index * 4 + off, key.key, key.algorithm);
                put(reply, n, 1, SecureModule.kcv(SecureModule.AREA_WORK, index * 4 + off));
                return 0;
            default:
                return -1;
        }
    }

    private static int component(int step, byte[] reply, int[] n) throws GeneralSecurityException {
        if (components == null) {
            return -1;
        }
        if (step == 0) {
            if (enteredKey == null) {
                return -1;
            }
            int area = entryType == 1 ? SecureModule.AREA_KBPK : SecureModule.AREA_MASTER;
            SecureModule.putKey(area, entryIndex, enteredKey, SecureModule.DES);
            put(reply, n, 1, Arrays.copyOf(SecureModule.kcv(area, entryIndex), 3));
            return 0;
        }
        byte[] typed = PinKeypad.hex(PinKeypad.typed());
        int slot = step == 3 ? entryComponents - 1 : step - 1;
        if (typed.length == 0 || slot >= entryComponents) {
            return -1;
        }
        components[slot] = typed;
        byte[] check = typed;
        if (step == 3) {
            byte[] key = new byte[typed.length];
            for (byte[] c : components) {
                if (c == null || c.length != key.length) {
                    return -1;
                }
                key = PinKeypad.xor(key, c);
            }
            enteredKey = key;
            check = key;
        }
        put(reply, n, 1, Arrays.copyOf(SecureModule.kcv(SecureModule.DES, check), 3));
        return 0;
    }

    /** A TR-31 key block of version A or C (TDES key variant binding). */
    static class Tr31 {
        String usage;
        int algorithm;
        byte[] key;
        byte[] ksn;

        /** The key of block under kbpk; null when the block is not A or C or its MAC is wrong. */
        static Tr31 unwrap(byte[] block, byte[] kbpk) throws GeneralSecurityException {
            String s = new String(block, StandardCharsets.US_ASCII);
            if (kbpk == null || s.length() < 16 || s.charAt(0) != 'A' && s.charAt(0) != 'C') {
                return null;
            }
            int total = Integer.parseInt(s.substring(1, 5));
            Tr31 t = new Tr31();
            t.usage = s.substring(5, 7);
            t.algorithm = s.charAt(7) == 'A' ? SecureModule.AES : SecureModule.DES;
            int pos = 16;
            for (int i = Integer.parseInt(s.substring(12, 14)); i > 0; i--) {
                int len = Integer.parseInt(s.substring(pos + 2, pos + 4), 16);
                if (s.startsWith("KS", pos)) {
                    t.ksn = PinKeypad.hex(s.substring(pos + 4, pos + len));
                }
                pos += len;
            }
            byte[] header = s.substring(0, pos).getBytes(StandardCharsets.US_ASCII);
            byte[] enc = PinKeypad.hex(s.substring(pos, total - 8));
            byte[] macData = Arrays.copyOf(header, header.length + enc.length);
            System.arraycopy(enc, 0, macData, header.length, enc.length);
            byte[] mac = SecureModule.cbcMac(PinKeypad.xor(kbpk, KBMK_VARIANT), macData);
            if (!Arrays.equals(Arrays.copyOf(mac, 4), PinKeypad.hex(s.substring(total - 8, total)))) {
                return null;
            }
            byte[] clear = SecureModule.cipher(SecureModule.DES, PinKeypad.xor(kbpk, KBEK_VARIANT), false, 1,
                    Arrays.copyOf(header, 8), enc);
            int bits = (clear[0] & 0xFF) << 8 | clear[1] & 0xFF;
            t.key = Arrays.copyOfRange(clear, 2, 2 + bits / 8);
            return t;
        }
    }
}
