/*
 * Stand-in for the terminal's native card library (libcards): each call frames the MIFARE
 * Ultralight family command, has the card in the RF field (RfDevice) answer it, and copies the
 * answer into the caller's buffer. 1 means the card answered; 0 that there is no card or it
 * refused; sdkRFCmdPassThrought returns the answer's length instead (-1: none).
 */
package com.dorvovan.libcards;

import com.xinguodu.ddiinterface.RfDevice;

public class CardsJni {

    private static final CardsJni INSTANCE = new CardsJni();
    /** The card command code of each RFCmdIoctl operation (1 GET_VERSION ... 11 VCSL). */
    private static final int[] IOCTL_COMMANDS = {0, 0x60, 0x30, 0x3A, 0xA2, 0xA0, 0x39, 0xA5, 0x1B, 0x3C, 0x3E, 0x4B};

    public static CardsJni a() {
        return INSTANCE;
    }

    public int sdkRFMFUltralightCPWDAuth(byte[] key) {
        return RfDevice.card != null && RfDevice.card.authenticate(key) ? 1 : 0;
    }

    public int sdkRFMFUltralightEV1PWDAuth(byte[] password, byte[] pack) {
        return reply(frame(0x1B, new int[0], password, password.length), pack, null);
    }

    public int sdkRFMFUltralightCheckTearingEvent(char counter, byte[] flag) {
        return reply(frame(0x3E, new int[]{counter}, null, 0), flag, null);
    }

    public int sdkRFMFUltralightVCSL(byte[] random, byte[] pcdCaps, byte[] vctid) {
        byte[] data = new byte[random.length + pcdCaps.length];
        System.arraycopy(random, 0, data, 0, random.length);
        System.arraycopy(pcdCaps, 0, data, random.length, pcdCaps.length);
        return reply(frame(0x4B, new int[0], data, data.length), vctid, null);
    }

    public int sdkRFMFUltralightFastRead(char start, char end, byte[] out) {
        return reply(frame(0x3A, new int[]{start, end}, null, 0), out, null);
    }

    public int sdkRFMFUltralightGetVesion(byte[] out, int[] outLen) {
        return reply(frame(0x60, new int[0], null, 0), out, outLen);
    }

    public int sdkRFMFUltralightIncrCNT(char counter, int value) {
        byte[] data = {(byte) value, (byte) (value >> 8), (byte) (value >> 16), 0};
        return reply(frame(0xA5, new int[]{counter}, data, 4), new byte[0], null);
    }

    public int sdkRFMFUltralightRead(char page, byte[] out) {
        return reply(frame(0x30, new int[]{page}, null, 0), out, null);
    }

    public int sdkRFMFUltralightReadCNT(char counter, byte[] out) {
        return reply(frame(0x39, new int[]{counter}, null, 0), out, null);
    }

    public int sdkRFMFUltralightReadSig(byte[] out, byte[] outLen) {
        int ret = reply(frame(0x3C, new int[]{0}, null, 0), out, null);
        outLen[0] = (byte) (ret == 1 ? out.length : 0);
        return ret;
    }

    public int sdkRFMFUltralightWrite(char page, byte[] data) {
        return reply(frame(0xA2, new int[]{page}, data, Math.min(4, data.length)), new byte[0], null);
    }

    public int sdkRFMFUltralightCompatibilityWrite(char page, byte[] data) {
        return reply(frame(0xA0, new int[]{page}, data, Math.min(16, data.length)), new byte[0], null);
    }

    /** One Ultralight EV1 / NTAG operation: int arguments (page, counter...) then the data bytes. */
    public int RFCmdIoctl(int op, int[] args, byte[] data, int len, byte[] out, int[] outLen) {
        if (op <= 0 || op >= IOCTL_COMMANDS.length) {
            return 0;
        }
        return reply(frame(IOCTL_COMMANDS[op], args, data, len), out, outLen);
    }

    public int sdkRFCmdPassThrought(int mode, byte[] cmd, int len, byte[] out, int outSize) {
        byte[] answer = RfDevice.transceive(java.util.Arrays.copyOf(cmd, len));
        if (answer == null) {
            return -1;
        }
        int n = Math.min(answer.length, outSize);
        System.arraycopy(answer, 0, out, 0, n);
        return n;
    }

    /** The card's answer to command code, args (one byte each) and len bytes of data. */
    private static byte[] frame(int code, int[] args, byte[] data, int len) {
        byte[] cmd = new byte[1 + args.length + len];
        cmd[0] = (byte) code;
        for (int i = 0; i < args.length; i++) {
            cmd[1 + i] = (byte) args[i];
        }
        if (len > 0) {
            System.arraycopy(data, 0, cmd, 1 + args.length, len);
        }
        return RfDevice.transceive(cmd);
    }

    /** Copies what fits of the answer into out (its length into outLen[0]); 1 if the card answered. */
    private static int reply(byte[] answer, byte[] out, int[] outLen) {
        if (answer == null) {
            return 0;
        }
        int n = Math.min(answer.length, out.length);
        System.arraycopy(answer, 0, out, 0, n);
        if (outLen != null) {
            outLen[0] = n;
        }
        return 1;
    }
}
