/*
 * The external PIN pad on the terminal's serial port: keys and ciphers, PIN entry, DUKPT, its
 * screen, keys, beeper and LEDs. Result codes: 0 success, -2 bad parameters, other negative values
 * link or device errors.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

/**
 * ExternalPinPad gets this from APIProxy.getDeviceEngine(null).getExtPinPad(). Before it sends any
 * command, its constructors either call initExtPinPad with a port and serial settings or hand
 * ExtPinPadImpl a link, which is null or a CommDevice from the app.
 */
public interface ExtPinPad {

    /**
     * ExternalPinPad passes its commType through unchanged as com, together with the
     * SerialCfgEntity it was given.
     */
    void initExtPinPad(int com, SerialCfgEntity entity);

    /**
     * ExternalPinPad.extPinPadCancel calls only this to cancel, so leaving an input goes through
     * the pad's return to its main screen.
     */
    void backToMainScreen();

    void beep(int time);

    void beep(boolean beepSwitch);

    int setBeepVolume(int volume);

    int setLedLight(boolean blue, boolean yellow, boolean green, boolean red);

    /**
     * ExternalPinPad's two-argument writeMasterKey always passes DES here, whatever the key.
     */
    int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, byte[] mk);

    /**
     * This form takes mk encrypted under key kekIdx. ExternalPinPad passes ECB and null ivData,
     * and maps the algorithm from its AlgorithmModeEnum.
     */
    int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, int kekIdx, byte[] ivData, byte[] mk);

    /**
     * ExternalPinPad writes work keys under master index mKeyIdx with ECB and null ivData.
     */
    int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] wk);

    boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum);

    /**
     * There is no CalcModeEnum here; ExternalPinPad returns null for any decrypt request instead
     * of calling this.
     */
    byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] srcData);

    /**
     * ExternalPinPad calls this for DES and SM4 work keys with ECB, null ivData and a copy of
     * exactly dataLen bytes of its data, zero-filled if dataLen is longer than the array.
     */
    byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] srcData, CalcModeEnum calcModeEnum);

    /**
     * ExternalPinPad passes CBC for its E99 MAC and X919 for its E919 MAC and signatures, always
     * with ECB and null ivData. A null result is what its signature call reports as -1.
     */
    byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] ivData, byte[] macData);

    /**
     * ExternalPinPad builds cardNo from bytes 2 to 7 of a PAN block as 12 hex digits plus a final
     * "0", always asks for ISO9564FMT0, and passes retCode and data to its own listener unchanged.
     */
    int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, PinAlgorithmModeEnum pinAlgMode, int minLen, int maxLen, String cardNo, int timeOut, OnExtPinPadInputPinListener listener);

    /**
     * ExternalPinPad passes its OnPinPadInputListener straight through, with no wrapper.
     */
    int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener);

    int extPinPadChangeMode(boolean flag);

    String extPinPadGetSn();

    /**
     * ExternalPinPad checks only for null here: null gives -1 and any entity gives 0.
     */
    ExtPinPadInfoEntity getExtPinPadInfo();

    void lcdClean();

    /**
     * ExternalPinPad always shows text as POSITIVE and LEFT; only line, col and reverse come from
     * its caller.
     */
    int lcdShowText(int line, int col, boolean reverse, LcdDisplayModeEnum displayMode, LcdAlignEnum align, byte[] text);

    int lcdShowImage(int x, int y, int imageWidth, int imageHeight, String filename);

    int loadDotMatrixImage(int showMode, int x, int y, int imageWidth, int imageHeight, DotMatrixImgNameEnum imgNameEnum, byte[] bitmap);

    int showDotMatrixImage(int x, int y, int imageWidth, int imageHeight, DotMatrixImgNameEnum imgNameEnum);

    String inputAmount(int line, int keepLen, LcdDisplayModeEnum displayMode, LcdAlignEnum align, int timeOut);

    void inputAmount(int line, int keepLen, LcdAlignEnum align, int timeout, OnExtPinPadInputAmountListener listener);

    int inputText(int line, LcdDisplayModeEnum displayMode, LcdAlignEnum align, int timeout, OnExtPinPadInputTextListener listener);

    void extPinPadKeyEcho(byte[] keyCodes, int timeout, OnExtPinPadKeyEchoListener listener);

    int extPinPadKeyEcho(byte[] keyCodes, int timeout);

    int dukptInjectKey(int mKeyIdx, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyTypeEnum, DukptKeyTypeEnum dukptType, byte[] key, byte[] ksn);

    byte[] dukptGetKsn(int mKeyIdx, DukptAlgorithmModeEnum algType);

    int dukptIncreaseKsn(int mKeyIdx, DukptAlgorithmModeEnum algType);

    byte[] dukptEncrypt(int mKeyIdx, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] ivData, byte[] srcData);

    byte[] dukptCalcMac(int mKeyIdx, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyTypeEnum, MacAlgorithmModeEnum macAlgMode, byte[] macData);

    int dukptInputPin(int mKeyIdx, DukptAlgorithmModeEnum dukptAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, PinAlgorithmModeEnum pinAlgorithmModeEnum, String dukptCardNo, int minLen, int maxLen, int timeOut, OnExtPinPadInputPinListener listener);

    int dukptInputPin(int mKeyIdx, int pinAlg, int pinWorkMode, int dukptAlgMode, String cardNo, int minLen, int maxLen, int timeOut, LcdAlignEnum align, int line, byte[] content, OnExtPinPadInputPinListener listener);
}
