/*
 * Keys of the NETS scheme: KEKs, base seed (BSEED) and GKM keys written under a master key, work
 * keys under a KEK, and session keys the secure processor derives from the GKM and BSEED keys for
 * a card and transaction (PIN pad device command 0x24), kept as a work key of a master index.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.xinguodu.ddiinterface.Ddi;

class NetsKeyUtil {

    private static final int CMD_NETS_SESSION_KEY = 0x24;

    /** The session key goes to work slot sessionKeyIndex * 4 + 0 MAC, 1 PIN, 2 TD, 3 other, recorded in its row. */
    static int generateSessionKey(int gkmKeyIndex, int bseedKeyIndex, byte[] csn, byte[] can, byte[] trnCrn, byte[] iv,
                                  WorkKeyTypeEnum workKeyType, int sessionKeyIndex, CipherModeEnum cipherMode, CalcModeEnum calcMode) {
        int slot = PinPadUtils.workKeySlot(sessionKeyIndex, workKeyType);
        byte[][] values = {{(byte) gkmKeyIndex}, {(byte) bseedKeyIndex}, csn, can, trnCrn, iv == null ? new byte[8] : iv,
                {(byte) (cipherMode == CipherModeEnum.CBC ? 1 : 0)}, {(byte) (calcMode == CalcModeEnum.ENCRYPT ? 1 : 0)},
                {(byte) slot}};
        int ret = PinPadUtils.dealCmd(CMD_NETS_SESSION_KEY, 1, null, values);
        if (ret != 0) {
            return -1;
        }
        PinPadUtils.recordWorkKeySlot(sessionKeyIndex, workKeyType);
        return 0;
    }

    static int writeBseedKey(int decMKey, int keyIdx, byte[] keyData, byte[] iv) {
        return writeUnderMasterKey(decMKey, keyIdx, keyData, iv);
    }

    static int writeGkmKey(int decMKey, int keyIdx, byte[] keyData, byte[] iv) {
        return writeUnderMasterKey(decMKey, keyIdx, keyData, iv);
    }

    /** Decrypts keyData under master key decMKey (CBC from iv, ECB without) into master key keyIdx. */
    private static int writeUnderMasterKey(int decMKey, int keyIdx, byte[] keyData, byte[] iv) {
        byte[] plain = new byte[keyData.length];
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_des_decrypt(0, decMKey, keyIdx, iv == null ? 0 : 1, iv, keyData, keyData.length, plain);
        Ddi.ddi_innerkey_close();
        return ret == 0 ? 0 : -1;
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

    /** Decrypts a work key under KEK dekIdx (ECB) into work slot realWKeyIdx. */
    static int writeWKeyByKek(int dekIdx, byte[] cipherText, int len, int realWKeyIdx, DecryptKeyAlgorithmEnum algorithm) {
        int alg = algorithm == DecryptKeyAlgorithmEnum.AES ? (len == 16 ? 4 : len == 24 ? 5 : 6) : (len == 8 ? 0 : len == 16 ? 1 : 2);
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_update_wk(alg, dekIdx, realWKeyIdx, 0, null, cipherText, len, null, 0);
        Ddi.ddi_innerkey_close();
        return ret == 0 ? 0 : -1;
    }
}
