/*
 * Stand-in for the vendor's general DDI interface of the secure processor: the DUKPT calls that
 * take an algorithm type (0 TDES; the AES types are not served), the PIN block with the whole PAN,
 * and RSA key loading. DUKPT keys are DukptModule's, shared with the Ddi DUKPT calls.
 */
package com.xinguodu.ddiinterface;

public class GeneralDdi {

    private static final int DES = 0;
    /** Card-type flag of the PIN mode word: pan holds the PAN digits, not an 8-byte PAN field. */
    private static final int PAN_ALL = 0x80000000;

    public static int ddi_dukpt_open(int mode) {
        return 0;
    }

    public static int ddi_dukpt_close(int mode) {
        return 0;
    }

    public static int ddi_dukpt_inject_key(int mode, int algType, int group, int index, int algoId, int keyType, int keyLen,
                                           int ksnLen, byte[] key, byte[] ksn) {
        return algType != DES ? -1 : DukptModule.inject(group, index, algoId, key, keyLen & 0xFF, ksn, ksnLen & 0xFF);
    }

    public static int ddi_dukpt_get_ksn(int mode, int algType, int group, int index, int[] ksnLen, byte[] ksn) {
        return algType != DES ? -1 : Ddi.ddi_dukpt_getksn(group, index, ksnLen, ksn);
    }

    public static int ddi_dukpt_add_ksn(int mode, int algType, int group, int index, int n) {
        return algType != DES ? -1 : DukptModule.increase(group, index, n);
    }

    public static int ddi_dukpt_delete_key(int all, int group, int index) {
        return DukptModule.delete(all == 1, group, index);
    }

    public static int ddi_dukpt_calculate_mac(int mode, int algType, int group, int index, int macAlg, int response, int len,
                                              byte[] data, byte[] mac) {
        return algType != DES ? -1 : DukptModule.mac(group, index, macAlg, response == 1, data, len, mac);
    }

    public static int ddi_dukpt_calculate_data(int mode, int algType, int group, int index, int response, int calcMode,
                                               byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
        return algType != DES ? -1 : DukptModule.data(group, index, response == 1, true, calcMode, iv, in, len, out, outLen);
    }

    public static int ddi_dukpt_decrypt2(int mode, int algType, int group, int index, int response, int calcMode,
                                         byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
        return algType != DES ? -1 : DukptModule.data(group, index, response == 1, false, calcMode, iv, in, len, out, outLen);
    }

    /** TDES decryption; mode 0 ECB, 1 CBC. */
    public static int ddi_dukpt_decrypt(int group, int index, int mode, byte[] iv, int response, byte[] in, int len, byte[] out) {
        return DukptModule.data(group, index, response == 1, false, mode, iv, in, len, out, null);
    }

    /** PIN block: the ISO format in bits 8-10 of mode; pan the PAN digits (PAN_ALL) or a PAN field. */
    public static int ddi_dukpt_calculate_pinblock(int mode, int algType, int group, int index, int pinAlg, int panLen,
                                                   byte[] pan, int[] outLen, byte[] out) {
        if (algType != DES) {
            return -1;
        }
        boolean digits = (mode & PAN_ALL) != 0;
        return DukptModule.pinBlock(group, index, (mode >> 8) & 0x7, digits ? PinKeypad.ascii(pan, panLen) : null,
                digits || pan == null ? null : java.util.Arrays.copyOf(pan, panLen), outLen, out);
    }

    public static int ddi_pinpad_getpinblock(int handle, int mode, int keyType, int index, int panLen, byte[] pan, int[] len, byte[] out) {
        return Ddi.ddi_pinpad_getpinblock(handle, mode, keyType, index, panLen, pan, len, out);
    }

    public static int ddi_pinpad_create_loadrsadata(int handle, int mode, int x, int index, int len, byte[] data) {
        return RsaKeys.load(mode, index, len, data);
    }
}
