/*
 * DUKPT on the N5s, whose secure processor takes the DUKPT calls of the AES mode through the Ddi
 * interface. Indexes 0 to 9 are group 0, 10 and up group 1 at index - 10.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

class N5SDukptUtils {

    static byte[] dukptCurrentKsn(int keyIdx) {
        // The KSN is read into a 24-byte buffer and cut to the length the call reports in len[0];
        // a nonzero return gives null.
        byte[] ksn = new byte[24];
        int[] len = new int[1];
        Ddi.ddi_dukpt_open();
        int ret = Ddi.ddi_dukpt_getksn(keyIdx < 10 ? 0 : 1, keyIdx % 10, len, ksn);
        Ddi.ddi_dukpt_close();
        return ret == 0 ? Arrays.copyOf(ksn, len[0]) : null;
    }

    static byte[] dukptEncrypt(int keyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode,
                               byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyType) {
        // Copies dataLen bytes, then zero-pads to a multiple of 8. For example, dataLen 13 gives
        // (13 + 7) / 8 * 8 = 16, with bytes 13 to 15 set to zero; dataLen 16 stays 16.
        byte[] in = Arrays.copyOf(Arrays.copyOf(data, dataLen), (dataLen + 7) / 8 * 8);
        byte[] out = new byte[in.length];
        Ddi.ddi_dukpt_open();
        // ECB sends 0, and any other value, null included, sends 1. REQUEST sends 0, and RESPONSE,
        // BOTH or null send 1. Calling equals on the constant keeps a null argument from throwing.
        int ret = Ddi.ddi_dukpt_encrypt(keyIdx < 10 ? 0 : 1, keyIdx % 10, DesAlgorithmModeEnum.ECB.equals(desMode) ? 0 : 1, iv,
                DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1, in, in.length, out);
        Ddi.ddi_dukpt_close();
        return ret == 0 ? out : null;
    }

    static int dukptKeyInject(int group, int keyIdx, DukptKeyTypeEnum keyType, byte[] key, int keyLen, byte[] ksn,
                              DukptAESGenerateKeyTypeEnum generateKeyType) {
        Ddi.ddi_dukpt_open();
        // BDK sends 2 and anything else sends 1. The group is used as given, and ksn must not be
        // null because its length is read.
        int ret = Ddi.ddi_dukpt_inject(group, keyIdx, DukptKeyTypeEnum.BDK.equals(keyType) ? 2 : 1, Arrays.copyOf(key, keyLen),
                keyLen, ksn, ksn.length);
        Ddi.ddi_dukpt_close();
        return ret;
    }

    static void dukptKsnIncrease(int keyIdx) {
        Ddi.ddi_dukpt_open();
        // Adds 1 to the KSN counter; the call's result is neither checked nor returned.
        Ddi.ddi_dukpt_add_ksncnt(keyIdx < 10 ? 0 : 1, keyIdx % 10, 1);
        Ddi.ddi_dukpt_close();
    }
}
