/*
 * Wraps NTAG tag operations as numbered requests to the native CardsJni RFCmdIoctl call, plus a
 * raw pass-through call for arbitrary command frames. Every ioctl method follows one pattern:
 * build an int array of command arguments and a byte payload, pass a fixed-size output buffer and
 * a one-element length holder, then treat a return of exactly 1 as success and copy the first
 * outLen[0] bytes out. Read-style methods return those bytes or null on failure, while authority
 * and write return 0 or -1 and only log the response. Calls are independent; no per-card state is
 * kept between them.
 */
package com.dorvovan.oaf.apiv3.card.ntag;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class NTAGCardHandlerImpl implements NTAGCardHandler {

    /**
     * These codes are passed as the first RFCmdIoctl argument to select the tag operation; the
     * ioctl methods below differ mainly in which code, arguments and buffer size they use.
     */
    private static final int NTAG_GET_VERSION = 1; // 获取卡版本
    private static final int NTAG_READ = 2;  // 读取一个地址数据
    private static final int NTAG_FAST_READ = 3; // 读取多个块数据
    private static final int NTAG_WRITE = 4;   // 写命令
    private static final int NTAG_COMPATIBILITY_WRITE = 5;  // 兼容模式写卡
    private static final int NTAG_READ_CNT = 6;  // 读取计数
    private static final int NTAG_PWD_AUTH = 8;  // 密码验证
    private static final int NTAG_READ_SIG = 9;     // 获取数字签名

    private Context mContext;

    /**
     * DeviceEngine creates the one instance it hands out.
     */
    public NTAGCardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * 密码验证
     */
    @Override
    public int authority(byte[] password) {
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        // Authentication takes no address arguments; the password itself is the payload, and
        // password.length is read first, so a null password throws before the native call.
        int[] cmdInfo = new int[]{};
        int ret = CardsJni.a().RFCmdIoctl(NTAG_PWD_AUTH, cmdInfo, password, password.length, outData, outLen);
        LogUtils.debug("authority RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        // Only a return of exactly 1 counts as success; 0, negatives or other positives all map to
        // -1.
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("authority data:{}", ByteUtils.byteArray2HexString(res));
            return 0;
        }
        return -1;
    }

    /**
     * 透传命令
     *
     * @param cmd 入参命令
     * @return 出参数据
     */
    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        LogUtils.debug("exchangeCmd send:{}", ByteUtils.byteArray2HexString(cmd));
        byte[] outData = new byte[256];
        // Unlike RFCmdIoctl, this call's return value is the response length itself, and
        // outData.length (256) is passed as the capacity.
        int ret = CardsJni.a().sdkRFCmdPassThrought(1, cmd, cmd.length, outData, outData.length);
        LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}", ret);
        // A return of 0 or below yields null rather than an empty array, so callers cannot tell an
        // empty reply from a failure.
        if (ret > 0) {
            byte[] res = new byte[ret];
            System.arraycopy(outData, 0, res, 0, ret);
            LogUtils.debug("exchangeCmd receive:{}", ByteUtils.byteArray2HexString(res));
            return res;
        }
        return null;
    }

    /**
     * 多个块快速读取
     *
     * @param minAddress 开始地址
     * @param maxAddress 结束地址
     */
    @Override
    public byte[] fastRead(byte minAddress, byte maxAddress) {
        LogUtils.debug("fastRead minAddress:{} maxAddress:{}", minAddress, maxAddress);
        // The buffer holds all 256 pages that byte addresses can name, so outLen[0] of any range
        // fits it for the arraycopy below.
        byte[] outData = new byte[256 * 4];
        int[] outLen = new int[1];
        // Byte addresses are sign-extended when widened to int, so addresses of 0x80 and above
        // arrive as negatives, e.g. (byte) 0x90 becomes -112.
        int[] cmdInfo = new int[]{minAddress, maxAddress};
        byte[] data = new byte[]{};
        int ret = CardsJni.a().RFCmdIoctl(NTAG_FAST_READ, cmdInfo, data, 0, outData, outLen);
        LogUtils.debug("fastRead RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("fastRead data:{}", ByteUtils.byteArray2HexString(res));
            return res;
        }
        return null;
    }

    /**
     * 获取卡版本
     */
    @Override
    public byte[] getCardVersion() {
        // Version replies use a smaller 64-byte buffer; outLen[0] must fit within it for the copy
        // below.
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        int[] cmdInfo = new int[]{};
        byte[] data = new byte[]{};
        int ret = CardsJni.a().RFCmdIoctl(NTAG_GET_VERSION, cmdInfo, data, 0, outData, outLen);
        LogUtils.debug("getCardVersion RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("version data:{}", ByteUtils.byteArray2HexString(res));
            return res;
        }
        return null;
    }

    /**
     * 读取数据
     */
    @Override
    public byte[] read(byte address) {
        LogUtils.debug("read address:{}", address);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        // The single address goes in cmdInfo with an empty payload, the same layout readCNT uses
        // with a different code.
        int[] cmdInfo = new int[]{address};
        byte[] data = new byte[]{};
        int ret = CardsJni.a().RFCmdIoctl(NTAG_READ, cmdInfo, data, 0, outData, outLen);
        LogUtils.debug("read RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("read data:{}", ByteUtils.byteArray2HexString(res));
            return res;
        }
        return null;
    }

    /**
     * 读取计数
     */
    @Override
    public byte[] readCNT(byte address) {
        LogUtils.debug("readCNT address:{}", address);
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        // As in read, the byte address is widened with sign extension before reaching native code.
        int[] cmdInfo = new int[]{address};
        byte[] data = new byte[]{};
        int ret = CardsJni.a().RFCmdIoctl(NTAG_READ_CNT, cmdInfo, data, 0, outData, outLen);
        LogUtils.debug("readCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("readCNT:{}", ByteUtils.byteArray2HexString(res));
            return res;
        }
        return null;
    }

    /**
     * 读取数字签名
     */
    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG");
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        // Unlike getCardVersion, the signature request passes a one-element cmdInfo holding 0
        // instead of an empty array.
        int[] cmdInfo = new int[1];
        byte[] data = new byte[]{};
        int ret = CardsJni.a().RFCmdIoctl(NTAG_READ_SIG, cmdInfo, data, 0, outData, outLen);
        LogUtils.debug("readSIG RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("readSIG:{}", ByteUtils.byteArray2HexString(res));
            return res;
        }
        return null;
    }

    @Override
    public int write(byte address, byte[] writeData, boolean isCompatibility) {
        LogUtils.debug("write address:{} writeData:{} isCompatibility:{}", address, ByteUtils.byteArray2HexString(writeData), isCompatibility);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        // The address is the only argument; writeData supplies both the payload and its length, so
        // a null writeData throws already in the debug log call above.
        int[] cmdInfo = new int[]{address};
        int ret;
        // The flag only selects the request code, 5 instead of 4; address, payload and buffers are
        // identical in both branches.
        if(isCompatibility) {
            ret = CardsJni.a().RFCmdIoctl(NTAG_COMPATIBILITY_WRITE, cmdInfo, writeData, writeData.length, outData, outLen);
        } else {
            ret = CardsJni.a().RFCmdIoctl(NTAG_WRITE, cmdInfo, writeData, writeData.length, outData, outLen);
        }

        LogUtils.debug("write RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        // Any response bytes are copied just for logging; the caller receives only 0 for success
        // or -1 otherwise.
        if(ret == 1) {
            byte[] res = new byte[outLen[0]];
            System.arraycopy(outData, 0, res, 0, outLen[0]);
            LogUtils.debug("write data:{}", ByteUtils.byteArray2HexString(res));
            return 0;
        }
        return -1;
    }
}
