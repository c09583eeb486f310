/*
 * The external PIN pad on a serial line: keys, ciphers, MACs and PIN entry done by the pad. The
 * pad's driver (device.extpinpad.ExtPinPadImpl over app.comm) is not in this build yet, so every
 * call fails: -1, or null.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import app.pinpad.comm.CommDevice;

import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

class ExternalPinPad {

    ExternalPinPad() {
    }

    ExternalPinPad(CommDevice commDevice) {
    }

    ExternalPinPad(int commType, SerialCfgEntity serialCfg) {
    }

    byte[] desByWorkKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        return null;
    }

    byte[] sm4ByWorkKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        return null;
    }

    byte[] calcMacE99(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen) {
        return null;
    }

    byte[] calcMacE919(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen) {
        return null;
    }

    byte[] calcByMasterKey(int mKeyIdx, byte[] data, int dataLen, AlgorithmModeEnum algorithm, CalcModeEnum calcMode) {
        return null;
    }

    void extPinPadCancel() {
    }

    int pinPadDisp(int line, int col, boolean clear, byte[] text) {
        return -1;
    }

    String extPinPadGetSn() {
        return null;
    }

    int signature(String text, int mKeyIdx, OnSignatureListener listener) {
        return -1;
    }

    int inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener) {
        return -1;
    }

    int inputOnlinePinEps(int minLen, int maxLen, int timeout, byte[] transactionISN, OnPinPadInputListener listener) {
        return -1;
    }

    int inputPinExt(int mKeyIdx, AlgorithmModeEnum algorithm, int minLen, int maxLen, byte[] panBlock, int timeout,
                    OnPinPadInputListener listener) {
        return -1;
    }

    int extPinPadGetDeviceInfo() {
        return -1;
    }

    int writeMasterKey(int mKeyIdx, byte[] key) {
        return -1;
    }

    int writeMasterKey(int mKeyIdx, byte[] cipherKey, int kekIdx, AlgorithmModeEnum algorithm) {
        return -1;
    }

    int writeEncMasterKey(int mKeyIdx, byte[] cipherKey) {
        return -1;
    }

    int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] cipherKey, AlgorithmModeEnum algorithm) {
        return -1;
    }
}
