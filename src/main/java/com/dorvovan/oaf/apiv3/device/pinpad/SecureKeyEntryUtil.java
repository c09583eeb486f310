/*
 * Secure key entry on the built-in PIN pad: the managers type their passwords and the key
 * components on the secure key pad, and the secure processor checks them, combines the
 * components and stores the key, handing back only check values. Each step is a PIN pad device
 * command (0x20, the step as sub-command) of tag / 2-byte length / value records; the key pad
 * layout goes through the PIN layout calls.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.xinguodu.ddiinterface.Ddi;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class SecureKeyEntryUtil {

    private static final int CMD_KEY_ENTRY = 0x20;

    private static int deal(int sub, Map<Byte, String>[] reply, byte[]... values) {
        return PinPadUtils.dealCmd(CMD_KEY_ENTRY, sub, reply, values);
    }

    private static byte[] one(int value) {
        return new byte[]{(byte) value};
    }

    static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum mode) {
        return deal(1, null, one(mode.ordinal()));
    }

    /** Checks the password just typed for the manager. */
    static int processManagerPassword(ManagerPwdInputMode mode) {
        return deal(2, null, one(mode.ordinal()));
    }

    static int initPinpadSecureKeyEntry(boolean enableKeySum, int keyIndex, SecureEntryKeyTypeEnum keyType, int componentNum) {
        return deal(3, null, one(enableKeySum ? 1 : 0), one(keyIndex), one(keyType == null ? 0 : keyType.ordinal()),
                one(componentNum));
    }

    /**
     * Step 1 or 2 takes the component just typed as A or B, 3 as the last one and forms the key;
     * 0 stores the key. Returns the check value of the component or key, or null.
     */
    @SuppressWarnings("unchecked")
    static byte[] processKeyComponent(int step) {
        Map<Byte, String>[] reply = new Map[1];
        if (deal(4, reply, one(step)) != 0) {
            return null;
        }
        return ByteUtils.hexString2ByteArray(reply[0].get((byte) 1));
    }

    static int exitSecureKeyEntry() {
        return deal(5, null);
    }

    /**
     * Injects a TR-31 work key under the entered KBPK keyIndex and records its slot in the key's
     * row by the usage in the block's header (M* MAC key, P0 PIN key, D0 data key);
     * returns its check value's length.
     */
    @SuppressWarnings("unchecked")
    static int injectTR31WK(int keyIndex, byte[] keyData, byte[] kcvOut) {
        Map<Byte, String>[] reply = new Map[1];
        if (keyData == null || deal(6, reply, one(keyIndex), keyData) != 0) {
            return -1;
        }
        String usage = new String(keyData, 5, 2, StandardCharsets.US_ASCII);
        WorkKeyTypeEnum type = usage.startsWith("M") ? WorkKeyTypeEnum.MACKEY : usage.equals("P0") ? WorkKeyTypeEnum.PINKEY
                : usage.equals("D0") ? WorkKeyTypeEnum.TDKEY : null;
        if (type != null) {
            PinPadUtils.recordWorkKeySlot(keyIndex, type);
        }
        byte[] kcv = ByteUtils.hexString2ByteArray(reply[0].get((byte) 1));
        int len = Math.min(kcv.length, kcvOut.length);
        System.arraycopy(kcv, 0, kcvOut, 0, len);
        return len;
    }

    static int setPinpadLayout(int mode, int[] rects) {
        return Ddi.ddi_enter_pinMode(mode, rects);
    }

    static void setRandomMode(int mode) {
        Ddi.ddi_pin_set_random_mode(mode);
    }

    static int getPinpadLayoutRandom(byte[] random) {
        return Ddi.ddi_pin_getPinRandom(random);
    }
}
