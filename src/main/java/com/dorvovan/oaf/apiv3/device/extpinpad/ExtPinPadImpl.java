/*
 * Drives an external PIN pad over a serial port or over a link handed in from outside. Each public
 * call builds a command payload, sends it through a PinPadComm framer, waits for an
 * acknowledgement for some commands, reads one response frame, then clears and closes the link.
 * All traffic goes through mCommInterface, which forwards to mCommDevice when one is set and
 * otherwise to the Ddi com port numbered mCom, opened with the static mComCfg. These three are
 * static, so every instance shares one link. Master and work keys sit in slots derived from a
 * master index, and DUKPT keys sit in two groups of ten. PIN, amount, text and key-echo entry
 * report through listeners, either from an executor thread or through PinPadComm's async send.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import android.content.Context;
import android.text.TextUtils;

import app.pinpad.comm.OnCommResultListener;
import app.comm.PinPadComm;
import app.pinpad.comm.CommDevice;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Replies are read in two layouts. For 0x12/0xdd key commands the status is in reply byte 0. For
 * the 0xdb display and entry commands the status is in byte 1. For the 0x15/0xdc wrapped commands
 * the result starts after a fixed prefix.
 */
public class ExtPinPadImpl implements ExtPinPad {
    /**
     * Ddi port number. initComCfg sets it from the device model and initExtPinPad sets it from its
     * argument. Every Ddi call reads it, so a change reaches all instances at once.
     */
    public static int mCom;
    /**
     * Serial settings passed to ddi_com_open. Constructing an instance, or calling initExtPinPad
     * with null settings, rewrites them to 38400 baud, parity 0, 8 data bits and 1 stop bit.
     */
    private static StrComAttr mComCfg = new StrComAttr();
    private static final int DES_LEN = 8;
    private static final int TDES_LEN = 16;
    private static final int TRIPLE_DES_LEN = 24;
    /**
     * Highest master index the key methods accept, so indices 0 to 112 pass their range checks.
     * Work-key slots exist only for the lower part of that range.
     */
    private static final int MASTER_KEY_MAX_IDX = 112;

    private static final byte[] gTran_key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /** The link to the pad that the PIN pad was handed (initExternalPinPadComm); null: the com port. */
    private static CommDevice mCommDevice;
    /**
     * The single CommDevice that every framer here is built on. Each method checks mCommDevice at
     * call time, so switching links with setCommDevice takes effect on the next operation without
     * rebuilding the framer.
     */
    public final static CommDevice mCommInterface = new CommDevice() {

        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            // A delegated link wins. Otherwise the port is opened with the current static
            // settings, so settings changed while the port was closed apply at the next open.
            return mCommDevice != null ? mCommDevice.commOpen() : Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public void commClose() {
            // The delegated link is closed instead of the Ddi port; the return keeps the Ddi close
            // from running as well.
            if (mCommDevice != null) {
                mCommDevice.commClose();
                return;
            }
            Ddi.ddi_com_close(mCom);
        }

        @Override
        public int commWrite(byte[] data, int len) {
            // Write length is passed through unchanged; the result is whatever the delegate or
            // ddi_com_write returns.
            return mCommDevice != null ? mCommDevice.commWrite(data, len) : Ddi.ddi_com_write(mCom, data, len);
        }

        @Override
        public int commRead(byte[] data, int timeOut) {
            if (mCommDevice != null) {
                return mCommDevice.commRead(data, timeOut);
            }
            // A Ddi result of -1 is turned into 0, and any other value of 0 or below into -1.
            // Positive byte counts pass through unchanged.
            int rtn = Ddi.ddi_com_read(mCom, data, timeOut);
            if (rtn == -1) {
                return 0;
            } else if (rtn <= 0) {
                return -1;
            }
            return rtn;
        }

        @Override
        public void commClearBuffer() {
            // Clearing drops whatever the link still buffers, so leftover bytes from one exchange
            // are not read as the start of the next.
            LogUtils.debug("clear buffer");
            if (mCommDevice != null) {
                mCommDevice.commClearBuffer();
                return;
            }
            Ddi.ddi_com_clear(mCom);
        }
    };

    /** Reaches the pad over another link from now on; null goes back to the com port. */
    public static void setCommDevice(CommDevice commDevice) {
        // Handing in mCommInterface itself is stored as null, because the wrapper forwarding to
        // itself would recurse without end. Any other device, null included, is stored as given.
        mCommDevice = commDevice == mCommInterface ? null : commDevice;
    }

    /**
     * Per-instance framer. initExtPinPad replaces it, but the link under it is the shared
     * mCommInterface.
     */
    private PinPadComm mPinPadFrame;

    /**
     * Construction reapplies the default port settings and port number to the shared static state.
     * This undoes, for all instances, a port chosen earlier with initExtPinPad.
     */
    public ExtPinPadImpl(Context context) {
        initComCfg();
        mPinPadFrame = new PinPadComm(mCommInterface);
    }

