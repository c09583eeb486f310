/*
 * Secure key entry on the built-in PIN pad: key components typed on the secure key pad are kept
 * and combined inside the secure processor, under the managers' passwords.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;

class SecureKeyEntryUtil {

    static int initPinpadSecureKeyEntry(boolean enableKeySum, int keyIndex, SecureEntryKeyTypeEnum keyType, int componentNum) {
        return -1;
    }

    static int injectTR31WK(int keyIndex, byte[] keyData, byte[] kcvOut) {
        return -1;
    }

    static byte[] processKeyComponent(int step) {
        return null;
    }

    static int processManagerPassword(ManagerPwdInputMode mode) {
        return -1;
    }

    static int exitSecureKeyEntry() {
        return -1;
    }

    static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum mode) {
        return -1;
    }

    static int setPinpadLayout(int mode, int[] rects) {
        return -1;
    }

    static void setRandomMode(int mode) {
    }

    static int getPinpadLayoutRandom(byte[] random) {
        return -1;
    }
}
