/*
 * Stand-in for the secure processor's SRED (P2PE) side, behind the Ddi SRED calls: the card data
 * it holds (keyed in on the PIN pad, or what the card reader read), handed out in clear only for
 * a card whose BIN is on the clear list or to an app on the whitelist (Ddi.sredWhitelist), and
 * otherwise only as a masked PAN and as cipher text under the P2PE key: a work key, or the DUKPT
 * data key (TDES). Cipher types: 0 PAN, 1-3 tracks, 4/5 expiry date clear/encrypted, 6/7 CVV
 * encrypted/clear.
 */
package com.xinguodu.ddiinterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SredModule {

    /** run: card BINs (number prefixes) whose numbers are handed out in clear. */
    public static final List<String> clearBins = new ArrayList<>();
    private static final String[] fields = new String[6];

    /** run: forgets the card and the clear BINs. */
    public static synchronized void reset() {
        clearBins.clear();
        Arrays.fill(fields, null);
    }

    /** run: the card the magnetic stripe reader read. */
    public static synchronized void setCard(String pan, String tk1, String tk2, String tk3, String expiry) {
        fields[0] = pan;
        fields[1] = tk1;
        fields[2] = tk2;
        fields[3] = tk3;
        fields[4] = expiry;
    }

    /**
     * Takes the field just typed in the card entry layout (pin mode 9 CVV, 10 expiry date, else
     * card number). -41: a clear BIN and -16: a whitelisted app get it in clear (length in
     * cardLen[0]); else -40, the data stays for the SRED calls.
     */
    static synchronized int inputCardRead(byte[] cardLen, byte[] out) {
        String typed = PinKeypad.typed();
        int field = PinKeypad.layoutMode == 9 ? 5 : PinKeypad.layoutMode == 10 ? 4 : 0;
        fields[field] = typed;
        boolean inBin = false;
        for (String bin : clearBins) {
            inBin |= field == 0 && typed.startsWith(bin);
        }
        if (!inBin && Ddi.sredWhitelist != 0) {
            return -40;
        }
        cardLen[0] = (byte) typed.length();
        System.arraycopy(typed.getBytes(StandardCharsets.US_ASCII), 0, out, 0, typed.length());
        return inBin ? -41 : -16;
    }

    /** The PAN with all but the first preLen and last sufLen digits as '*'. */
    static synchronized int panMask(int preLen, int sufLen, int[] outLen, byte[] out) {
        String pan = fields[0];
        if (pan == null || preLen + sufLen > pan.length()) {
            return -1;
        }
        StringBuilder s = new StringBuilder(pan.substring(0, preLen));
        while (s.length() < pan.length() - sufLen) {
            s.append('*');
        }
        byte[] mask = s.append(pan.substring(pan.length() - sufLen)).toString().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(mask, 0, out, 0, mask.length);
        outLen[0] = mask.length;
        return 0;
    }

    private static String field(int cipherType) {
        return cipherType <= 3 ? fields[cipherType] : cipherType <= 5 ? fields[4] : fields[5];
    }

    /** One field: in clear for types 4 and 7, else enciphered with its appended data and padding. */
    static synchronized int readCipher(int cipherType, int keyType, int group, int index, int alg, int dukptMode, int cipherMode,
                                       byte[] iv, byte[] left, int leftLen, byte[] right, int rightLen, int paddingMode,
                                       int paddingChar, int[] outLen, byte[] out) {
        String value = field(cipherType);
        if (value == null) {
            return -1;
        }
        byte[] data = value.getBytes(StandardCharsets.US_ASCII);
        if (cipherType == 4 || cipherType == 7) {
            return copy(data, outLen, out);
        }
        byte[] all = new byte[leftLen + data.length + rightLen];
        if (leftLen > 0) {
            System.arraycopy(left, 0, all, 0, leftLen);
        }
        System.arraycopy(data, 0, all, leftLen, data.length);
        if (rightLen > 0) {
            System.arraycopy(right, 0, all, leftLen + data.length, rightLen);
        }
        return encipher(all, keyType, group, index, alg, dukptMode, cipherMode, iv, paddingMode, paddingChar, outLen, out);
    }

    /** The fields the rules name (one cipher type a byte), one after another, enciphered. */
    static synchronized int readCustomized(int keyType, int group, int index, int alg, int dukptMode, int cipherMode, byte[] iv,
                                           byte[] rules, int rulesLen, int paddingMode, int paddingChar, int[] outLen, byte[] out) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rulesLen; i++) {
            String value = field(rules[i]);
            if (value == null) {
                return -1;
            }
            s.append(value);
        }
        return encipher(s.toString().getBytes(StandardCharsets.US_ASCII), keyType, group, index, alg, dukptMode, cipherMode, iv,
                paddingMode, paddingChar, outLen, out);
    }

    /** Pads (mode 1 with paddingChar; mode 0 needs whole blocks) and enciphers under the P2PE key. */
    private static int encipher(byte[] data, int keyType, int group, int index, int alg, int dukptMode, int cipherMode, byte[] iv,
                                int paddingMode, int paddingChar, int[] outLen, byte[] out) {
        int block = alg == 1 ? 16 : 8;
        int len = (data.length + block - 1) / block * block;
        if (len != data.length && paddingMode != 1) {
            return -1;
        }
        byte[] padded = Arrays.copyOf(data, len);
        Arrays.fill(padded, data.length, len, (byte) paddingChar);
        int ret = keyType == 1
                ? alg == 1 ? -1 : DukptModule.data(group, index, dukptMode == 1, true, cipherMode, iv, padded, len, out, null)
                : SecureModule.crypt(alg == 1 ? SecureModule.AES : SecureModule.DES, SecureModule.AREA_WORK, index, true,
                cipherMode, iv, padded, len, out);
        outLen[0] = ret == 0 ? len : 0;
        return ret;
    }

    private static int copy(byte[] data, int[] outLen, byte[] out) {
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }
}
