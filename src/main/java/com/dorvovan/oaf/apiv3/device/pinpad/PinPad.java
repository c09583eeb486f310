/*
 * The terminal's PIN pad: master, work, DUKPT, RSA and TR-31/TR-34 keys, ciphers and MACs under
 * them, PIN entry that ends in an encrypted PIN block, keypad layouts, secure key entry, P2PE card
 * entry and the external pad. Int results are 0 for success and a negative code otherwise; byte[]
 * results are null on failure. APIProxy.getDeviceEngine(context).getPinPad() hands out the one
 * instance.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import app.pinpad.comm.CommDevice;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;

/**
 * One interface covers both the built-in pad and the separate pad; the methods named external, Ext
 * or Eps take their own listeners and init calls.
 */
public interface PinPad {

    /**
     * Takes the devHandle that EpsInputOnlinePin reports to
     * OnEpsPinPadInputListener.onInputResult, together with the PAN, so it belongs after that
     * callback; EpsClosePinpad takes the same handle.
     */
    byte[] EpsCalPinBlock(int keyIndex, int[] devHandle, byte[] pan);

    int EpsClosePinpad(int[] devHandle);

    int EpsInputOnlinePin(int[] pinLen, int inputMode, int keyIndex, OnEpsPinPadInputListener listener);

    byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity customizedEncryptionEntity);

    byte[] accountEncrypt(int nDukptKeyIndex, DukptKeyModeEnum mode, byte[] data, int nDataLength, DesAlgorithmModeEnum desAlgMode, byte[] encodeData);

    byte[] calHmac(int mWkeyindex, byte[] data);

    byte[] calcByAuk(int desKeyIndex, byte[] data, int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode);

    byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum, byte[] data, int dataLen, CalcModeEnum type);

    /**
     * A literal null as the third argument matches both this and the DukptKeyModeEnum overload and
     * does not compile; cast it to pick one.
     */
    byte[] calcMac(int nMKeyIndex, MacAlgorithmModeEnum macAlg, DesKeyModeEnum keyMode, byte[] data);

    byte[] calcMac(int nDukptKeyIndex, MacAlgorithmModeEnum macAlg, DukptKeyModeEnum mode, byte[] data);

    byte[] calcMac(int nDukptKeyIndex, MacAlgorithmModeEnum macAlg, byte[] data);

    byte[] calcWKeyKCV(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum);

    boolean cancelInput();

    void cancelLoadKey();

    boolean deleteMKey(int masterKeyIndex);

    boolean deleteWKey(int masterKeyIndex, WorkKeyTypeEnum workKeyTypeEnum);

    /**
     * ExternalPinPad.desByWorkKey, with the same parameters, returns null for null data or for any
     * keyMode except KEY_ALL, and copies exactly dataLen bytes.
     */
    byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode);

    int dukptCipherKeyInject(int mKeyIdx, int decKey, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum keyTypeEnum, CalcModeEnum calcMode, byte[] key, byte[] ksn);

    /**
     * N5SDukptUtils.dukptCurrentKsn returns only as many bytes as the device reports, at most 24,
     * or null.
     */
    byte[] dukptCurrentKsn(int mKeyIdx);

    byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum keyMode, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] data, int dataLen, byte[] ksn);

    byte[] dukptDecryptV2(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum keyMode, byte[] data, int dataLen, byte[] ksn);

    int dukptDeleteKey(boolean keyAll, int mKeyIdx);

    /**
     * The short form takes no chaining mode or KSN. N5SDukptUtils.dukptEncrypt zero-pads data to a
     * multiple of 8 before it encrypts.
     */
    byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen);

    byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] ksn);

    /**
     * N5SDukptUtils.dukptKeyInject reads ksn.length, so a null KSN throws there.
     */
    int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyTypeEnum, byte[] key, int keyLen, byte[] ksn);

    int dukptKeyInjectByTransportKey(int ipekGroupIndex, int ipekIndex, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum, CipherTypeEnum cipherTypeEnum, byte[] tk, byte[] ksn, byte[] checkValue);

    int dukptKeyInjectWithTR31(int groupIdx, int ipekIndex, byte[] data);

    void dukptKsnIncrease(int ipekIndex);

    int externalPinPadDisp(int line, int col, boolean reverse, byte[] text);

    String externalPinPadGetSn();

    /**
     * ExternalPinPad.signature, with the same parameters, computes a MAC over the UTF-8 bytes of
     * text. It calls the listener on the calling thread, before it returns, with the same code it
     * returns.
     */
    int elecSignature(String text, int mainKeyIndex, OnSignatureListener listener);

    byte[] encryptByMKey(int mKeyIdx, byte[] plain, int nLen);

    byte[] encryptTrackData(int wKeyIdx, byte[] data, int nLen);

    boolean format();

    /**
     * NetsKeyUtil.generateSessionKey takes these values plus an IV (eight zero bytes when null)
     * and a CipherModeEnum, and it records the work slot only when the device command returns 0.
     */
    int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum workKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcMode);

    int getBlindPinPadCapability();

    int exitPinPadSecureKeyEntryMode();

    int getRandomNum(byte[] bBuf);

    byte[] getTransportKey(int transportKeyIndex, TransportKeyTypeEnum transportKeyType, String rsaPublic, byte[] checkValue);

    /**
     * The two forms match ExternalPinPad's constructors: a port number with serial settings, or a
     * CommDevice that the app supplies.
     */
    int initExternalPinPadComm(int commType, SerialCfgEntity serialCfg);

    int initExternalPinPadComm(CommDevice commInterface);

    int initPinPad(PinPadTypeEnum padType);

    int initPinPadSecureKeyEntry(boolean enableKeySum, int keyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum keyComponent, SecureKeyEntryLenEnum keyEntryLen);

    int injectKBPK(int keyIndex, byte[] keyData, int keyLen);

    byte[] injectTR31WK(int keyIndex, byte[] keyData);

    int injectTr31Key(int keyIndex, int mKeyIndex, byte[] keyData, byte[] kcv);

    int injectTr31Key(int keyIndex, int mKeyIndex, byte[] keyData, byte[] kcv, byte[] mData);

    int injectTr31KeyWithTMK(int encryptType, int keyIndex, byte[] keyLrc, byte[] kcvOfKey);

    int inputCardNumber(int countLimit, OnPinPadCardNumberInputListener listener);

    int inputOfflinePin(int[] offlinePinLenAry, int countLimit, OnPinPadInputListener listener);

    int inputOnlinePin(int[] onlinePinLenAry, int countLimit, String cardNo, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener);

    /**
     * ExternalPinPad.inputPinExt reads bytes 2 to 7 of panBlock as 12 hex digits, so those bytes
     * must hold the PAN digits.
     */
    int inputOnlinePin(int[] pinLen, int timeout, byte[] panBlock, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener);

    /**
     * ExternalPinPad's counterpart always returns -1 and never calls the listener.
     */
    int inputOnlinePinEps(int[] pinLen, int timeout, byte[] transactionISN, int mKeyIdx, OnPinPadInputListener listener);

    int inputOnlinePinP2PE(int[] pinLen, int timeout, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener);

    int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, OnPinPadInputListener listener);

    int inputSecureKeyComponent(int timeout, KeyComponentInputMode mode, OnPinpadSecureKeyComponentEntryListener listener);

    int rsaLoadKey(int keyIdx, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] data);

    int rsaGenerateKeyPair(int keyIdx, RSAKeyLenEnum keyLenEnum);

    byte[] rsaGetPublicKey(int keyIdx);

    byte[] rsaCalcData(int keyIdx, RSAKeyTypeEnum keyTypeEnum, CalcModeEnum calcModeEnum, boolean isNoPadding, byte[] data);

    boolean isInputting();

    boolean isKeyExist(int keyAddr);

    boolean isKeyExist(int keyAddr, WorkKeyTypeEnum workKeyType);

    /**
     * ImportMkey.byCom, this package's loader over a port, takes the master key index from the
     * loader's answer instead of from its caller, and its cancel ends the wait with -3.
     */
    int loadKeyByCom(int mKeyAddr, int comPort);

    /**
     * ExternalPinPad maps SM4 and AES to the pad's own types, and maps DES, DUKPT or null to DES.
     */
    void setAlgorithmMode(AlgorithmModeEnum algorithmMode);

    boolean isExistExtPinPad();

    boolean isP2PEAppInWhitelist();

    boolean isP2PEMode();

    int inputText(int countLimit, OnPinPadInputListener inputListener, InputModeEnum inputMode);

    int inputSecureManagerPwd(int timeoutMs, ManagerPwdInputMode managerPwdInputMode, OnPinpadSecureManagerPwdListener onPinpadSecureManagerPwdListener);

    int manualInput(int timeoutMs, OnPinPadManualInputListener onManualInputListener);

    byte[] setPinpadLayout(PinpadLayoutEntity layout);

    int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum mode);

    byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity layout);

    byte[] setBlindPinPadLayout(PinpadLayoutEntity layout);

    void setBlindPinPadOnHoverListener(OnHoverListener listener);

    void setPinKeyboardMode(PinKeyboardModeEnum mode);

    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode);

    void setPinKeyboardClearMode(PinKeyboardClearModeEnum mode);

    void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode);

    void setCipherMode(CipherModeEnum cipherMode);

    void setCipherInitializationVector(byte[] iv);

    void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmModeEnum);

    void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyType);

    /**
     * The TR-34 calls come in pairs: each request method returns bytes and the matching response
     * method takes bytes back. tr34RemoteKeyLoadResponse also takes the destination indexes in
     * destKeyIdxs.
     */
    byte[] tr34BindCertRequest();

    int tr34BindCertResponse(byte[] bindRspData);

    String tr34GetVersion();

    byte[] tr34RemoteKeyLoadRequest(int keyNums);

    byte[] tr34RemoteKeyLoadResponse(int[] destKeyIdxs, byte[] keyRsp);

    byte[] tr34UnbindCertRequest(int keyNums);

    int tr34UnbindCertResponse(byte[] unbindRspData);

    int setManualEntryTypeMode(P2PEManualEntryTypeEnum type);

    byte[] setManualInputCardNoLayout(PinpadLayoutEntity layout);

    int usInjectCipherKey(int keyType, DukptKeyTypeEnum ipekFlag, DukptAESGenerateKeyTypeEnum aesGkFlag, byte[] ipekKey, byte[] ksnKey);

    String usInjectRsaPK(byte[] rsaPk);

    int writeAesWkey(int mKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, byte[] wKey, int wKeyLen);

    /**
     * NetsKeyUtil.writeBseedKey and writeGkmKey both decrypt under master key decMKey, with CBC
     * when given an IV and ECB when not. This form takes no IV, and NetsKeyUtil uses
     * keyData.length rather than a separate length.
     */
    int writeBseedKey(int keyIdx, byte[] keyData, int keyDataLen, int decMKey);

    int writeGkmKey(int keyIdx, byte[] keyData, int keyDataLen, int decMKey);

    /**
     * NetsKeyUtil.writeKek decrypts in ECB: with AES when algorithmEnum is AES, and with DES for
     * TDES or null.
     */
    int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum);

    int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen);

    /**
     * This form takes the key as cipher text under master key mKekIdx; the three-argument form has
     * no KEK index.
     */
    int writeMKey(int mKeyIdx, byte[] mKeyCipherText, int mKeyLen, int mKekIdx);

    int writeMkeyBySecretData(int kekIdx, AlgorithmModeEnum algorithm, int tmkIdx, int mode, int offlineMode, byte[] cipherMKey, int mkLen);

    int writeMkeyByTek(int mkIdx, byte[] mkCipherText, int mkLen, int dekIdx);

    byte[] writeSecureEntryKey();

    int writeWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] wKeyCipherText, int wKeyLen);

    /**
     * NetsKeyUtil.writeWKeyByKek picks the algorithm code from the key length. For TDES, 8 gives
     * 0, 16 gives 1 and any other length 2; for AES, 16 gives 4, 24 gives 5 and any other length
     * 6, so a 32-byte AES key sends 6.
     */
    int writeWKeyByKek(int dekIdx, byte[] wKeyCipherText, int wKeyLen, int mkIdx, WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum);
}
