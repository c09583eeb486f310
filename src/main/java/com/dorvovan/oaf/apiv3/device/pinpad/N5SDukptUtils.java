/*
 * AES DUKPT on the N5s, whose secure processor takes DUKPT calls through the Ddi interface.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

class N5SDukptUtils {

    static byte[] dukptCurrentKsn(int keyIdx) {
        return null;
    }

    static byte[] dukptEncrypt(int keyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode,
                               byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyType) {
        return null;
    }

    static int dukptKeyInject(int group, int keyIdx, DukptKeyTypeEnum keyType, byte[] key, int keyLen, byte[] ksn,
                              DukptAESGenerateKeyTypeEnum generateKeyType) {
        return -1;
    }

    static void dukptKsnIncrease(int keyIdx) {
    }
}
