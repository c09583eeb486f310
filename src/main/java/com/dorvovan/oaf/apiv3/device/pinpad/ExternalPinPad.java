/*
 * The external PIN pad as the PIN pad's EXTERNAL type sees it: keys, ciphers, MACs, PIN entry,
 * screen and serial number, done by the pad the device engine drives (ExtPinPad), on its serial
 * port, on another port, or over a link the app hands in. Work keys are used in ECB with the whole
 * key; an electronic signature is the pad's X9.19 MAC of the text under the MAC key of the given
 * master key. The pad's commands have no EPS PIN entry and no master key under a transport key
 * without its index: those two calls fail (-1).
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import app.pinpad.comm.CommDevice;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadCipherModeEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadKeyAlgTypeEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.LcdAlignEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.LcdDisplayModeEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.OnExtPinPadInputPinListener;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class ExternalPinPad {

    private final ExtPinPad mExtPinPad = APIProxy.getDeviceEngine(null).getExtPinPad();

    ExternalPinPad() {
        ExtPinPadImpl.setCommDevice(null);
    }

    ExternalPinPad(CommDevice commDevice) {
        ExtPinPadImpl.setCommDevice(commDevice);
    }

    ExternalPinPad(int commType, SerialCfgEntity serialCfg) {
        mExtPinPad.initExtPinPad(commType, serialCfg);
    }

    private static ExtPinPadKeyAlgTypeEnum keyAlg(AlgorithmModeEnum algorithm) {
        return algorithm == AlgorithmModeEnum.SM4 ? ExtPinPadKeyAlgTypeEnum.SM4
                : algorithm == AlgorithmModeEnum.AES ? ExtPinPadKeyAlgTypeEnum.AES : ExtPinPadKeyAlgTypeEnum.DES;
    }

    byte[] desByWorkKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        // the pad always uses the whole key
        if (data == null || keyMode != DesKeyModeEnum.KEY_ALL) {
            return null;
        }
        return mExtPinPad.calcByWorkKey(mKeyIdx, keyType, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null,
                Arrays.copyOf(data, dataLen), calcMode);
    }

    byte[] sm4ByWorkKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (data == null) {
            return null;
        }
        return mExtPinPad.calcByWorkKey(mKeyIdx, keyType, ExtPinPadKeyAlgTypeEnum.SM4, ExtPinPadCipherModeEnum.ECB, null,
                Arrays.copyOf(data, dataLen), calcMode);
    }

    byte[] calcMacE99(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen) {
        return mExtPinPad.calcMac(mKeyIdx, MacAlgorithmModeEnum.CBC, ExtPinPadCipherModeEnum.ECB, null, Arrays.copyOf(data, dataLen));
    }

    byte[] calcMacE919(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen) {
        return mExtPinPad.calcMac(mKeyIdx, MacAlgorithmModeEnum.X919, ExtPinPadCipherModeEnum.ECB, null, Arrays.copyOf(data, dataLen));
    }

    byte[] calcByMasterKey(int mKeyIdx, byte[] data, int dataLen, AlgorithmModeEnum algorithm, CalcModeEnum calcMode) {
        // the pad only encrypts under a master key
        if (data == null || calcMode != CalcModeEnum.ENCRYPT) {
            return null;
        }
        return mExtPinPad.calcByMasterKey(mKeyIdx, keyAlg(algorithm), ExtPinPadCipherModeEnum.ECB, null, Arrays.copyOf(data, dataLen));
    }

    void extPinPadCancel() {
        mExtPinPad.backToMainScreen();
    }

    int pinPadDisp(int line, int col, boolean reverse, byte[] text) {
        return mExtPinPad.lcdShowText(line, col, reverse, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT, text);
    }

    String extPinPadGetSn() {
        return mExtPinPad.extPinPadGetSn();
    }

    int signature(String text, int mKeyIdx, OnSignatureListener listener) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] sign = calcMacE919(mKeyIdx, WorkKeyTypeEnum.MACKEY, data, data.length);
        int ret = sign != null ? 0 : -1;
        listener.onSignatureResult(ret, sign);
        return ret;
    }

    int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener) {
        return mExtPinPad.inputOfflinePin(minLen, maxLen, timeout, listener);
    }

    int inputOnlinePinEps(int minLen, int maxLen, int timeout, byte[] transactionISN, OnPinPadInputListener listener) {
        return -1;
    }

    int inputPinExt(int mKeyIdx, AlgorithmModeEnum algorithm, int minLen, int maxLen, byte[] panBlock, int timeout,
                    final OnPinPadInputListener listener) {
        // The pad takes the card number and leaves out its last (check) digit: the 12 digits of
        // the block and any digit after them give the same PIN block.
        String cardNo = ByteUtils.byteArray2HexString(Arrays.copyOfRange(panBlock, 2, 8)) + "0";
        return mExtPinPad.inputPin(mKeyIdx, keyAlg(algorithm), PinAlgorithmModeEnum.ISO9564FMT0, minLen, maxLen, cardNo,
                timeout, new OnExtPinPadInputPinListener() {
                    @Override
                    public void onInputPinResult(int retCode, byte[] data) {
                        listener.onInputResult(retCode, data);
                    }
                });
    }

    int extPinPadGetDeviceInfo() {
        return mExtPinPad.getExtPinPadInfo() != null ? 0 : -1;
    }

    int writeMasterKey(int mKeyIdx, byte[] key) {
        return mExtPinPad.writeMasterKey(mKeyIdx, ExtPinPadKeyAlgTypeEnum.DES, key);
    }

    int writeMasterKey(int mKeyIdx, byte[] cipherKey, int kekIdx, AlgorithmModeEnum algorithm) {
        return mExtPinPad.writeMasterKey(mKeyIdx, keyAlg(algorithm), ExtPinPadCipherModeEnum.ECB, kekIdx, null, cipherKey);
    }

    int writeEncMasterKey(int mKeyIdx, byte[] cipherKey) {
        return -1;
    }

    int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] cipherKey, AlgorithmModeEnum algorithm) {
        return mExtPinPad.writeWorkKey(mKeyIdx, keyType, keyAlg(algorithm), ExtPinPadCipherModeEnum.ECB, null, cipherKey);
    }
}
