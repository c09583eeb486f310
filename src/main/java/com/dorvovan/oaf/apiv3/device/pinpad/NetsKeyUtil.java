/*
 * Keys of the NETS scheme: KEKs, base seed (BSEED) and GKM keys written under a master key, work
 * keys under a KEK, and session keys generated from them for a card and transaction.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.xinguodu.ddiinterface.Ddi;

class NetsKeyUtil {

    static int generateSessionKey(int gkmKeyIndex, int bseedKeyIndex, byte[] csn, byte[] can, byte[] trnCrn, byte[] iv,
                                  WorkKeyTypeEnum wkte, int sessionKeyIndex, CipherModeEnum cipherMode, CalcModeEnum calcMode) {
        return -1;
    }

    static int writeBseedKey(int decMKey, int keyIdx, byte[] keyData, byte[] iv) {
        return -1;
    }

    static int writeGkmKey(int decMKey, int keyIdx, byte[] keyData, byte[] iv) {
        return -1;
    }

    /** Decrypts the KEK under the master key's slot (ECB) and stores it as master key kekIdx. */
    static int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyRealIdx, DecryptKeyAlgorithmEnum algorithm) {
        byte[] plain = new byte[keyDataLen];
        Ddi.ddi_innerkey_open();
        int ret = algorithm == DecryptKeyAlgorithmEnum.AES
                ? Ddi.ddi_innerkey_aes_decrypt(0, decMKeyRealIdx, kekIdx, 0, null, keyData, keyDataLen, plain)
                : Ddi.ddi_innerkey_des_decrypt(0, decMKeyRealIdx, kekIdx, 0, null, keyData, keyDataLen, plain);
        Ddi.ddi_innerkey_close();
        return ret == 0 ? 0 : -1;
    }

    static int writeWKeyByKek(int dekIdx, byte[] cipherText, int len, int realWKeyIdx, DecryptKeyAlgorithmEnum algorithm) {
        return -1;
    }
}
