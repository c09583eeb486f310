/*
 * Runs Ultralight EV1 commands through the multiplexed CardsJni.a().RFCmdIoctl call, choosing the
 * operation with a MIFARE_UL_EV1_* constant. Small integer arguments such as block or counter
 * numbers travel in the int array named cmdInfo. Byte payloads travel in a separate array with an
 * explicit length. Native code fills outData, reports the reply length in outLen[0] and returns 1
 * on success. Read-style methods return a copy trimmed to outLen[0], while command-style methods
 * copy the reply only for logging and return 0, or -1 on failure. No method catches exceptions, so
 * null arguments and link errors reach the caller.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class UltralightEV1CardHandlerImpl implements UltralightEV1CardHandler {

    /**
     * Operation selectors for RFCmdIoctl; each public method uses one, and write picks between
     * WRITE and COMPATIBILITY_WRITE.
     */
    private static final int MIFARE_UL_EV1_GET_VERSION = 1;
    private static final int MIFARE_UL_EV1_READ = 2;
    private static final int MIFARE_UL_EV1_FAST_READ = 3;
    private static final int MIFARE_UL_EV1_WRITE = 4;
    private static final int MIFARE_UL_EV1_COMPATIBILITY_WRITE = 5;
    private static final int MIFARE_UL_EV1_READ_CNT = 6;
    private static final int MIFARE_UL_EV1_INCR_CNT = 7;
    private static final int MIFARE_UL_EV1_PWD_AUTH = 8;
    private static final int MIFARE_UL_EV1_READ_SIG = 9;
    private static final int MIFARE_UL_EV1_CHECK_TEARING_EVENT = 10;
    private static final int MIFARE_UL_EV1_VCSL = 11;

    /**
     * Stored by the constructor but not read anywhere in this class.
     */
    private Context mContext;

    public UltralightEV1CardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * Sends the password bytes with an empty int argument array. The reply is copied out only to
     * be logged, so callers get just 0 or -1, and a null password throws from password.length.
     */
    @Override
    public int authority(byte[] password) {
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        int[] cmdInfo = new int[0];
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_PWD_AUTH, cmdInfo, password, password.length, outData, outLen);
        LogUtils.debug("authority RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("authority data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        }
        return -1;
    }

    @Override
    public int checkTearingEvent(byte blockAddress) {
        LogUtils.debug("checkTearingEvent address:{}", blockAddress);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        byte[] inData = new byte[0];
        int[] cmdInfo = new int[1];
        // The block address is the only element of the int argument array, widened to int with its
        // sign kept, while inData stays empty with length 0.
        cmdInfo[0] = blockAddress;
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_CHECK_TEARING_EVENT, cmdInfo, inData, 0, outData, outLen);
        LogUtils.debug("checkTearingEvent RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("checkTearingEvent data:{}", ByteUtils.byteArray2HexString(data));
            // The tearing-event reply is only logged; callers see 0 for success, not the reply
            // bytes.
            return 0;
        }
        return -1;
    }

    /**
     * The native return value is the response length: any value above 0 yields a copy trimmed from
     * the 256-byte buffer, and anything else yields null.
     */
    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        LogUtils.debug("exchangeCmd send:{}", ByteUtils.byteArray2HexString(cmd));
        byte[] outData = new byte[256];
        int outLen = CardsJni.a().sdkRFCmdPassThrought(1, cmd, cmd.length, outData, outData.length);
        LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}", outLen);
        if (outLen > 0) {
            byte[] data = new byte[outLen];
            System.arraycopy(outData, 0, data, 0, outLen);
            LogUtils.debug("exchangeCmd receive:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] fastRead(byte minAddress, byte maxAddress) {
        LogUtils.debug("fastRead minAddress:{} maxAddress:{}", minAddress, maxAddress);
        byte[] outData = new byte[256 * 4];
        int[] outLen = new int[1];
        byte[] inData = new byte[0];
        // Both addresses go in the int argument array, start first, with no range check before the
        // native call; the reply buffer holds all 256 pages that byte addresses can name.
        int[] cmdInfo = new int[2];
        cmdInfo[0] = minAddress;
        cmdInfo[1] = maxAddress;
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_FAST_READ, cmdInfo, inData, 0, outData, outLen);
        LogUtils.debug("fastRead RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("fastRead data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] getCardVersion() {
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        byte[] inData = new byte[0];
        // GET_VERSION takes no arguments, so both input arrays are empty and only the 64-byte
        // reply buffer is used.
        int[] cmdInfo = new int[0];
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_GET_VERSION, cmdInfo, inData, 0, outData, outLen);
        LogUtils.debug("getCardVersion RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("version data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    /**
     * The increment is a caller-supplied byte array sent with its own length, while the counter
     * number goes in the int argument array. Returns 0 on native success and -1 otherwise; a null
     * value ends in an exception rather than -1.
     */
    @Override
    public int increaseCNT(byte cntNumber, byte[] value) {
        LogUtils.debug("increaseCNT address:{} data:{}", cntNumber, ByteUtils.byteArray2HexString(value));
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        int[] cmdInfo = new int[1];
        cmdInfo[0] = cntNumber;
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_INCR_CNT, cmdInfo, value, value.length, outData, outLen);
        LogUtils.debug("increaseCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("increaseCNT data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        }
        return -1;
    }

    @Override
    public byte[] read(byte blockAddress) {
        LogUtils.debug("read address:{}", blockAddress);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        byte[] inData = new byte[0];
        int[] cmdInfo = new int[1];
        cmdInfo[0] = blockAddress;
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_READ, cmdInfo, inData, 0, outData, outLen);
        LogUtils.debug("read RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("read data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] readCNT(byte cntNumber) {
        LogUtils.debug("readCNT address:{}", cntNumber);
        // Counter reply buffer of 64 bytes, trimmed to outLen[0] on success.
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        byte[] inData = new byte[0];
        int[] cmdInfo = new int[1];
        cmdInfo[0] = cntNumber;
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_READ_CNT, cmdInfo, inData, 0, outData, outLen);
        LogUtils.debug("readCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("readCNT:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG");
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        byte[] inData = new byte[0];
        // This one-element array stays at 0 even though no address is set for READ_SIG, whereas
        // getCardVersion passes an empty array.
        int[] cmdInfo = new int[1];
        int ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_READ_SIG, cmdInfo, inData, 0, outData, outLen);
        LogUtils.debug("readSIG RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("readSIG:{}", ByteUtils.byteArray2HexString(data));
            return data;
        }
        return null;
    }

    /**
     * isCompatibility only chooses the operation code. Both paths pass the block address in cmdInfo
     * and the payload with its full length, and the reply is logged but not returned.
     */
    @Override
    public int write(byte blockAddress, byte[] writeData, boolean isCompatibility) {
        LogUtils.debug("write address:{} writeData:{} isCompatibility:{}", blockAddress, ByteUtils.byteArray2HexString(writeData), isCompatibility);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        int[] cmdInfo = new int[1];
        int ret;
        cmdInfo[0] = blockAddress;
        if (isCompatibility) {
            ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_COMPATIBILITY_WRITE, cmdInfo, writeData, writeData.length, outData, outLen);
        } else {
            ret = CardsJni.a().RFCmdIoctl(MIFARE_UL_EV1_WRITE, cmdInfo, writeData, writeData.length, outData, outLen);
        }
        LogUtils.debug("write RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if (ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("write data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        }
        return -1;
    }




}