    /**
     * Builds an 0xA0 payload: the algorithm type from getAlgType, the KEK index, the target master
     * index, 1 for CBC else 0, the key length, two zero bytes, then the key. Reply status 0 gives
     * 0 and any other status -1. A failed send gives -1, and a receive result of 0 or below is
     * returned as is.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, int kekIdx, byte[] mk) {
        byte[] sendBuf = new byte[128];
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0) || (kekIdx < 0) || (keyAlgTypeEnum == null)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        int mLen = mk.length;
        int type = getAlgType(keyAlgTypeEnum, mLen);
        if (type < 0) {
            return type;
        }

        sendBuf[0] = (byte)0xA0;
        sendBuf[1] = (byte)type;
        sendBuf[2] = (byte)kekIdx;
        sendBuf[3] = (byte)mKeyIdx;
        // Any mode other than CBC, null included, is sent as 0.
        sendBuf[4] = (byte)((extPinPadCipherModeEnum == ExtPinPadCipherModeEnum.CBC) ? 1 : 0);
        sendBuf[5] = (byte)mLen;
        sendBuf[6] = 0;
        sendBuf[7] = 0;

        System.arraycopy(mk, 0, sendBuf, 8, mLen);

        // Payload length is the 8 header bytes plus the key, e.g. 8 + 16 = 24 for a 16-byte DES
        // key.
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, (8 + mLen)));
        if (rtn != 0) {
            LogUtils.debug("writeMasterKey err {}", rtn);
            return -1;
        }

        byte[] recvRet = new byte[32];
        rtn = mPinPadFrame.receiveFrame(recvRet, 1000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        // The link is cleared and closed after the exchange whether or not a frame arrived, so no
        // key command leaves the port held between calls.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(ds));
            // Byte 0 of the reply is the pad's status, and 0 means the key was stored.
            if (ds[0] == 0) {
                return 0;
            }
            return -1;
        }
        return rtn;
    }

    /**
     * Each master index owns four consecutive work-key slots: MAC key at 4m, PIN key at 4m+1, data
     * key at 4m+2, encryption key at 4m+3. For example, master 5 gives MAC 20, PIN 21, TD 22 and
     * ENC 23. The bT10 term adds 0 in both branches. A null or any other key type returns -2.
     */
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum, boolean bT10) {
        int keyIdx = 0;

        if (keyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            keyIdx = (mKeyIdx * 4 + 1) + (bT10 ? 0 : 0);
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, keyIdx);
        } else if (keyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            keyIdx = (mKeyIdx * 4 + 0) + (bT10 ? 0 : 0);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, keyIdx);
        } else if (keyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            keyIdx = (mKeyIdx * 4 + 2) + (bT10 ? 0 : 0);
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, keyIdx);
        } else if (keyTypeEnum == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            keyIdx = (mKeyIdx * 4 + 3) + (bT10 ? 0 : 0);
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, keyIdx);
        } else {
            LogUtils.debug("Not support update {}", keyTypeEnum);
            return -2;
        }

        // The pad takes a work key index in one byte, so master keys from 64 on have none.
        return keyIdx > 0xFF ? -2 : keyIdx;
    }

    /**
     * Maps algorithm and key length to the pad's type code. DES keys of 8, 16 or 24 bytes give 0,
     * 1 and 2; an SM4 key of 16 bytes gives 3; AES keys of 16 or 24 bytes give 4 and 5. Any other
     * length returns -2, which callers pass straight back.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, int mLen) {
        int type = 0;

        switch (keyAlgTypeEnum){
            case DES:
                if(mLen == DES_LEN) {
                    type = 0;
                } else if(mLen == TDES_LEN) {
                    type = 1;
                } else if(mLen == TRIPLE_DES_LEN) {
                    type = 2;
                } else {
                    LogUtils.debug("DES key len must be " + DES_LEN +"/"+TDES_LEN+"/"+ TRIPLE_DES_LEN +" bytes, err len：{}", mLen);
                    return -2;
                }
                break;

            case AES:
                if(mLen == DES_LEN*2) {
                    type = 4;
                } else if(mLen == DES_LEN*3) {
                    type = 5;
                } else {
                    LogUtils.debug("AES key len must be " + DES_LEN*2 +"/" + DES_LEN*3 + " bytes, err len：{}", mLen);
                    return -2;
                }
                break;
            case SM4:
                if(mLen == DES_LEN*2) {
                    type = 3;
                } else {
                    LogUtils.debug("SM4 key len must be " + DES_LEN*2 + " bytes, err len：{}", mLen);
                    return -2;
                }
                break;

            default:
                LogUtils.debug("Key type error");
                return -2;
        }

        return type;
    }

    /**
     * Encrypts under a master key or a work key. With keyTypeEnum null it uses slot mKeyIdx with
     * key-kind byte 0; otherwise it uses the slot from getWorkIdxByMasterIdx with key-kind byte 1.
     * The input is zero-padded to the block size and sent with command 0x94 for AES or 0x92
     * otherwise. The reply bytes after the status byte, as many as the padded input, are returned;
     * any failure gives null.
     */
    private byte[] encryptByKey(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] srcData) {
        byte[] sendBuf;
        int realIdx = 0;
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (srcData == null || extPinPadCipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        // Block size is 16 for AES and 8 for every other algorithm, null included.
        int block = DES_LEN;
        if(keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            block = 16;
        }
        // Rounds up to a whole number of blocks and leaves the tail zero: 13 bytes with block 8
        // become 16, and 17 bytes with block 16 become 32. An empty input stays empty.
        byte[] palinData = new byte[((srcData.length+block-1)/block)*block];
        System.arraycopy(srcData,0,palinData,0,srcData.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(palinData));

        // 32 spare bytes cover the header, the two length bytes, the IV-length byte and a 16-byte
        // IV.
        sendBuf = new byte[palinData.length + 32];
        if (keyTypeEnum != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, keyTypeEnum, true);
            LogUtils.debug("{} realIdx:{}", keyTypeEnum, realIdx);
            if (realIdx < 0) {
                return null;
            }
        } else {
            realIdx = mKeyIdx;
        }

        if(keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            sendBuf[0] = (byte) 0x94;
            // Only AES checks the IV length. A supplied IV must then be exactly 16 bytes, or the
            // call returns null before anything is sent.
            if(ivData != null && ivData.length != block) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendBuf[0] = (byte) 0x92;
        }
        sendBuf[1] = (byte) ((keyTypeEnum == null ? 0 : 1));
        sendBuf[2] = (byte) realIdx;
        int offset = 4;
        // CBC and ECB write the mode byte at index 3, and the length follows at 4. Any other mode
        // leaves the mode byte out, so the length starts at index 3. ECB also drops the IV, so an
        // IV-length byte of 0 goes out.
        switch(extPinPadCipherModeEnum){
            case CBC:
                sendBuf[3] = 0x01; //! 0:ECB 1:CBC
                break;
            case ECB:
                sendBuf[3] = 0x00; //! 0:ECB 1:CBC
                ivData = null;
                break;
            default:
                offset = 3;
                break;
        }

        // The padded length goes as two bytes, then one IV-length byte (0 when there is no IV),
        // the IV itself and the padded data.
        byte[] lenByte = ByteUtils.short2ByteArrayHigh((short)palinData.length);
        sendBuf[offset++] = lenByte[0];
        sendBuf[offset++] = lenByte[1];

        if(ivData == null) {
            sendBuf[offset] = (byte) 0x00;
            offset++;
        } else {
            sendBuf[offset] = (byte) (ivData.length);
            offset++;
            System.arraycopy(ivData, 0, sendBuf, offset, ivData.length);
            offset += ivData.length;
        }

        System.arraycopy(palinData, 0, sendBuf, offset, palinData.length);
        offset += palinData.length;

        // For example, a CBC DES call with an 8-byte IV and 16 data bytes sends 4 + 2 + 1 + 8 + 16
        // = 31 bytes.
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, offset));
        if (rtn != 0) {
            LogUtils.debug("desEncryptByKey err {}", rtn);
            return null;
        }

        // Room for the status byte and a result as long as the padded input, with spare.
        byte[] ret = new byte[palinData.length + 32];
        rtn = mPinPadFrame.receiveFrame(ret, 3000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(ret, rtn);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(ds));
            // Status 0 returns the bytes after it, cut to the padded input length. A non-zero
            // status or no frame gives null.
            if (ret[0] == 0) {
                byte dst[] = new byte[palinData.length];
                System.arraycopy(ret, 1, dst, 0, dst.length);
                return dst;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Same layout as encryptByKey with command 0x95 for AES or 0x93 otherwise. One more byte,
     * mKeyIdx, follows the key slot, so the mode byte sits at index 4 and everything after it
     * shifts by one. kekIdx picks the key used: a master slot when keyTypeEnum is null, otherwise
     * that master's work slot. writeMasterKey with a KEK uses this path with its target index in
     * mKeyIdx, and calcByWorkKey passes 0 there.
     */
    private byte[] decryptByKey(int kekIdx, int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, WorkKeyTypeEnum keyTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] srcData) {
        byte[] sendBuf;
        int realIdx = 0;
        // The range check covers kekIdx only. mKeyIdx is sent as given, cut to one byte.
        if ((kekIdx > MASTER_KEY_MAX_IDX) || (kekIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", kekIdx);
            return null;
        }
        if (srcData == null || extPinPadCipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }

        int block = DES_LEN;
        if(keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            block = 16;
        }
        byte[] palinData = new byte[((srcData.length+block-1)/block)*block];
        System.arraycopy(srcData,0,palinData,0,srcData.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(palinData));

        sendBuf = new byte[palinData.length + 32];
        if (keyTypeEnum != null) {
            realIdx = getWorkIdxByMasterIdx(kekIdx, keyTypeEnum, true);
            LogUtils.debug("{} realIdx:{}", keyTypeEnum, realIdx);
            if (realIdx < 0) {
                return null;
            }
        } else {
            realIdx = kekIdx;
        }

        if(keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            sendBuf[0] = (byte) 0x95;
            if(ivData != null && ivData.length != block) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            sendBuf[0] = (byte) 0x93;
        }
        sendBuf[1] = (byte) ((keyTypeEnum == null ? 0 : 1));
        sendBuf[2] = (byte) realIdx;
        sendBuf[3] = (byte) mKeyIdx;
        int offset = 5;
        // Mode handling mirrors encryptByKey one position later: any mode other than CBC or ECB
        // puts the length at index 4.
        switch(extPinPadCipherModeEnum){
            case CBC:
                sendBuf[4] = 0x01; //! 0:ECB 1:CBC
                break;
            case ECB:
                sendBuf[4] = 0x00; //! 0:ECB 1:CBC
                ivData = null;
                break;
            default:
                offset = 4;
                break;
        }

        byte[] lenByte = ByteUtils.short2ByteArrayHigh((short)palinData.length);
        sendBuf[offset++] = lenByte[0];
        sendBuf[offset++] = lenByte[1];

        if(ivData == null) {
            sendBuf[offset] = (byte) 0x00;
            offset++;
        } else {
            sendBuf[offset] = (byte) (ivData.length);
            offset++;
            System.arraycopy(ivData, 0, sendBuf, offset, ivData.length);
            offset += ivData.length;
        }

        System.arraycopy(palinData, 0, sendBuf, offset, palinData.length);
        offset += palinData.length;

        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, offset));
        if (rtn != 0) {
            LogUtils.debug("desEncryptByKey err {}", rtn);
            return null;
        }

        byte[] ret = new byte[palinData.length + 32];
        rtn = mPinPadFrame.receiveFrame(ret, 3000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(ret, rtn);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(ds));
            // Status 0 yields the padded-length bytes after it. writeMasterKey with a KEK only
            // tests this result for null.
            if (ret[0] == 0) {
                byte dst[] = new byte[palinData.length];
                System.arraycopy(ret, 1, dst, 0, dst.length);
                return dst;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Computes an 8-byte MAC with the 0xA6 command under the MAC slot of mKeyIdx. The data is
     * zero-padded to 8-byte blocks. Byte 2 is 0 for CBC and 1 for X919, followed by a zero, two
     * length bytes and another zero. A CBC cipher mode or any other MAC mode gives null; the MAC
     * is the 8 bytes after a status of 0.
     */
    private byte[] calcMacLenLess240(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] ivData,byte[] macData) {
        byte[] sendBuf;
        int realIdx = 0;
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || macData == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        // Only a CBC cipher mode is refused here; ECB and null both pass.
        if(cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }

        // (n+7)/8*8 pads to whole 8-byte blocks: 9 bytes become 16 and 8 stay 8.
        byte[] dstSrcData = new byte[((macData.length+7)/8)*8];
        System.arraycopy(macData,0,dstSrcData,0,macData.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(dstSrcData));

        sendBuf = new byte[dstSrcData.length + 32];
        realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        if (realIdx < 0) {
            return null;
        }

        sendBuf[0] = (byte) 0xa6;
        sendBuf[1] = (byte) (realIdx);

        switch (macAlgMode) {
            case CBC:
                sendBuf[2] = 0x00;
                break;
            case X919:
                sendBuf[2] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        sendBuf[3] = 0x00;

        byte[] calLen = ByteUtils.short2ByteArrayHigh((short) dstSrcData.length);
        sendBuf[4] = calLen[0];
        sendBuf[5] = calLen[1];
        sendBuf[6] = (byte) 0x00;

        System.arraycopy(dstSrcData, 0, sendBuf, 7, dstSrcData.length);

        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, (7 + dstSrcData.length)));
        if (rtn != 0) {
            LogUtils.debug("dukptGetKsn err {}", rtn);
            return null;
        }

        // The code reads 9 bytes from this buffer: the status, then 8 MAC bytes.
        byte[] recvRet = new byte[32];
        rtn = mPinPadFrame.receiveFrame(recvRet, 3000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[0] == 0) {
                byte mac[] = new byte[8];

                System.arraycopy(recvRet, 1, mac, 0, 8);
                return mac;
            }
        }
        return null;
    }

    /**
     * Resets the shared port settings to 38400 baud, parity 0, 8 data bits and 1 stop bit. It then
     * picks the port number from a model string read from system properties, falling back to the
     * product model property. One model maps to 101 and two others to 1. Any other string, the
     * empty default included, maps to 0.
     */
    private void initComCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);
        final String model = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        LogUtils.debug("current model:{}", model);
        if ("N86".equals(model)) {
            mCom = 101;
        } else if ("N82".equals(model) || "CT20".equals(model)) {
            mCom = 1;
        } else {
            mCom = 0;
        }
    }

    /**
     * Splits a reply into repeated items of a tag byte, one length byte and that many value bytes.
     * Each value becomes a String in the default charset, and a later duplicate tag replaces the
     * earlier one. Input longer than the 2048-byte buffer makes put throw, and a trailing item cut
     * short never reaches the map. For example, 00 03 'a' 'b' 'c' 01 01 'x' gives {0x00:"abc",
     * 0x01:"x"}.
     */
    public static Map<Byte, String> parseTlvData(byte[] responseData) {
        byte tag = 0x00;
        int step = 0;
        int len = 0;
        int offset = 0;
        byte[] buffer = null;

        ByteBuffer data = ByteBuffer.allocate(2048);
        data.put(responseData);
        Map<Byte, String> map = new HashMap<Byte, String>();
        ((Buffer) data).flip();
        while(data.hasRemaining()) {
            byte b = data.get();

            switch (step) {
                case 0:
                    offset = 0;
                    tag = b;
                    step++;
                    break;

                case 1:
                    // The length is the single byte after the tag, read unsigned (0x85 gives 133),
                    // because len is back at 0 after each finished item.
                    len = len << 8 | (b & 0xFF);
                    LogUtils.debug("rxLen = {}", len);
                    step++;
                    buffer = new byte[len];
                    offset = 0;
                    break;
                case 2:
                    if (buffer == null) {
                        LogUtils.debug("value is null");
                        return map;
                    }
                    buffer[offset++] = b;
                    if (offset >= len) {
                        // Values are decoded with the platform default charset.
                        String str = new String(buffer);
                        map.put(tag, str);
                        step = 0;
                        len = 0;
                    }
                    break;
            }
        }
        return map;
    }

    /**
     * Sends the 0x13/0x8c command with no payload. It then calls cancel on the framer regardless
     * of the send result.
     */
    @Override
    public void backToMainScreen() {
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x13, (byte) 0x8c, null);
        LogUtils.debug("CMD_CANCEL {}", rtn);
        mPinPadFrame.cancel();
    }

    /**
     * Sends the 7-byte 0x15/0xdc payload 01 10 10 12, a length of 1, 01, then the time cast to one
     * byte, so only its low 8 bits count (300 becomes 44). Send, acknowledgement and reply
     * failures are only logged. The method still reads the reply, clears the link and closes it.
     */
    @Override
    public void beep(int time) {
        byte[] sendBuf = new byte[128];
        sendBuf[0] = 0x01;
        sendBuf[1] = 0x10;  //opt
        sendBuf[2] = 0x10;  //mod
        sendBuf[3] = 0x12;  //cla

        sendBuf[4] = 0x01; //len
        sendBuf[5] = 0x01;
        sendBuf[6] = (byte) time;
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendBuf, 7));
        if (rtn != 0) {
            LogUtils.debug("beep1 send err {}", rtn);
        }

        // The wrapped 0x15/0xdc form is acknowledged by the pad before its reply frame, so the
        // acknowledgement is read first.
        rtn = mPinPadFrame.receiveAck(500);
        LogUtils.debug("receive ack ret:{}", rtn);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 500);
        LogUtils.debug("ret：{}", rtn);

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("beep1 response data:{}", ByteUtils.byteArray2HexString(ds));

        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Same payload as beep(int) with 0x21 in the last byte to switch on and 0x22 to switch off.
     * Errors are logged, not reported.
     */
    @Override
    public synchronized void beep(boolean beepSwitch) {
        byte[] sendBuf = new byte[128];
        sendBuf[0] = 0x01;
        sendBuf[1] = 0x10;  //opt
        sendBuf[2] = 0x10;  //mod
        sendBuf[3] = 0x12;  //cla

        sendBuf[4] = 0x01; //len
        sendBuf[5] = 0x01;
        if (beepSwitch) {
            sendBuf[6] = 0x21;
        } else {
            sendBuf[6] = 0x22;
        }
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendBuf, 7));
        if (rtn != 0) {
            LogUtils.debug("beep send err {}", rtn);
        }

        rtn = mPinPadFrame.receiveAck(500);
        LogUtils.debug("receive ack ret:{}", rtn);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 500);
        LogUtils.debug("ret：{}", rtn);

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("beep response data:{}", ByteUtils.byteArray2HexString(ds));

        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Stores a plaintext master key with the 0x90 command: type code, index, length, then the key.
     * For example, a 16-byte DES key at index 5 sends 90 01 05 10 and then the key, 20 bytes in
     * all. An invalid index, algorithm, key or length gives -2 and a failed send -1. Status 0
     * gives 0, any other status -1, and a receive result of 0 or below is returned unchanged.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, byte[] mk) {
        byte[] sendBuf = new byte[128];
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0) || (keyAlgTypeEnum == null)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mk == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        int mLen = mk.length;
        int type = getAlgType(keyAlgTypeEnum, mLen);
        if(type < 0) {
            return type;
        }

        sendBuf[0] = (byte)0x90;
        sendBuf[1] = (byte)type;
        sendBuf[2] = (byte)mKeyIdx;
        sendBuf[3] = (byte)mLen;

        System.arraycopy(mk, 0, sendBuf, 4, mLen);

        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, (4 + mLen)));
        if (rtn != 0) {
            LogUtils.debug("writeMasterKey err {}", rtn);
            return -1;
        }

        byte[] recvRet = new byte[32];
        rtn = mPinPadFrame.receiveFrame(recvRet, 1000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(ds));
            if(ds[0] == 0) {
                return 0;
            }
            return -1;
        }

        return rtn;
    }

    /**
     * Loads a master key sent encrypted under kekIdx by passing it to decryptByKey with
     * keyTypeEnum null and mKeyIdx as the target byte. The returned data is discarded; only
     * whether the pad answered with status 0 decides between 0 and -1. A kekIdx above 112 passes
     * the check here and is refused inside decryptByKey, giving -1.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, int kekIdx, byte[] ivData, byte[] mk) {
        if((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0) || (kekIdx < 0) || (keyAlgTypeEnum == null)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        } else if(mk == null) {
            LogUtils.debug("mk is null");
            return -2;
        }

        byte[] decrypted = decryptByKey(kekIdx, mKeyIdx, keyAlgTypeEnum, null, extPinPadCipherModeEnum, ivData, mk);
        if(decrypted != null) {
            return 0;
        }

        return -1;
    }

    /**
     * Stores a work key, encrypted under master key mKeyIdx, with the 0x91 command into the slot
     * getWorkIdxByMasterIdx assigns; for example, master 2 with PINKEY gives slot 9. The payload
     * is the type, the master index, the slot, 1 for CBC else 0, the key length, a zero, the IV
     * length, the IV when sent, and the key. Return codes follow the plain writeMasterKey.
     */
    @Override
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] wk) {
        byte[] sendBuf = new byte[128];

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0) || (keyAlgTypeEnum == null)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (wk == null) {
            LogUtils.debug("wk is null");
            return -2;
        }

        int wLen = wk.length;
        int type = getAlgType(keyAlgTypeEnum, wLen);
        if(type < 0) {
            return type;
        }
        int wKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, keyTypeEnum, true);
        LogUtils.debug("WKey realIndex:{}", wKeyIdx);
        if (wKeyIdx < 0) {
            return -2;
        }

        sendBuf[0] = (byte)0x91;
        sendBuf[1] = (byte)type;
        sendBuf[2] = (byte)mKeyIdx;    //! kek index
        sendBuf[3] = (byte)wKeyIdx;
        sendBuf[4] = (byte)((extPinPadCipherModeEnum == ExtPinPadCipherModeEnum.CBC) ? 1 : 0);
        sendBuf[5] = (byte)wLen;   //enk len
        sendBuf[6] = (byte)0x00;
        int pos = 8;

        // No IV goes out when it is null, empty or the mode is ECB. The IV-length byte is then 0
        // and the key starts at index 8.
        if (ivData == null || ivData.length == 0 || extPinPadCipherModeEnum == ExtPinPadCipherModeEnum.ECB) {
            sendBuf[7] = (byte)0x00;  //ivlen
        } else {
            sendBuf[7] = (byte)ivData.length;   //iv len
            System.arraycopy(ivData,0,sendBuf,8,ivData.length);
            pos += ivData.length;
        }
        System.arraycopy(wk, 0, sendBuf, pos, wLen);
        pos += wLen;

        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, pos));
        if (rtn != 0) {
            LogUtils.debug("writeWorkKey err {}", rtn);
            return -1;
        }

        byte[] recvRet = new byte[32];
        rtn = mPinPadFrame.receiveFrame(recvRet, 1000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("writeWorkKey返回数据:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[0] == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        return rtn;
    }

    /**
     * Passes keyTypeEnum null, so encryptByKey uses mKeyIdx itself as the master slot and sends
     * key kind 0.
     */
    @Override
    public byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData,byte[] srcData) {
        return encryptByKey(mKeyIdx,null, keyAlgTypeEnum, extPinPadCipherModeEnum, ivData, srcData);
    }

    /**
     * ENCRYPT goes to encryptByKey with the work key. Every other mode, null included, goes to
     * decryptByKey with mKeyIdx as the key index and 0 in the extra target byte.
     */
    @Override
    public byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum extPinPadCipherModeEnum, byte[] ivData, byte[] srcData, CalcModeEnum calcModeEnum) {
        if (srcData == null || keyTypeEnum == null || extPinPadCipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
            return encryptByKey(mKeyIdx, keyTypeEnum, keyAlgTypeEnum,extPinPadCipherModeEnum, ivData, srcData);
        } else {
            return decryptByKey(mKeyIdx, 0, keyAlgTypeEnum, keyTypeEnum, extPinPadCipherModeEnum, ivData, srcData);
        }
    }

    /**
     * Same request as calcMacLenLess240, but wrapped in the 0x15/0xdc form with the header 01 11
     * 10 32, which needs an acknowledgement before the reply. The result is every byte from index
     * 5 of the reply. It is returned only when the reply is longer than 8 bytes, so its length
     * follows the reply rather than being fixed at 8.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, ExtPinPadCipherModeEnum cipherModeEnum, byte[] ivData, byte[] macData) {
        byte[] sendBuf;
        int realIdx = 0;
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgMode);
        if (macAlgMode == null || macData == null) {
            LogUtils.error("parameter is null");
            return null;
        }

        if(cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }

        byte[] dstSrcData = new byte[((macData.length+7)/8)*8];
        System.arraycopy(macData,0,dstSrcData,0,macData.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(dstSrcData));

        sendBuf = new byte[dstSrcData.length + 32];
        realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        if (realIdx < 0) {
            return null;
        }

        sendBuf[0] = (byte) 0x01;
        sendBuf[1] = (byte) 0x11;
        sendBuf[2] = (byte) 0x10;
        sendBuf[3] = (byte) 0x32;
        sendBuf[4] = (byte) (realIdx);

        switch (macAlgMode) {
            case CBC:
                sendBuf[5] = 0x00;
                break;
            case X919:
                sendBuf[5] = 0x01;
                break;
            default:
                LogUtils.error("{} don't support", macAlgMode);
                return null;
        }
        sendBuf[6] = 0x00;

        byte[] calLen = ByteUtils.short2ByteArrayHigh((short) dstSrcData.length);
        sendBuf[7] = calLen[0];
        sendBuf[8] = calLen[1];
        sendBuf[9] = (byte) 0x00;

        System.arraycopy(dstSrcData, 0, sendBuf, 10, dstSrcData.length);

        // Payload length is the 10 header bytes plus the padded data, e.g. 10 + 16 = 26 for 9
        // input bytes.
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendBuf, (10 + dstSrcData.length)));
        if (rtn != 0) {
            LogUtils.debug("dukptGetKsn err {}", rtn);
            return null;
        }

        int res = mPinPadFrame.receiveAck(1000);
        if (res != 0) {
            LogUtils.error("receive ack error:{}", res);
            return null;
        }

        byte[] ret = new byte[64];
        rtn = mPinPadFrame.receiveFrame(ret, 3000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(ret, rtn);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(ds));
            // For example, a 13-byte reply yields 8 MAC bytes, indices 5 through 12.
            if (ds.length > 8) {
                byte[] mac = Arrays.copyOfRange(ds, 5, ds.length);
                return mac;
            }
        }
        return null;
    }

    /**
     * Starts PIN entry on the pad with the 0xA5 command and returns the result of sendFrameAsync;
     * the PIN block arrives later through commResultListener. An invalid index, lengths or
     * timeout, an empty card number or a missing PIN-key slot are reported twice, to the listener
     * with -2 and as the return value. A null listener only returns -2.
     */
    @Override
    public int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, PinAlgorithmModeEnum pinAlgMode, int minLen, int maxLen, String cardNo, int timeOut, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("inputPin-- mKeyIdx:{}", mKeyIdx);
        byte[] sendBuf;
        int realIdx = 0;
        int retCode;
        if (listener == null) {
            LogUtils.error("listener is null");
            return -2;
        }
        OnCommResultListener commResultListener = new OnCommResultListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                if (retCode != 0) {
                    listener.onInputPinResult(retCode, null);
                    return;
                }
                if (data != null) {
                    if (data[0] != 0x00) {
                        LogUtils.debug("PinPad_ Other");
                        listener.onInputPinResult(-7011, null);
                    } else {
                        LogUtils.debug("PinPad_Input OK");
                        if (data.length != 1) {
                            listener.onInputPinResult(0, Arrays.copyOfRange(data, 2, data.length));
                        } else {
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputPinResult(-7003, null);
                        }
                    }
                }
            }
        };
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }
        // PIN length must lie in 4..12 with min no greater than max. timeOut must be non-negative
        // and is sent as one byte, so values above 255 keep only their low 8 bits.
        if ((minLen > maxLen) || (minLen < 4) || (maxLen > 12) || (timeOut < 0) || TextUtils.isEmpty(cardNo)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }

        realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realIdx);
        if (realIdx < 0) {
            listener.onInputPinResult(-2, null);
            return -2;
        }

        sendBuf = new byte[128];
        Arrays.fill(sendBuf, (byte) 0);

        sendBuf[0] = (byte) 0xA5;
        // DES sends key type 0 and SM4 sends 3. AES and any other non-null value send 4, the same
        // codes getAlgType gives for 16-byte SM4 and AES keys.
        switch (keyAlgTypeEnum) {
            case DES:
                sendBuf[1] = 0x00;              //key type
                break;
            case SM4:
                sendBuf[1] = 0x03;              //key type
                break;
            default:
                sendBuf[1] = 0x04;              //key type
                break;
        }
        // The PIN format is sent as the enum's ordinal, so reordering PinAlgorithmModeEnum changes
        // what the pad receives.
        sendBuf[2] = (byte) pinAlgMode.ordinal();
        sendBuf[3] = (byte) realIdx;
        sendBuf[4] = (byte) minLen;
        sendBuf[5] = (byte) maxLen;
        sendBuf[6] = (byte) timeOut;
        sendBuf[7] = (byte) 0x01;              //AUTO ENT
        sendBuf[8] = (byte) 0x01;              //Send DDI function ret data
        // The card number goes out as UTF-8 behind a one-byte length, starting at index 10. A
        // number longer than 118 bytes does not fit the 128-byte buffer.
        byte[] bcardno = cardNo.getBytes(StandardCharsets.UTF_8);
        sendBuf[9] = (byte) bcardno.length;              //cardNo
        System.arraycopy(bcardno, 0, sendBuf, 10, bcardno.length);
        int offset = 10 + bcardno.length;

        // timeOut goes to sendFrameAsync as well as into the payload.
        retCode = mPinPadFrame.sendFrameAsync((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, offset), timeOut, commResultListener);
        LogUtils.debug("sendFrameData {}", retCode);
        return retCode;
    }

    /**
     * Asks with the 0x9F command whether a key is present. With keyTypeEnum null it checks master
     * slot mKeyIdx (flag byte 0); otherwise it checks the work slot from getWorkIdxByMasterIdx
     * (flag 1). The slot goes as 4 bytes from intToBytes2 at index 10, making a 14-byte payload.
     * Only a reply whose first byte is 0 returns true; send or receive failure returns false.
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum keyTypeEnum) {
        byte[] sendBuf;
        int realIdx = 0;
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }

        if (keyTypeEnum != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, keyTypeEnum, true);
            LogUtils.debug("{} realIdx:{}", keyTypeEnum, realIdx);
            if (realIdx < 0) {
                return false;
            }
        } else {
            realIdx = mKeyIdx;
        }
        sendBuf = new byte[128];
        byte[] idxBytes = ByteUtils.intToBytes2(realIdx);

        sendBuf[0] = (byte) 0x9F;
        sendBuf[1] = (byte) 0x00;
        sendBuf[2] = (byte) 0x00;
        sendBuf[3] = (byte) 0x00;
        sendBuf[4] = (byte) 0x01;
        sendBuf[5] = (byte) 0x08;
        sendBuf[6] = (byte) 0x00;
        sendBuf[7] = (byte) 0x00;
        sendBuf[8] = (byte) 0x00;
        sendBuf[9] = (byte) ((keyTypeEnum == null) ? 0 : 1);
        System.arraycopy(idxBytes, 0, sendBuf, 10, 4);
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, 14));
        if (rtn != 0) {
            LogUtils.debug("send data err: {}", rtn);
            return false;
        }

        byte[] recvRet = new byte[32];
        rtn = mPinPadFrame.receiveFrame(recvRet, 1000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(ds));
            return ds[0] == 0;
        }
        return false;
    }

    /**
     * Sends B1 with 0x03 when flag is true and 0x00 otherwise, waits for an acknowledgement, then
     * reads the reply. It returns 0 for status 0 and -1 for a send, acknowledgement or status
     * failure. A receive result of 0 or below is returned as is.
     */
    @Override
    public int extPinPadChangeMode(boolean flag) {
        byte[] sendBuf = new byte[128];

        sendBuf[0] = (byte) 0xB1;
        sendBuf[1] = (byte) ((flag) ? 0x03 : 0x00);
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, 2));
        if (rtn != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", rtn);
            return -1;
        }

        rtn = mPinPadFrame.receiveAck(500);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 3000);
        LogUtils.debug("ret：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(ds));
            // Display-class replies carry their status in byte 1, not byte 0.
            if (ds[1] == 0x00) {
                return 0;
            }
            return -1;

        }

        return rtn;
    }

    /**
     * Sends the single byte 04 and reads the serial number as the 11 bytes at indices 2 to 12,
     * decoded in the default charset. A send or acknowledgement failure returns an empty string,
     * and no reply returns null.
     */
    @Override
    public String extPinPadGetSn() {
        String sn = null;
        byte[] sendBuf = new byte[16];
        byte[] ret = new byte[64];
        int rtn = 0;

        sendBuf[0] = (byte) 0x04;
        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, 1));
        if (rtn != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", rtn);
            return "";
        }

        rtn = mPinPadFrame.receiveAck(200);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
            return "";
        }
        rtn = mPinPadFrame.receiveFrame(ret, 1000);
        LogUtils.debug("ret：{}", rtn);

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(ds));

            // Bytes are taken from the 64-byte receive buffer, not the trimmed copy, so a reply
            // shorter than 13 bytes leaves trailing zero characters in the string.
            sn = new String(Arrays.copyOfRange(ret, 2, 13));
        }

        return sn;
    }

    /**
     * Requests device information in the 0x15/0xdc form with the header 01 10 10 18 and a zero
     * length, waiting up to 10 s for the reply. Send and acknowledgement failures are only logged.
     * The first 4 reply bytes are skipped and the rest is parsed by parseTlvData. Tags 0x00, 0x01,
     * 0x03 and 0x06 fill the boot, core, app and hardware versions, and a missing tag leaves its
     * field null. A reply of 4 bytes or fewer, or none at all, gives null.
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {
        byte[] sendBuf = new byte[128];
        sendBuf[0] = (byte) 0x01;
        sendBuf[1] = (byte) 0x10;  //opt
        sendBuf[2] = (byte) 0x10;  //mod
        sendBuf[3] = (byte) 0x18;  //cla

        sendBuf[4] = 0x00; //len

        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendBuf, 5));
        if (rtn != 0) {
            LogUtils.debug("pinPadDisp err {}", rtn);
        }

        rtn = mPinPadFrame.receiveAck(500);
        LogUtils.debug("receive ack ret:{}", rtn);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] ret = new byte[128];
        rtn = mPinPadFrame.receiveFrame(ret, 10000);
        LogUtils.debug("ret：{}", rtn);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("DeviceInfo response data:{}", ByteUtils.byteArray2HexString(ds));
            if (ds.length > 4) {
                byte[] dst = Arrays.copyOfRange(ds, 4, ds.length);
                Map<Byte, String> map = parseTlvData(dst);
                for (Byte b : map.keySet()) {
                    String str = map.get(b);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{b.byteValue()}), str);
                }
                ExtPinPadInfoEntity info = new ExtPinPadInfoEntity();
                info.setBootVersion(map.get((byte) 0x00));
                info.setCoreVersion(map.get((byte) 0x01));
                info.setAppVersion(map.get((byte) 0x03));
                info.setHardwareVersion(map.get((byte) 0x06));
                return info;
            }
        }

        return null;
    }

    /**
     * Rebuilds the shared link. Null settings restore the defaults through initComCfg. Otherwise
     * baud, data and stop bits are copied, and parity 'n' maps to 0, 'e' to 2 and any other
     * letter, 'N' included, to 1. It then sets the port to com, drops any delegated link and
     * creates a new framer for this instance. Because mCom is assigned after initComCfg, the com
     * given here wins over the model default.
     */
    @Override
    public void initExtPinPad(int com, SerialCfgEntity entity) {
        if (entity == null) {
            initComCfg();
        } else {
            mComCfg.setBaud(entity.getBaudRate());
            switch (entity.getParity()) {
                case 'n':
                    mComCfg.setParity(0);
                    break;
                case 'e':
                    mComCfg.setParity(2);
                    break;
                default:
                    mComCfg.setParity(1);
                    break;
            }
            mComCfg.setDatabits(entity.getDataBits());
            mComCfg.setStopbits(entity.getStopBits());
        }
        mCom = com;
        mCommDevice = null;
        mPinPadFrame = new PinPadComm(mCommInterface);
    }

    /**
     * Sends B0 FF to clear the display. Failures are only logged and nothing is returned.
     */
    @Override
    public void lcdClean() {
        byte[] sendBuf = new byte[128];
        int rtn = 0;

        sendBuf[0] = (byte) 0xB0;    //tag
        sendBuf[1] = (byte) 0xFF;

        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, 2));
        if (rtn != 0) {
            LogUtils.debug("lcdClean err {}", rtn);
        }

        rtn = mPinPadFrame.receiveAck(500);
        LogUtils.debug("receive ack ret:{}", rtn);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 1000);
        LogUtils.debug("接收数据：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("lcdClean return data:{}", ByteUtils.byteArray2HexString(ds));
        } else {
            LogUtils.error("lcdClean receive data error");
        }
    }

    /**
     * Writes text at a 1-based line, sent as line - 1, and at column col. In positive mode the
     * style byte is 0x04 for left, 0x10 for right and 0x08 for any other alignment; other display
     * modes send each value plus one. A reverse flag, the text and a zero terminator follow.
     * Returns 0 when reply byte 1 is 0, -1 on a send, acknowledgement or status failure, and the
     * receive result when no frame arrives.
     */
    @Override
    public int lcdShowText(int line, int col, boolean reverse, LcdDisplayModeEnum displayMode, LcdAlignEnum align, byte[] text) {
        byte[] sendBuf = new byte[128];
        int rtn = 0;

        if ((line < 1) || (text == null)) {
            return -2;
        }
        sendBuf[0] = (byte) 0xA0;    //tag
        sendBuf[1] = (byte) (line - 1); //line
        sendBuf[2] = (byte) col;     //col

        if (displayMode == null || displayMode == LcdDisplayModeEnum.POSITIVE) {
            switch (align) {
                case LEFT:
                    sendBuf[3] = 0x04;
                    break;
                default:
                    sendBuf[3] = 0x08;
                    break;
                case RIGHT:
                    sendBuf[3] = 0x10;
                    break;
            }
        } else {
            switch (align) {
                case LEFT:
                    sendBuf[3] = 0x05;
                    break;
                default:
                    sendBuf[3] = 0x09;
                    break;
                case RIGHT:
                    sendBuf[3] = 0x11;
                    break;
            }
        }

        if (reverse) {
            sendBuf[4] = (byte) 0x01;
        } else {
            sendBuf[4] = (byte) 0x00;
        }

        // Text longer than 122 bytes overruns the 128-byte buffer, and arraycopy throws.
        System.arraycopy(text, 0, sendBuf, 5, text.length);
        int pos = 5 + text.length;
        sendBuf[pos] = 0x00;
        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, pos + 1));
        if (rtn != 0) {
            LogUtils.debug("pinPadDisp err {}", rtn);
            return -1;
        }

        rtn = mPinPadFrame.receiveAck(500);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 10000);
        LogUtils.debug("接收数据：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[1] == 0) {
                return 0;
            }
            return -1;

        } else {
            LogUtils.error("receive data error");
            return rtn;
        }
    }

    /**
     * Shows an image file stored on the pad. The payload is A1, then x, y, width and height as 4
     * bytes each from intToBytes2, then the file name in the default charset and a zero
     * terminator. Negative geometry or an empty name gives -2. The result is read from reply byte
     * 1 as in lcdShowText, after an acknowledgement wait of up to 3 s.
     */
    @Override
    public int lcdShowImage(int x, int y, int imageWidth, int imageHeight, String filename) {
        byte[] sendBuf = new byte[256];
        int rtn = 0;

        if ((x < 0) || (y < 0) || (imageWidth < 0) || (imageHeight < 0) || TextUtils.isEmpty(filename)) {
            return -2;
        }

        sendBuf[0] = (byte) 0xA1;    //tag
        byte[] bX = ByteUtils.intToBytes2(x);
        byte[] bY = ByteUtils.intToBytes2(y);
        byte[] bW = ByteUtils.intToBytes2(imageWidth);
        byte[] bH = ByteUtils.intToBytes2(imageHeight);

        System.arraycopy(bX, 0, sendBuf, 1, 4);
        System.arraycopy(bY, 0, sendBuf, 5, 4);
        System.arraycopy(bW, 0, sendBuf, 9, 4);
        System.arraycopy(bH, 0, sendBuf, 13, 4);

        byte[] bFile = filename.getBytes();
        System.arraycopy(bFile, 0, sendBuf, 17, bFile.length);
        int pos = 17 + bFile.length;
        sendBuf[pos] = 0x00;
        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, pos + 1));
        if (rtn != 0) {
            LogUtils.debug("pinPadDisp err {}", rtn);
            return -1;
        }
        rtn = mPinPadFrame.receiveAck(3000);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 10000);
        LogUtils.debug("接收数据：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[1] == 0) {
                return 0;
            }
            return -1;

        } else {
            LogUtils.error("receive data error");
            return rtn;
        }
    }

    /**
     * Starts amount entry with B2. The payload is the 0-based line, the number of decimal places,
     * a minimum and a maximum of 6 bytes each, and the style byte chosen as in lcdShowText, 16
     * bytes in all. It blocks up to timeOut seconds for the reply and returns its raw bytes as a
     * hex string. Invalid input, a failed send or no reply give an empty string.
     */
    @Override
    public String inputAmount(int line, int keepLen, LcdDisplayModeEnum displayMode, LcdAlignEnum align, int timeOut) {
        String amount = "";
        byte[] sendBuf = new byte[128];

        if ((line < 1) || (keepLen < 0)) {
            LogUtils.error("Parameter invalid");
            return amount;
        }
        sendBuf[0] = (byte) 0xB2;    //tag
        sendBuf[1] = (byte) (line - 1); //line
        sendBuf[2] = (byte) keepLen;     //小数位

        // Each 12-digit hex string becomes 6 bytes, so the style byte lands at 3 + 6 + 6 = 15.
        byte[] minAmount = ByteUtils.hexString2ByteArray("000000000000");
        byte[] maxAmount = ByteUtils.hexString2ByteArray("999999999999");

        System.arraycopy(minAmount, 0, sendBuf, 3, minAmount.length);
        int offset = 3 + minAmount.length;
        System.arraycopy(maxAmount, 0, sendBuf, offset, maxAmount.length);
        offset += maxAmount.length;

        if (displayMode == null || displayMode == LcdDisplayModeEnum.POSITIVE) {
            switch (align) {
                case LEFT:
                    sendBuf[offset] = 0x04;
                    break;
                default:
                    sendBuf[offset] = 0x08;
                    break;
                case RIGHT:
                    sendBuf[offset] = 0x10;
                    break;
            }
        } else {
            switch (align) {
                case LEFT:
                    sendBuf[offset] = 0x05;
                    break;
                default:
                    sendBuf[offset] = 0x09;
                    break;
                case RIGHT:
                    sendBuf[offset] = 0x11;
                    break;
            }
        }
        offset++;

        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, offset));
        if (rtn != 0) {
            LogUtils.debug("inputAmount err {}", rtn);
            return amount;
        }

        byte[] ret = new byte[16];
        // timeOut is in seconds and the framer takes milliseconds, so 30 becomes 30000.
        rtn = mPinPadFrame.receiveFrame(ret, timeOut * 1000);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(ds));
            amount = ByteUtils.byteArray2HexString(ds);
        } else {
            LogUtils.error("receive data error");
        }

        return amount;
    }

    /**
     * Runs the same B2 exchange on an executor thread and reports through the listener. This form
     * takes no display mode and always sends the positive style codes. Invalid parameters give -2
     * and a failed send -4002. A receive result of -3 is passed on, any other failure gives -1,
     * and success gives 0 with the reply as a hex string.
     */
    @Override
    public void inputAmount(int line, int keepLen, LcdAlignEnum align, final int timeout, final OnExtPinPadInputAmountListener listener) {
        LogUtils.debug("inputAmount line:{} decimalDigit:{} timeout:{}", line, keepLen, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputAmountListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendBuf = new byte[128];
                int retCode = 0;

                // Checks run inside the task, so even a parameter error reaches the listener from
                // the executor thread, not the caller's.
                if ((line < 1) || (keepLen < 0) || (timeout < 0)) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputAmountResult(-2, "");
                    return;
                }
                sendBuf[0] = (byte) 0xB2;    //tag
                sendBuf[1] = (byte) (line - 1); //line
                sendBuf[2] = (byte) keepLen;     //小数位

                byte[] minAmount = ByteUtils.hexString2ByteArray("000000000000");
                byte[] maxAmount = ByteUtils.hexString2ByteArray("999999999999");

                System.arraycopy(minAmount, 0, sendBuf, 3, minAmount.length);
                int offset = 3 + minAmount.length;
                System.arraycopy(maxAmount, 0, sendBuf, offset, maxAmount.length);
                offset += maxAmount.length;

                switch (align) {
                    case LEFT:
                        sendBuf[offset] = 0x04;
                        break;
                    default:
                        sendBuf[offset] = 0x08;
                        break;
                    case RIGHT:
                        sendBuf[offset] = 0x10;
                        break;
                }
                offset++;

                retCode = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, offset));
                if (retCode != 0) {
                    LogUtils.error("inputAmount sendData error:{}", retCode);
                    listener.onInputAmountResult(-4002, "");
                    return;
                }

                byte[] ret = new byte[16];
                retCode = mPinPadFrame.receiveFrame(ret, timeout * 1000);

                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (retCode > 0) {
                    byte[] ds = new byte[retCode];
                    System.arraycopy(ret, 0, ds, 0, retCode);
                    LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(ds));
                    listener.onInputAmountResult(0, ByteUtils.byteArray2HexString(ds));
                } else {
                    LogUtils.error("receive data error:{}", retCode);
                    if (retCode == -3) {
                        listener.onInputAmountResult(-3, "");
                    }else {
                        listener.onInputAmountResult(-1, "");
                    }
                }
            }
        });
    }

    /**
     * Starts text entry with B8, the 0-based line and a style byte, on an executor thread, and
     * returns 0 at once when a listener is given. INVERSE selects the odd style codes; every other
     * mode, null included, selects the even ones. The result is the reply after its first byte,
     * decoded in the default charset and trimmed. Error codes match the async inputAmount.
     */
    @Override
    public int inputText(int line, LcdDisplayModeEnum displayMode, LcdAlignEnum align, final int timeout, final OnExtPinPadInputTextListener listener) {
        LogUtils.debug("inputText line:{} alignEnum:{} timeout:{}", line, align, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputTextListener is null");
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendBuf = new byte[128];
                int retCode = 0;

                if ((line < 1) || (timeout < 0)) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputTextResult(-2, "");
                    return;
                }
                sendBuf[0] = (byte) 0xB8;    //tag
                sendBuf[1] = (byte) (line - 1); //line

                if (displayMode == LcdDisplayModeEnum.INVERSE) {
                    switch (align) {
                        case LEFT:
                            sendBuf[2] = 0x05;
                            break;
                        default:
                            sendBuf[2] = 0x09;
                            break;
                        case RIGHT:
                            sendBuf[2] = 0x11;
                            break;
                    }
                } else {
                    switch (align) {
                        case LEFT:
                            sendBuf[2] = 0x04;
                            break;
                        default:
                            sendBuf[2] = 0x08;
                            break;
                        case RIGHT:
                            sendBuf[2] = 0x10;
                            break;
                    }
                }

                retCode = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, 3));
                if (retCode != 0) {
                    LogUtils.error("inputText sendData error:{}", retCode);
                    listener.onInputTextResult(-4002, "");
                    return;
                }

                byte[] ret = new byte[128];
                retCode = mPinPadFrame.receiveFrame(ret, timeout * 1000);
                LogUtils.debug("inputText receiveFrameData ret:{}", retCode);

                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (retCode > 0) {
                    // The first reply byte is skipped as the result code; a 9-byte reply leaves 8
                    // text bytes.
                    byte[] ds = new byte[retCode - 1];      //first byte is result
                    System.arraycopy(ret, 1, ds, 0, retCode - 1);
                    LogUtils.debug("text:{}", new String(ds).trim());
                    listener.onInputTextResult(0, new String(ds).trim());
                } else {
                    LogUtils.error("receive data error:{}", retCode);
                    if (retCode == -3) {
                        listener.onInputTextResult(-3, "");
                    }else {
                        listener.onInputTextResult(-1, "");
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Sends B3 with the count and the key codes on an executor thread. Null or empty codes, or a
     * negative timeout, give -2 with 0xFF as the key; a failed send gives -4002. A receive result
     * of -3 is passed on and other failures give -1. When a reply arrives, its first byte is
     * reported as the key with code 0.
     */
    @Override
    public void extPinPadKeyEcho(byte[] keyCodes, int timeout, final OnExtPinPadKeyEchoListener listener) {
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(keyCodes), timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendBuf = new byte[128];
                int rtn = 0;

                if ((keyCodes == null) || (keyCodes.length == 0) || (timeout < 0)) {
                    listener.onKeyEchoResult(-2, (byte) 0xFF);
                    return;
                }
                sendBuf[0] = (byte) 0xB3;    //tag
                sendBuf[1] = (byte) keyCodes.length; //len

                System.arraycopy(keyCodes, 0, sendBuf, 2, keyCodes.length);
                int offset = 2 + keyCodes.length;

                rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, offset));
                if (rtn != 0) {
                    LogUtils.debug("pinPadKeyCallBack err {}", rtn);
                    listener.onKeyEchoResult(-4002, (byte) 0xFF);
                    return;
                }
                byte[] ret = new byte[16];
                rtn = mPinPadFrame.receiveFrame(ret, timeout * 1000);
                LogUtils.debug("receive data ret:{}", rtn);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (rtn > 0) {
                    byte[] ds = new byte[rtn]; //first byte is result
                    System.arraycopy(ret, 0, ds, 0, rtn);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(ds));
                    listener.onKeyEchoResult(0, ret[0]);
                } else {
                    if (rtn == -3) {
                        listener.onKeyEchoResult(-3, (byte) 0xFF);
                    } else {
                        listener.onKeyEchoResult(-1, (byte) 0xFF);
                    }
                }
            }
        });
    }

    /**
     * Blocking form of the key echo without parameter checks. Returns -1 when the send fails, the
     * reply's first byte as a signed value when one arrives (0x80 and above come back negative),
     * or the receive result of 0 or below.
     */
    @Override
    public int extPinPadKeyEcho(byte[] keyCodes, int timeout) {
        byte[] sendBuf = new byte[128];
        int rtn = 0;

        sendBuf[0] = (byte) 0xB3;
        sendBuf[1] = (byte) keyCodes.length;

        System.arraycopy(keyCodes, 0, sendBuf, 2, keyCodes.length);
        int offset = 2 + keyCodes.length;

        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, offset));
        if (rtn != 0) {
            LogUtils.debug("pinPadKeyCallBack err {}", rtn);
            return -1;
        }
        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, timeout * 1000);
        LogUtils.debug("receive data ret:{}", rtn);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn]; //first byte is result
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(ds));
            return ret[0];
        }

        return rtn;
    }

    /**
     * Reads the current KSN of a DUKPT key with A8: key system 0, the algorithm's ordinal, then
     * the index as a group byte and a position. Indices 0..9 go as group 0 and indices from 10 on
     * as group 1 with 10 subtracted, so 13 sends 01 03. The reply is status, length, KSN; status 0
     * returns that many bytes, and anything else returns null.
     */
    @Override
    public byte[] dukptGetKsn(int mKeyIdx, DukptAlgorithmModeEnum algType) {
        byte[] sendBuf = new byte[128];
        int rtn = 0;
        byte[] data = null;
        LogUtils.debug("dukptGetKsn keyIndex:{} algType:{} ", mKeyIdx, algType);
        if ((algType == null) || mKeyIdx < 0) {
            LogUtils.error("Parameters invalid");
            return data;
        }

        sendBuf[0] = (byte) 0xA8;
        sendBuf[1] = (byte) 0x00;   //key system type
        sendBuf[2] = (byte) algType.ordinal();
        if (mKeyIdx < 10) {
            sendBuf[3] = (byte) 0;
            sendBuf[4] = (byte) mKeyIdx;
        } else {
            sendBuf[3] = (byte) 1;
            sendBuf[4] = (byte) (mKeyIdx - 10);
        }

        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, 5));
        if (rtn != 0) {
            LogUtils.debug("dukptGetKsn err {}", rtn);
            return data;
        }

        byte[] recvRet = new byte[32];
        rtn = mPinPadFrame.receiveFrame(recvRet, 10000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("dukptGetKsn返回数据:{}", ByteUtils.byteArray2HexString(ds));
            if (recvRet[0] == 0x00) {
                // The KSN length comes from reply byte 1 and must fit in the 30 bytes after it in
                // the 32-byte buffer.
                data = new byte[recvRet[1]];
                System.arraycopy(recvRet, 2, data, 0, recvRet[1]);
                return data;
            }
        }

        return data;
    }

    /**
     * Loads a DUKPT key with A7: key system 0, the algorithm ordinal, the AES key type value, 1
     * for IPEK and 2 otherwise, and the split index as in dukptGetKsn. The key and the KSN follow,
     * each behind a one-byte length. For example, a 16-byte IPEK with a 10-byte KSN sends 8 + 16 +
     * 1 + 10 = 35 bytes. Status 0 gives 0, another status or a failed send -1, and no reply the
     * receive result.
     */
    @Override
    public int dukptInjectKey(int mKeyIdx, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyTypeEnum,
                                    DukptKeyTypeEnum dukptType, byte[] key, byte[] ksn) {
        byte[] sendBuf = new byte[128];
        int rtn = 0;

        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}", mKeyIdx, algType, keyTypeEnum, dukptType);

        if ((algType == null) || (keyTypeEnum == null) || (dukptType == null)) {
            return -2;
        }

        sendBuf[0] = (byte) 0xA7;
        sendBuf[1] = (byte) 0x00;
        sendBuf[2] = (byte) (algType.ordinal());
        sendBuf[3] = (byte) keyTypeEnum.getValue();
        // Every key type other than IPEK is sent as 2.
        sendBuf[4] = (byte) ((dukptType == DukptKeyTypeEnum.IPEK) ? 0x01 : 0x02);
        if (mKeyIdx < 10) {
            sendBuf[5] = (byte) 0;
            sendBuf[6] = (byte) mKeyIdx;
        } else {
            sendBuf[5] = (byte) 1;
            sendBuf[6] = (byte) (mKeyIdx - 10);
        }

        sendBuf[7] = (byte) key.length;
        System.arraycopy(key, 0, sendBuf, 8, key.length);
        int offset = 8 + key.length;

        sendBuf[offset++] = (byte) ksn.length;
        System.arraycopy(ksn, 0, sendBuf, offset, ksn.length);
        offset += ksn.length;

        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, offset));
        if (rtn != 0) {
            LogUtils.debug("dukptInjectKey err: {}", rtn);
            return -1;
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 10000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(ret, rtn);
            LogUtils.debug("注入DUKPT返回:{}", ByteUtils.byteArray2HexString(ds));
            if (ret[0] == 0x00) {
                return 0;
            }
            return -1;
        }

        return rtn;
    }

    /**
     * Advances the KSN with A9, using the same header as dukptGetKsn plus a trailing 01. The
     * accepted indices 0..19 are exactly the two groups of ten that the group byte addresses.
     */
    @Override
    public int dukptIncreaseKsn(int mKeyIdx, DukptAlgorithmModeEnum algType) {
        byte[] sendBuf = new byte[128];
        int rtn = 0;
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", mKeyIdx, algType);
        if (algType == null || mKeyIdx < 0 || mKeyIdx > 19) {
            return -2;
        }
        sendBuf[0] = (byte) 0xA9;
        sendBuf[1] = (byte) 0x00;   //key system type
        sendBuf[2] = (byte) (algType.ordinal());
        if (mKeyIdx < 10) {
            sendBuf[3] = (byte) 0;
            sendBuf[4] = (byte) mKeyIdx;
        } else {
            sendBuf[3] = (byte) 1;
            sendBuf[4] = (byte) (mKeyIdx - 10);
        }
        sendBuf[5] = 0x01;

        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, 6));
        if (rtn != 0) {
            LogUtils.debug("dukptIncreaseKsn err {}", rtn);
            return -1;
        }
        byte[] recvRet = new byte[16];
        rtn = mPinPadFrame.receiveFrame(recvRet, 10000);
        LogUtils.debug("receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(recvRet, rtn);
            LogUtils.debug("dukptIncreaseKsn结果:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[0] == 0) {
                return 0;
            }
            return -1;
        } else {
            return rtn;
        }
    }

    /**
     * Checks pinAlg 0..2, pinWorkMode 0..4, a non-negative dukptAlgMode, a non-empty card number,
     * min no greater than max, and content; any failure returns -2. Otherwise it returns 0 at once
     * and runs the AD exchange and the listener call on an executor thread. The payload carries
     * these codes, the split key index, a zero after-input key count, the card number, both
     * lengths, a one-byte timeout, an alignment code (LEFT 0, CENTER 1, any other 2), the 0-based
     * line and the prompt bytes.
     */
    @Override
    public int dukptInputPin(final int mKeyIdx, int pinAlg, int pinWorkMode, final int dukptAlgMode, final String cardNo, final int minLen, final int maxLen, final int timeOut, LcdAlignEnum align, final int line, final byte[] content, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{}", mKeyIdx, pinAlg, pinWorkMode, dukptAlgMode);
        if (pinAlg < 0 || pinAlg > 2 || pinWorkMode < 0 || pinWorkMode > 4 || dukptAlgMode < 0 || TextUtils.isEmpty(cardNo) || minLen > maxLen || content == null) {
            return -2;
        }
        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", align, line, new String(content));
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendBuf = new byte[256];
                int retCode = 0;
                sendBuf[0] = (byte) 0xAD;
                sendBuf[1] = (byte) 0x00;   //key system type
                sendBuf[2] = (byte) (pinAlg);
                sendBuf[3] = (byte) pinWorkMode;
                sendBuf[4] = (byte) dukptAlgMode;
                sendBuf[5] = 0x01;
                if (mKeyIdx < 10) {
                    sendBuf[6] = (byte) 0;
                    sendBuf[7] = (byte) mKeyIdx;
                } else {
                    sendBuf[6] = (byte) 1;
                    sendBuf[7] = (byte) (mKeyIdx - 10);
                }

                sendBuf[8] = (byte) 0;             //afterInput keyNumber

                int pos = 9;
                int cardLen = cardNo.length();
                sendBuf[pos] = (byte) cardLen;
                pos++;
                System.arraycopy(cardNo.getBytes(), 0, sendBuf, pos, cardLen);
                pos += cardLen;

                sendBuf[pos++] = (byte) minLen;
                sendBuf[pos++] = (byte) maxLen;

                // The timeout is cut to one byte here, while the reply wait below uses timeOut *
                // 1000 ms in full.
                sendBuf[pos++] = (byte) timeOut;
                switch (align) {
                    case LEFT:
                        sendBuf[pos++] = (byte) 0;
                        break;
                    case CENTER:
                        sendBuf[pos++] = (byte) 1;
                        break;
                    default:
                        sendBuf[pos++] = (byte) 2;
                        break;
                }
                sendBuf[pos++] = (byte) (line - 1);

                sendBuf[pos++] = (byte) content.length;
                System.arraycopy(content, 0, sendBuf, pos,content.length);
                pos += content.length;

                // Stale bytes are cleared before sending, so the acknowledgement and reply read
                // next start from this command's traffic.
                mCommInterface.commClearBuffer();
                retCode = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, pos));
                if (retCode != 0) {
                    LogUtils.debug("dukptInputPin err: {}", retCode);
                    listener.onInputPinResult(-1, null);
                    return;
                }
                retCode = mPinPadFrame.receiveAck(3000);
                if (retCode != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }
                byte[] ret = new byte[32];
                retCode = mPinPadFrame.receiveFrame(ret, timeOut * 1000);
                LogUtils.debug("receiveFrameData ret:{}", retCode);
                // The port is closed before the result is reported, so a call the listener
                // starts next finds it free.
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                // Status 0 with data gives the PIN block, whose length is byte 1. A bare status
                // byte gives -7003 and another status -1. A receive result of -3 is passed on, and
                // any other failure becomes -6.
                if (retCode > 0) {
                    byte[] ds = Arrays.copyOf(ret, retCode);
                    LogUtils.debug("InputPin return data:{}", ByteUtils.byteArray2HexString(ds));
                    if (ds[0] == 0) {
                        if (ds.length != 1) {
                            byte[] data = new byte[ds[1]];
                            System.arraycopy(ds, 2, data, 0, ds[1]);
                            listener.onInputPinResult(0, data);
                        } else {
                            listener.onInputPinResult(-7003, null);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if (retCode == -3) {
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
            }
        });
        return 0;
    }

    /**
     * Encrypts with a DUKPT key via AC. DES pads to 8-byte blocks and sends 0; every other
     * algorithm pads to 16 bytes and sends 1. Then come the split index, a mode byte, 0x05 for AES
     * or 0x00 otherwise, the IV with its length, two length bytes and the data. The reply is
     * status, a two-byte length and that many result bytes.
     */
    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptAlgorithmModeEnum algType,ExtPinPadCipherModeEnum cipherModeEnum, byte[] ivData, byte[] srcData) {
        byte[] sendBuf;
        int rtn = 0;
        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ", mKeyIdx, algType, cipherModeEnum, ByteUtils.byteArray2HexString(ivData));
        if ((algType == null) || (cipherModeEnum == null) || srcData == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        // 64 spare bytes cover the 8 header bytes, a 16-byte IV, the two length bytes and up to 15
        // padding bytes.
        sendBuf = new byte[srcData.length + 64];

        sendBuf[0] = (byte) 0xAC;
        sendBuf[1] = (byte) 0x00;

        byte[] dstSrcData;
        if(algType == DukptAlgorithmModeEnum.DES) {
            sendBuf[2] = (byte) 0x00;
            dstSrcData = new byte[((srcData.length+7)/8)*8];
        } else {
            sendBuf[2] = (byte) 0x01;
            // For example, 20 input bytes become 32 under AES and 24 under DES.
            dstSrcData = new byte[((srcData.length+15)/16)*16];
        }

        System.arraycopy(srcData,0,dstSrcData,0,srcData.length);

        if (mKeyIdx < 10) {
            sendBuf[3] = (byte) 0;
            sendBuf[4] = (byte) mKeyIdx;
        } else {
            sendBuf[3] = (byte) 1;
            sendBuf[4] = (byte) (mKeyIdx - 10);
        }
        // ECB sends mode 0 with 8 zero IV bytes whatever was given. Any other mode, null excluded
        // by the check above, sends mode 1 with the given IV, or with 8 (DES) or 16 zero bytes
        // when it is null or empty.
        switch (cipherModeEnum){
            default:
                if(ivData == null || ivData.length == 0) {
                    ivData = (algType == DukptAlgorithmModeEnum.DES) ? new byte[DES_LEN] : new byte[DES_LEN*2];
                }
                sendBuf[5] = (byte) 0x01;
                break;
            case ECB:
                sendBuf[5] = (byte) 0x00;
                ivData = new byte[DES_LEN];
                break;
        }
        if(algType == DukptAlgorithmModeEnum.AES) {
            sendBuf[6] = 0x05;
        } else {
            sendBuf[6] = 0x00;
        }
        sendBuf[7] = (byte) (ivData.length);
        final int offset = 8;
        System.arraycopy(ivData, 0, sendBuf, offset, ivData.length);
        int pos = offset + ivData.length;
        byte[] calLen = ByteUtils.short2ByteArrayHigh((short) dstSrcData.length);
        sendBuf[pos++] = calLen[0];
        sendBuf[pos++] = calLen[1];
        System.arraycopy(dstSrcData, 0, sendBuf, pos, dstSrcData.length);
        pos += dstSrcData.length;
        mCommInterface.commClearBuffer();
        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, pos));
        if (rtn != 0) {
            LogUtils.debug("dukptEncrypt send error: {}", rtn);
            return null;
        }
        byte[] ret = new byte[dstSrcData.length + 64];
        rtn = mPinPadFrame.receiveFrame(ret, 3000);
        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(ret, rtn);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[0] == 0x00) {
                // The result length comes from bytes 1 and 2 through byte2int, and that many bytes
                // are copied from index 3.
                int retLen = ByteUtils.byte2int(ds[1], ds[2]);
                byte[] dst = new byte[retLen];
                System.arraycopy(ds, 3, dst, 0, dst.length);
                return dst;
            }
        }

        return null;
    }

    /**
     * Computes a MAC with a DUKPT key in the 0x15/0xdc form, header 01 11 10 31. The payload is
     * key system 0, 0 for DES or 1 otherwise (with matching 8- or 16-byte zero padding), the AES
     * key type value, the split index, a MAC mode byte, 0x03 for AES or 0x00, two length bytes and
     * the data. MAC9606 and null inputs are refused with null.
     */
    @Override
    public byte[] dukptCalcMac(int mKeyIdx, DukptAlgorithmModeEnum algType,DukptAESGenerateKeyTypeEnum keyTypeEnum, MacAlgorithmModeEnum macAlgMode, byte[] macData) {
        byte[] sendBuf;
        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", mKeyIdx, algType, keyTypeEnum, macAlgMode);
        if ((algType == null) || (keyTypeEnum == null) || (macAlgMode == null) ||(macAlgMode == MacAlgorithmModeEnum.MAC9606) || (macData == null)) {
            LogUtils.error("parameters invalid");
            return null;
        }
        sendBuf = new byte[macData.length + 64];

        sendBuf[0] = (byte) 0x01;
        sendBuf[1] = (byte) 0x11;
        sendBuf[2] = (byte) 0x10;
        sendBuf[3] = (byte) 0x31;

        sendBuf[4] = (byte) 0x00;

        byte[] dstSrcData;
        if(algType == DukptAlgorithmModeEnum.DES) {
            sendBuf[5] = (byte) 0x00;
            dstSrcData = new byte[((macData.length+7)/8)*8];
        } else {
            sendBuf[5] = (byte) 0x01;
            dstSrcData = new byte[((macData.length+15)/16)*16];
        }

        System.arraycopy(macData,0,dstSrcData,0,macData.length);

        sendBuf[6] = (byte) keyTypeEnum.getValue();

        if (mKeyIdx < 10) {
            sendBuf[7] = (byte) 0;
            sendBuf[8] = (byte) mKeyIdx;
        } else {
            sendBuf[7] = (byte) 1;
            sendBuf[8] = (byte) (mKeyIdx - 10);
        }

        // CBC sends 4 and ECB sends 3; every other accepted MAC mode sends 5.
        int macMode = 5;
        switch (macAlgMode){
            case CBC:
                macMode = 4;
                break;
            case ECB:
                macMode = 3;
                break;
            default:
                break;
        }
        sendBuf[9] = (byte)macMode;
        if(algType == DukptAlgorithmModeEnum.AES) {
            sendBuf[10] = 0x03;
        } else {
            sendBuf[10] = 0x00;
        }
        byte[] calLen = ByteUtils.short2ByteArrayHigh((short)dstSrcData.length);
        sendBuf[11] = calLen[0];
        sendBuf[12] = calLen[1];
        System.arraycopy(dstSrcData,0,sendBuf,13,dstSrcData.length);

        int pos = 13 + dstSrcData.length;

        mCommInterface.commClearBuffer();
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendBuf, pos));
        if (rtn != 0) {
            LogUtils.debug("dukptCalcMac send error: {}", rtn);
            return null;
        }

        int res = mPinPadFrame.receiveAck(1000);
        if (res != 0) {
            LogUtils.error("receive ack error:{}",res);
            return null;
        }

        byte[] ret = new byte[64];
        rtn = mPinPadFrame.receiveFrame(ret, 5000);
        LogUtils.debug("dukptCalcMac receiveFrameData ret:{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (rtn > 0) {
            byte[] ds = Arrays.copyOf(ret, rtn);
            LogUtils.debug("dukptCalcMac return data:{}", ByteUtils.byteArray2HexString(ds));
            // After the acknowledgement, the bytes from index 6 of a reply longer than 8 bytes are
            // returned, e.g. 8 bytes from a 14-byte reply.
            if (ds.length > 8) {
                return Arrays.copyOfRange(ds,6,ds.length);
            }
        }

        return null;
    }

    /**
     * Same flow as the dukptInputPin that takes a prompt, but with the AA command. The algorithm
     * ordinal, the AES key type value and the PIN format ordinal replace the integer codes, and
     * the payload ends after the timeout byte, with no alignment, line or prompt. Null enums, an
     * empty card number or min greater than max give -2. Result codes to the listener are the
     * same.
     */
    @Override
    public int dukptInputPin(final int mKeyIdx, final DukptAlgorithmModeEnum dukptAlgorithmModeEnum, final DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, final PinAlgorithmModeEnum pinAlgorithmModeEnum, final String dukptCardNo, final int minLen, final int maxLen, final int timeOut, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{}", mKeyIdx, dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum, pinAlgorithmModeEnum);
        if (dukptAlgorithmModeEnum == null || dukptAESGenerateKeyTypeEnum == null || pinAlgorithmModeEnum == null || TextUtils.isEmpty(dukptCardNo) || minLen > maxLen) {
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] sendBuf = new byte[128];
                int retCode = 0;
                sendBuf[0] = (byte) 0xAA;
                sendBuf[1] = (byte) 0x00;   //key system type
                sendBuf[2] = (byte) (dukptAlgorithmModeEnum.ordinal());
                sendBuf[3] = (byte) dukptAESGenerateKeyTypeEnum.getValue();
                sendBuf[4] = (byte) pinAlgorithmModeEnum.ordinal();
                sendBuf[5] = 0x01;
                if (mKeyIdx < 10) {
                    sendBuf[6] = (byte) 0;
                    sendBuf[7] = (byte) mKeyIdx;
                } else {
                    sendBuf[6] = (byte) 1;
                    sendBuf[7] = (byte) (mKeyIdx - 10);
                }

                sendBuf[8] = (byte) 0;             //afterInput keyNumber

                int pos = 9;
                int cardLen = dukptCardNo.length();
                sendBuf[pos] = (byte) cardLen;
                pos++;
                System.arraycopy(dukptCardNo.getBytes(), 0, sendBuf, pos, cardLen);
                pos += cardLen;

                sendBuf[pos++] = (byte) minLen;
                sendBuf[pos++] = (byte) maxLen;

                sendBuf[pos++] = (byte) timeOut;

                mCommInterface.commClearBuffer();
                retCode = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdd, Arrays.copyOf(sendBuf, pos));
                if (retCode != 0) {
                    LogUtils.debug("dukptInputPin err: {}", retCode);
                    listener.onInputPinResult(-1, null);
                    return;
                }
                retCode = mPinPadFrame.receiveAck(3000);
                if (retCode != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }
                byte[] ret = new byte[32];
                retCode = mPinPadFrame.receiveFrame(ret, timeOut * 1000);
                LogUtils.debug("receiveFrameData ret:{}", retCode);
                // The port is closed before the result is reported, so a call the listener
                // starts next finds it free.
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();

                if (retCode > 0) {
                    byte[] ds = Arrays.copyOf(ret, retCode);
                    LogUtils.debug("dukptInputPin 返回数据:{}", ByteUtils.byteArray2HexString(ds));
                    if (ds[0] == 0) {
                        if (ds.length != 1) {
                            byte[] data = new byte[ds[1]];
                            System.arraycopy(ds, 2, data, 0, ds[1]);
                            listener.onInputPinResult(0, data);
                        } else {
                            listener.onInputPinResult(-7003, null);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else if(retCode == -3) {
                    listener.onInputPinResult(-3, null);
                } else {
                    listener.onInputPinResult(-6, null);
                }
            }
        });
        return 0;
    }

    /**
     * Uploads a bitmap in packets of up to 1024 bytes with sendCommand 0x15/0xdb/0xb5. Every
     * packet repeats a 17-byte header: 1 when showMode is 1 else 0, then x, y, width and height as
     * 4 bytes each. The packet count and the 1-based packet number follow, and the first packet
     * also carries the image name zero-padded to 20 bytes. Each reply must have 0x00 or 0xAA in
     * byte 1, otherwise -1 is returned; a missing reply returns the receive result.
     */
    @Override
    public int loadDotMatrixImage(int showMode, int x, int y , int imageWidth , int imageHeight , DotMatrixImgNameEnum imgNameEnum, byte[] bitmap) {
        LogUtils.debug("loadDotMatrixImage showMode:{} imgNameEnum:{}", showMode, imgNameEnum);
        // 1324 bytes hold the 19 header bytes, the 20-byte name and a 1024-byte chunk, 1063 in
        // all.
        byte[] sendBuf = new byte[1324];
        int rtn = 0;

        if ((x < 0) || (y < 0) || (imageWidth < 0) || (imageHeight < 0) || imgNameEnum == null || bitmap == null) {
            return -2;
        }

        byte[] bX = ByteUtils.intToBytes2(x);
        byte[] bY = ByteUtils.intToBytes2(y);
        byte[] bW = ByteUtils.intToBytes2(imageWidth);
        byte[] bH = ByteUtils.intToBytes2(imageHeight);

        sendBuf[0] = (byte)(showMode == 1 ? 1 : 0);
        System.arraycopy(bX, 0, sendBuf, 1, 4);
        System.arraycopy(bY, 0, sendBuf, 5, 4);
        System.arraycopy(bW, 0, sendBuf, 9, 4);
        System.arraycopy(bH, 0, sendBuf, 13, 4);

        // First-packet body length when the whole bitmap fits into one packet: the 20-byte name
        // plus all of the bitmap.
        int len = bitmap.length + 20;//图片内容加上文件名称 文件名称20字节
        final int packageSize = 1024;
        // Ceiling division. 2500 bytes give 2499/1024 + 1 = 3 packets of 1024, 1024 and 452 bytes.
        // An empty bitmap still gives 1 packet carrying only the name. Count and packet number are
        // one byte each.
        int packageTotal = (bitmap.length - 1) / packageSize + 1;

        int pos = 17;
        sendBuf[pos++] = (byte)(packageTotal);
        LogUtils.debug("总包数：{} offset:{}", packageTotal, pos);
        for(int i=1; i <= packageTotal; i++) {
            // Position resets to 18 for each packet, so the header and count written once stay in
            // place and only the packet number and body change.
            pos = 18;
            sendBuf[pos++] = (byte)(i); //包序号
            byte[] sendContent = new byte[20];
            if(i == 1) {//第一包
                byte[] bImgName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(bImgName, 0, sendContent, 0, bImgName.length);
                if(bitmap.length > packageSize) {
                    byte[] body = new byte[packageSize+20];
                    System.arraycopy(sendContent, 0, body, 0, sendContent.length);
                    System.arraycopy(bitmap, 0, body, sendContent.length, packageSize);
                    System.arraycopy(body, 0, sendBuf, pos, body.length);
                    pos += body.length;
                } else {
                    byte[] body = new byte[len];
                    System.arraycopy(sendContent, 0, body, 0, sendContent.length);
                    System.arraycopy(bitmap, 0, body, sendContent.length, bitmap.length);
                    System.arraycopy(body, 0, sendBuf, pos, body.length);
                    pos += body.length;
                }
            } else {
                // Later packets carry no name; packet i starts at bitmap offset (i-1)*1024, so
                // packet 3 of 2500 bytes starts at 2048 with 452 bytes left.
                int bitmapOffset = (i-1)*packageSize;
                int remaining = bitmap.length - bitmapOffset;
                if(remaining > packageSize) {
                    System.arraycopy(bitmap, bitmapOffset, sendBuf, pos, packageSize);
                    pos += packageSize;
                } else {
                    System.arraycopy(bitmap, bitmapOffset, sendBuf, pos, remaining);
                    pos += remaining;
                }
            }

            byte[] recvRet = new byte[16];
            rtn = mPinPadFrame.sendCommand((byte) 0x15, (byte) 0xdb, (byte) 0xb5, Arrays.copyOf(sendBuf, pos));
            if (rtn != 0) {
                LogUtils.debug("loadDotMatrixImage send err {}", rtn);
                return -1;
            }

            rtn = mPinPadFrame.receiveFrame(recvRet, 3000);
            LogUtils.debug("接收数据：{}", rtn);

            if (rtn > 0) {
                byte[] ds = new byte[rtn];
                System.arraycopy(recvRet, 0, ds, 0, rtn);
                LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(ds));
                if (ds[1] == 0x00 || ds[1] == (byte)0xAA) {
                    //success
                } else {
                    return -1;
                }
            } else {
                LogUtils.error("receive data error");
                return rtn;
            }
            // A 20 ms pause separates packets. An interrupt is only logged and the upload goes on.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtils.error("sleep 20ms", e);
            }
        }

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return 0;
    }

    /**
     * Shows a previously loaded image by name with B7. The payload is the 16 geometry bytes as in
     * lcdShowImage, then the name zero-padded to 20 bytes. No acknowledgement is awaited, and the
     * status is reply byte 1.
     */
    @Override
    public int showDotMatrixImage(int x, int y, int imageWidth , int imageHeight , DotMatrixImgNameEnum imgNameEnum){
        byte[] sendBuf = new byte[256];
        int rtn = 0;

        if ((x < 0) || (y < 0) || (imageWidth < 0) || (imageHeight < 0) || imgNameEnum == null) {
            return -2;
        }

        sendBuf[0] = (byte) 0xB7;    //tag
        byte[] bX = ByteUtils.intToBytes2(x);
        byte[] bY = ByteUtils.intToBytes2(y);
        byte[] bW = ByteUtils.intToBytes2(imageWidth);
        byte[] bH = ByteUtils.intToBytes2(imageHeight);

        System.arraycopy(bX, 0, sendBuf, 1, 4);
        System.arraycopy(bY, 0, sendBuf, 5, 4);
        System.arraycopy(bW, 0, sendBuf, 9, 4);
        System.arraycopy(bH, 0, sendBuf, 13, 4);

        int offset = 17;
        byte[] bImgName = new byte[20];
        byte[] strByte = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(strByte, 0, bImgName, 0, strByte.length);
        System.arraycopy(bImgName, 0, sendBuf, offset, bImgName.length);
        offset += bImgName.length;

        rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, offset));
        if (rtn != 0) {
            LogUtils.debug("pinPadDisp err {}", rtn);
            return -1;
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 10000);
        LogUtils.debug("接收数据：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[1] == 0) {
                return 0;
            }
            return -1;

        } else {
            LogUtils.error("receive data error");
            return rtn;
        }
    }

    /**
     * Accepts volumes 0..7 and sends the value in the 0x15/0xdc form with the header 01 10 10 13.
     * The status is the reply's last byte: 0 gives 0 and any other value -1. Send and
     * acknowledgement failures are only logged, and no reply gives -3.
     */
    @Override
    public int setBeepVolume(int volume){
        LogUtils.debug("setBeepVolume:{}", volume);
        if(volume<0 || volume>7){
            return -2;
        }
        byte[] sendBuf = new byte[128];
        sendBuf[0] = 0x01;
        sendBuf[1] = 0x10;  //opt
        sendBuf[2] = 0x10;  //mod
        sendBuf[3] = 0x13;  //cla

        sendBuf[4] = (byte) volume;
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendBuf, 5));
        if (rtn != 0) {
            LogUtils.debug("setBeepVolume err {}", rtn);
        }

        rtn = mPinPadFrame.receiveAck(500);
        LogUtils.debug("receive ack ret:{}", rtn);
        if (rtn != 0) {
            LogUtils.debug("Ack err ");
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 500);
        LogUtils.debug("ret：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("setBeepVolume response data:{}", ByteUtils.byteArray2HexString(ds));
            if (ds[rtn-1] == 0x00) {
                return 0;
            }else {
                return -1;
            }
        }
        return -3;
    }

    /**
     * Sends 69 and one on/off byte per light, in the order blue, yellow, green, red. Any reply
     * counts as success (0). A failed send gives -1, and no reply gives the receive result.
     */
    @Override
    public synchronized int setLedLight(boolean blue, boolean yellow, boolean green, boolean red) {
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blue, yellow, green, red);
        byte[] sendBuf = new byte[128];
        sendBuf[0] = (byte) 0x69;
        sendBuf[1] = (byte) (blue ? 1 : 0);
        sendBuf[2] = (byte) (yellow ? 1 : 0);
        sendBuf[3] = (byte) (green ? 1 : 0);
        sendBuf[4] = (byte) (red ? 1 : 0);
        int rtn = mPinPadFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sendBuf, 5));
        if (rtn != 0) {
            LogUtils.debug("setLed err {}", rtn);
            return -1;
        }

        byte[] ret = new byte[16];
        rtn = mPinPadFrame.receiveFrame(ret, 500);
        LogUtils.debug("ret：{}", rtn);

        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        if (rtn > 0) {
            byte[] ds = new byte[rtn];
            System.arraycopy(ret, 0, ds, 0, rtn);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(ds));
            return 0;
        }
        return rtn;
    }

    /**
     * Runs offline PIN entry. First, 8 random bytes go to the pad with sendFrameAndRead 0x12/0x8b.
     * Only when that returns 0 does entry start, with 0xe9 and the parameters maxLen and 0x55
     * through sendFrameAsync. The method returns the result of whichever send came last. The
     * callback hands the same random bytes and the PIN data to both EMV kernels before telling the
     * listener.
     */
    @Override
    public int inputOfflinePin(int minLen, int maxLen, int timeout, final OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);
        if(maxLen > 12 || timeout <0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }
        byte[] rand = new byte[8];
        final SecureRandom random = new SecureRandom();
        for (int i = 0; i < rand.length; i++)
            rand[i] = (byte) random.nextInt(255);

        LogUtils.debug("random:{} bytes", rand.length);
        //! 按键执行回调
        OnCommResultListener commResultListener = new OnCommResultListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                // On a transport error the pad is first sent back to its main screen, then the
                // code is passed on.
                if (retCode != 0) {
                    backToMainScreen();
                    listener.onInputResult(retCode, null);
                    return;
                }
                if (data == null) {
                    listener.onInputResult(-3, null);
                    return;
                }
                // Status 0x00 means no PIN (-7003) and any status other than 0x00 or 0x01 gives
                // -7011. Status 0x01 carries the PIN data after the status byte.
                switch (data[0]) {
                    case (byte) 0x00:
                        LogUtils.debug("PinPad_No_Pin_Input");
                        listener.onInputResult(-7003, null);
                        break;
                    case (byte) 0x01:
                        LogUtils.debug("PinPad_Input OK");
                        LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(data));
                        // A reply longer than 16 bytes gives the 16 bytes at indices 1..16, and
                        // any shorter one the 8 bytes at indices 1..8. For example, 17 bytes give
                        // 16 and 9 bytes give 8.
                        if(data.length > 16) {
                            EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data,1,17));
                            EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data,1,17));
                            listener.onInputResult(0,Arrays.copyOfRange(data,1,17));
                        } else {
                            EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data,1,9));
                            EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data,1,9));
                            listener.onInputResult(0,Arrays.copyOfRange(data,1,9));
                        }
                        break;
                    default:
                        LogUtils.debug("PinPad_ Other");
                        listener.onInputResult(-7011, null);
                        break;
                }
            }
        };

        int rtn = mPinPadFrame.sendFrameAndRead((byte)0x12,(byte)0x8b,rand,null, 1);
        LogUtils.debug("send data ret:{}", rtn);
        if (rtn == 0) {
            int retCode;
            // maxLen & 0x00FF keeps the low byte, so a maxLen of 12 sends 0C.
            byte[] params = new byte[] {(byte)(maxLen & 0x00FF), 0x55};
            retCode = mPinPadFrame.sendFrameAsync((byte)0x12, (byte)0xe9, params, timeout, commResultListener);
            LogUtils.debug("inputOfflinePin ret:{}", retCode);
            return retCode;
        }
        return rtn;
    }
}
