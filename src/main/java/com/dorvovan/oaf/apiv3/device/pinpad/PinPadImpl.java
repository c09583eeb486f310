/*
 * Implements the PIN pad service on top of the native `Ddi`/`GeneralDdi` calls, or on
 * `mExternalPinPad` when the pad type is `EXTERNAL`. Work-key operations first look up the
 * caller's logical key index in the `DBUtils` key table and map it to a hardware slot taken from
 * the matching `KeyBean` getter. Each native operation is wrapped in its own open/close pair
 * (`ddi_innerkey_open`/`close` or `ddi_pinpad_opendevice`/`closedevice`), so no device handle
 * outlives a call. `mPinPadTypeEnum`, `mCipherMode` and `mIv` are instance state read by several
 * methods, so changing one affects later encryptions and MACs.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;
import android.text.TextUtils;

import app.pinpad.comm.CommDevice;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libtr34.Tr34Process;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;
import com.xinguodu.ddiinterface.struct.StrHkey;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class PinPadImpl implements PinPad {

    /**
     * Internal callback used with inputPin, reporting the final PIN-entry result code and each key
     * event.
     */
    interface OnInputPinListener {
        /**
         * 输入结果事件
         *
         * @param result 结果
         */
        void onInputResult(int result);

        /**
         * 密码键盘事件
         *
         * @param key 键值
         */
        void onSendKey(byte key);
    }

    private static final int MAX_RSA_INDEX = 9;
    private static final int MAX_DUKPT_INDEX = 100;
    public static final int Manual_Type_CardNumber = 8;
    public static final int Manual_Type_Cvv = 9;
    public static final int Manual_Type_Expiredate = 10;
    /**
     * The numbered fields are the pad's configuration and listener state; the private methods
     * below read mainly `mPinPadTypeEnum`, `mCipherMode` and `mIv`.
     */
    private int mKeyIndex;

    private Context mContext;
    /**
     * Compared against EXTERNAL to route calls to mExternalPinPad; any other value, null included,
     * takes the internal path.
     */
    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * When false, the legacy path runs: decrypt to a buffer, then inject through ioctl calls, with
     * SM4 rejected. When true, combined native decrypt-and-store calls run, and a key missing from
     * the database is checked for in the native store.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Active master-key import. cancelLoadKey cancels it and clears it.
     */
    private ImportMkey mImportMkey;

    /**
     * Digits of the current input session, written by the timer thread and replaced with a fresh
     * buffer at every session start.
     */
    private AutoIncreaseBuffer mBuffer;
    /**
     * Records the last clear mode, which setPinKeyboardClearMode also pushes to the native layer
     * straight away.
     */
    private PinKeyboardClearModeEnum mClearMode;
    /**
     * Wrapper listener for a pending external entry; set by inputPinExternal and cleared by the
     * wrapper itself after its first result.
     */
    private OnPinPadInputListener mExOnInputPinListener;
    // external pinpad reader obj
    private ExternalPinPad mExternalPinPad;
    /**
     * Set when a custom pin pad layout is in use; it suppresses the PinControl pad and makes the
     * finish step exit pin mode and close the key device, after which it is cleared.
     */
    private boolean mIsHaveSetPinpadLayout;
    /**
     * Null until setPinKeyboardMode is called. While it is null, the layout methods skip the
     * random-mode call entirely.
     */
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    /**
     * Cleared by cancelInput after it is told of the cancel.
     */
    private OnInputPinListener mOnInputPinListener;
    private OnSignatureListener mOnSignatureListener;
    private SoundManager mSoundManager;
    /**
     * Polling timer of the current input session; null when nothing is polling, and set back to
     * null by both finish methods.
     */
    private Timer mTimer;
    private PinKeyboardViewModeEnum mViewMode;
    private PinControl mPinControl = null;
    /**
     * The default algorithm is DES, and the default cipher mode below is ECB;
     * `mCipherMode.ordinal()` is passed straight to the native AES calls as the mode byte.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * AES sends DUKPT work through DukptUtils or N5SDukptUtils, and any other value uses the
     * native Ddi dukpt calls. It also sets the KSN length used in dukptKeyInject.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Null until set. The DES DUKPT PIN path replaces null with DUKPT_MODE_KEY_TYPE_2TDEA and
     * keeps that value for later calls, while the AES DUKPT path fails if it is still null.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Starts as ECB, and setCipherMode ignores null.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * Kept so that a later initPinPad(EXTERNAL) can rebuild the external reader over the same
     * device when no reader exists yet.
     */
    private CommDevice mCommInterface = null;
    /**
     * Stays null until setBlindPinPadOnHoverListener is called. That setter also accepts null.
     */
    private OnHoverListener onHoverListener = null;
    /**
     * Starts as CARD_NUMBER, so setManualInputCardNoLayout uses mode 8 unless
     * setManualEntryTypeMode has chosen another type first.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;
    /**
     * Set by initPinPadSecureKeyEntry to 16, 32 or 48, depending on the requested entry length.
     */
    private int mKeyComponentLen = 32;
    /**
     * Starts as 8 zero bytes (set in the constructor). `aesByWKey` replaces it with 16 zero bytes
     * whenever it is shorter than 16, and `desByMKey` uses whatever is stored here as the first
     * CBC chaining value.
     */
    private byte[] mIv;

    /**
     * The pad type always starts as `INTERNAL`; whether the newer native key interface is
     * available is read once here and cached for `desByMKey`.
     */
    public PinPadImpl(Context context) {
        mContext = context;
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
        mIv = ByteUtils.hexString2ByteArray("0000000000000000");
    }

    /**
     * AES-encrypts or AES-decrypts `dataLen` bytes with a work key, returning a buffer padded to a
     * multiple of 16, or null on any failure. External pads always return null.
     */
    private byte[] aesByWKey(int wKeyIdx, WorkKeyTypeEnum wKeyTypeEnum, byte[] data, int dataLen, CalcModeEnum mode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        try {

            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
            if (data == null || data.length == 0)
                return null;

            if (dataLen > data.length)
                return null;
            // Rounds the length up to a whole number of 16-byte AES blocks and zero-pads. For
            // example, `dataLen` 20 becomes (20+15)/16*16 = 32 bytes; a `dataLen` of 0 gives an
            // empty buffer.
            byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixData, 0, dataLen);
            DBUtils mDBUtil = new DBUtils();
            KeyBean keyBean = mDBUtil.queryBymKeyIndex(wKeyIdx);
            mDBUtil.close();
            if (keyBean == null)
                return null;
            // Maps the work-key type to the hardware slot stored in the key record: `MACKEY` uses
            // the TAK slot, `TDKEY` the TDK slot and `PINKEY` the TPK slot. Any other type,
            // including null, falls through to the TEK slot.
            int realIndex;
            if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                realIndex = keyBean.getTakRealIndex();
            } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                realIndex = keyBean.getTdkRealIndex();
            } else if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                realIndex = keyBean.getTpkRealIndex();
            } else {
                realIndex = keyBean.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", realIndex);
            int ret = -1;

            byte[] aesResult = new byte[fixData.length];
            // A 16-byte IV is required for AES. The 8-byte default from the constructor is swapped
            // for 16 zero bytes, and the swap persists in `mIv` for later calls.
            if (mIv == null || mIv.length < 16) {
                mIv = new byte[16];
                Arrays.fill(mIv, (byte) 0);
            }

            Ddi.ddi_innerkey_open();
            LogUtils.debug("fixData {}", ByteUtils.byteArray2HexString(fixData));
            // Only the decrypt call takes the extra 0 argument; both calls write the whole padded
            // length into `aesResult`.
            if (mode == CalcModeEnum.ENCRYPT) {
                ret = Ddi.ddi_innerkey_aes_encrypt(1, realIndex,
                        (byte) mCipherMode.ordinal(), mIv,
                        fixData, fixData.length, aesResult);
            } else {
                ret = Ddi.ddi_innerkey_aes_decrypt(1, realIndex, 0,
                        (byte) mCipherMode.ordinal(), mIv,
                        fixData, fixData.length, aesResult);
            }
            Ddi.ddi_innerkey_close();

            if (ret == 0) {
                LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(aesResult));
                return aesResult;
            }

            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("aesByWk error", e);
        }
        return null;
    }

    /**
     * A `SoundManager` is created lazily, and only when `Model.isWithoutBeeper()` is true;
     * otherwise nothing sounds. The lock covers only the creation, and the 40 passed to `beep` is
     * a duration-style argument left as the caller set it.
     */
    private void beep() {
        synchronized (this) {
            if (mSoundManager == null) {
                if (Model.isWithoutBeeper()) {
                    mSoundManager = new SoundManager();
                }
            }
        }
        if (mSoundManager != null) {
            mSoundManager.beep(40);
        }
    }
    /**
     * 计算PIN block
     *
     * @param algorithmMode  算法模式
     * @param pinAlgorithmMode pin算法模式
     * @param keyType        密钥类型
     * @param keyIndex       密钥索引
     * @param cardNo         卡号
     * @param pinBlock       获取到的pinBlock数据
     */
    private int calculatePinBlock(AlgorithmModeEnum algorithmMode, PinAlgorithmModeEnum
            pinAlgorithmMode, int keyType, int keyIndex, String cardNo, byte[] pinBlock) {

        // Returns the native status code. It returns -7010 when the pad device cannot be opened
        // and -2 for an algorithm other than DES, AES or SM4.
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmMode, pinAlgorithmMode, keyIndex);
        // 卡号只打印后四位
        LogUtils.debug("calculatePinBlock cardNumber:{}", cardNo == null ? null : cardNo.replaceAll(".(?=.{4})", "*"));

        //打开设备
        int[] phDevice = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, phDevice);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        // Builds the native mode word: the low byte selects the algorithm (DES 0, SM4 3, AES 4),
        // bits 8 and up carry the ISO 9564 format number, and bit 31 is always set. For example,
        // AES with format 4 gives 4 | 0x400 | 0x80000000 = 0x80000404; a null or other PIN format
        // leaves bits 8 and up at zero.
        int mode = 0;
        //calcorithmMode
        switch (algorithmMode) {
            case DES:
                mode = 0;
                break;
            case AES:
                mode = 4;
                break;
            case SM4:
                mode = 3;
                break;
            default:
                return -2;
        }

        if (pinAlgorithmMode != null) {
            switch (pinAlgorithmMode) {
                case ISO9564FMT1:
                    mode |= (1 << 8);
                    break;
                case ISO9564FMT2:
                    mode |= (2 << 8);
                    break;
                case ISO9564FMT3:
                    mode |= (3 << 8);
                    break;
                case ISO9564FMT4:
                    mode |= (4 << 8);
                    break;
                default:
                    break;
            }
        }

        mode |= 0x80000000;

        // A null `cardNo` (formats 1 and 2 need no PAN) sends no card number; the bytes use the
        // platform default charset.
        byte[] cardNoByte = cardNo == null ? new byte[0] : cardNo.getBytes();
        int[] len = new int[1];
        // `len[0]` tells the native call how much room `pinBlock` has, so the caller sizes that
        // array before the call.
        len[0] = pinBlock.length;
        ret = GeneralDdi.ddi_pinpad_getpinblock(phDevice[0], mode, keyType, keyIndex, cardNoByte.length, cardNoByte, len, pinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);

        // The device is closed whatever status `getpinblock` returned, and that status is passed
        // back unchanged.
        Ddi.ddi_pinpad_closedevice(0, phDevice);
        return ret;
    }

    /**
     * 不带卡号计算PIN block
     *
     * @param algorithmMode  算法模式
     * @param pinAlgorithmMode pin算法模式
     * @param keyType        密钥类型
     * @param keyIndex       密钥索引
     * @param pinBlock       获取到的pinBlock数据
     */
    private int calculatePinBlockP2PE(AlgorithmModeEnum algorithmMode, PinAlgorithmModeEnum
            pinAlgorithmMode, int keyType, int keyIndex, byte[] pinBlock) {

        // Same mode-word construction as `calculatePinBlock`, but no PAN is bound into the block:
        // the native call receives a length of 0 and a null card buffer.
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmMode, pinAlgorithmMode, keyIndex);

        //打开设备
        int[] phDevice = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, phDevice);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        int mode = 0;
        //calcorithmMode
        switch (algorithmMode) {
            case DES:
                mode = 0;
                break;
            case AES:
                mode = 4;
                break;
            case SM4:
                mode = 3;
                break;
            default:
                return -2;
        }

        if (pinAlgorithmMode != null) {
            switch (pinAlgorithmMode) {
                case ISO9564FMT1:
                    mode |= (1 << 8);
                    break;
                case ISO9564FMT2:
                    mode |= (2 << 8);
                    break;
                case ISO9564FMT3:
                    mode |= (3 << 8);
                    break;
                case ISO9564FMT4:
                    mode |= (4 << 8);
                    break;
                default:
                    break;
            }
        }

        mode |= 0x80000000;

        int[] len = new int[1];
        len[0] = pinBlock.length;
        try {
            // This goes through `Ddi` rather than `GeneralDdi`, and a `NoSuchMethodError` from
            // firmware without this entry point is caught, printed and reported as -1.
            ret = Ddi.ddi_pinpad_getpinblock(phDevice[0], mode, keyType, keyIndex, 0, null, len, pinBlock);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            ret = -1;
        }
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);

        Ddi.ddi_pinpad_closedevice(0, phDevice);
        return ret;
    }

    /**
     * Computes an 8-byte CBC MAC with the MAC work key under logical index `mkeyIdx`. Internal
     * pads try the native ioctl first and fall back to chaining in Java; external pads pad the
     * data and pass it to `calcMacE99`.
     */
    private byte[] cbc(int mkeyIdx, byte[] data, DesKeyModeEnum desKeyModeEnum) {
        if (data == null) {
            return null;
        }

        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] bCbcResult = new byte[8];

            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.CBC, mkeyIdx, WorkKeyTypeEnum.MACKEY, data, bCbcResult);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ret);
            if (ret == 0) {
                return bCbcResult;
            } else {
                //cbc
                int bLen = (data.length + 7) / 8 * 8;
                byte[] srcData = new byte[bLen];
                System.arraycopy(data, 0, srcData, 0, data.length);
                LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));

                // The chaining value starts as eight zero bytes. Each block is XORed with it and
                // encrypted, and that result becomes the next chaining value; the last one is the
                // MAC.
                byte[] srcBlock = new byte[8];
                byte[] block = srcBlock;
                for (int i = 0; i < srcData.length / 8; i++) {
                    block = Arrays.copyOfRange(srcData, i * 8, 8 + i * 8);

                    byte[] xor = ByteUtils.xor8(srcBlock, block);
                    if (xor == null)
                        return null;

                    // Zeroes the previous chaining block before its reference is replaced by the
                    // new ciphertext from `desByWKey`.
                    Arrays.fill(srcBlock, (byte) 0);

                    srcBlock = desByWKey(mkeyIdx, WorkKeyTypeEnum.MACKEY, xor, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
                }
                if (srcBlock != null) {
                    LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(srcBlock));
                    return srcBlock;
                }

                return null;
            }
        } else {
            //cbc
            int bLen = (data.length + 7) / 8 * 8;
            byte[] srcData = new byte[bLen];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));

            return mExternalPinPad.calcMacE99(mkeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
        }
    }

    /**
     * Builds an SM4-style CBC MAC over 16-byte blocks with the MAC work key, using `calcByWKey`
     * for each block. Only the first 8 bytes of the final block are returned.
     */
    private byte[] cbcSm4(int mkeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }

        //cbc
        int bLen = (data.length + 15) / 16 * 16;
        byte[] srcData = new byte[bLen];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

        byte[] srcBlock = new byte[16];
        byte[] block = srcBlock;
        for (int i = 0; i < srcData.length / 16; i++) {
            block = Arrays.copyOfRange(srcData, i * 16, 16 + i * 16);

            byte[] xor = ByteUtils.xor16(srcBlock, block);
            if (xor == null)
                return null;

            Arrays.fill(srcBlock, (byte) 0);

            srcBlock = calcByWKey(mkeyIdx, WorkKeyTypeEnum.MACKEY, xor, 16, CalcModeEnum.ENCRYPT);
        }
        if (srcBlock != null) {
            byte[] result = Arrays.copyOfRange(srcBlock, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(result));
            return result;
        }
        return null;

    }

    /**
     * Packs a MAC request into one buffer for native ioctl command 9 and returns its status. It
     * returns -6 for a MAC algorithm other than CBC or X9.19, and -1 when the logical index has no
     * key record.
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum macAlg, int index, WorkKeyTypeEnum keyType, byte[] srcbuf, byte[] macbuf) {
        int[] wlen = new int[1];

        // Layout: byte 0 is the algorithm (CBC 4, X919 5), bytes 1–4 are zero, bytes 5–8 hold the
        // hardware key index, bytes 9–12 hold the data length, and the data follows. The extra 64
        // bytes give room for this header.
        byte[] writebuf = new byte[srcbuf.length + 64];
        int i = 5;
        switch (macAlg) {
            case CBC:
                writebuf[0] = 4;
                break;
            case X919:
                writebuf[0] = 5;
                break;
            default:
                return -6;
        }
        writebuf[1] = 0;
        writebuf[2] = 0;
        writebuf[3] = 0;
        writebuf[4] = 0;

        DBUtils mDBUtil = new DBUtils();
        KeyBean keyBean = mDBUtil.queryBymKeyIndex(index);
        mDBUtil.close();
        if (keyBean == null)
            return -1;
        int realIndex;
        if (keyType == WorkKeyTypeEnum.MACKEY) {
            realIndex = keyBean.getTakRealIndex();
        } else if (keyType == WorkKeyTypeEnum.TDKEY) {
            realIndex = keyBean.getTdkRealIndex();
        } else if (keyType == WorkKeyTypeEnum.PINKEY) {
            realIndex = keyBean.getTpkRealIndex();
        } else {
            realIndex = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", realIndex);

        // With a 10-byte input, the header ends at offset 13 and `i` finishes at 23, which is the
        // length sent to the ioctl. The byte order of the two ints is whatever
        // `ByteUtils.intToBytes` produces.
        byte[] idxBuf = ByteUtils.intToBytes(realIndex);
        byte[] lenBuf = ByteUtils.intToBytes(srcbuf.length);
        System.arraycopy(idxBuf, 0, writebuf, i, 4);
        i += 4;
        System.arraycopy(lenBuf, 0, writebuf, i, 4);
        i += 4;
        System.arraycopy(srcbuf, 0, writebuf, i, srcbuf.length);
        i += srcbuf.length;

        Ddi.ddi_innerkey_open();
        // `macbuf` receives the MAC and `wlen[0]` the length written; callers pass an 8-byte
        // `macbuf` for CBC.
        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, i, writebuf, wlen, macbuf);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, wlen[0]);
        return ret;
    }

    /**
     * 主密钥加密数据
     */
    private byte[] desByMKey(int mKeyIdx, byte[] data, int dataLen) {
        try {
            if (data == null || data.length == 0)
                return null;

            if (dataLen > data.length)
                return null;
            // Pads to a multiple of 8 for DES. For example, `dataLen` 13 becomes 16.
            byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils mDBUtil = new DBUtils();
            KeyBean keyBean = mDBUtil.queryBymKeyIndex(mKeyIdx);
            // If the database has no record for this master-key index but the newer interface is
            // present, the native key store is checked. When a key exists there, a record for the
            // same index is added so later lookups find it.
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    mDBUtil.close();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    mDBUtil.close();
                    return null;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                mDBUtil.addKey(keyBean);
            }
            mDBUtil.close();

            // TMS-flagged keys are passed to the native call with type 1, and all others with type
            // 0.
            int istms = 0;
            if (keyBean.getIsTmsKey() == 1) {
                istms = 1;
            } else {
                istms = 0;
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            byte[] fixResult = new byte[fixData.length];
            int ret = -1;
            int tLen;

            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                // Data is encrypted in chunks of at most 512 bytes. For example, 1000 bytes give
                // (1000+511)/512 = 2 chunks, of 512 and then 488 bytes.
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    if (i * 512 + 512 > fixData.length) {
                        tLen = fixData.length - i * 512;
                    } else {
                        tLen = 512;
                    }
                    byte[] block = Arrays.copyOfRange(fixData, i * 512, tLen + i * 512);

                    byte[] result = new byte[tLen];
                    ret = Ddi.ddi_innerkey_encrypt(istms, keyBean.getmKeyRealIndex(), block.length, block, result);
                    // A failed chunk stops the loop; the non-zero `ret` then makes the method
                    // return null instead of partial output.
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(result, 0, fixResult, i * 512, tLen);
                }
            } else {

                Ddi.ddi_innerkey_open();
                switch (mCipherMode) {
                    case CBC:
                        // In CBC mode, the chain carries across chunk boundaries: each chunk's IV
                        // is the last 8 bytes of the previous chunk's ciphertext. The first IV is
                        // `mIv`, which is 8 bytes unless `aesByWKey` has already widened it to 16.
                        byte[] xiv = mIv;
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            if (i * 512 + 512 > fixData.length) {
                                tLen = fixData.length - i * 512;
                            } else {
                                tLen = 512;
                            }
                            byte[] block = Arrays.copyOfRange(fixData, i * 512, tLen + i * 512);

                            byte[] result = new byte[tLen];
                            int encryptType = istms == 1 ? 1 : 0;
                            ret = Ddi.ddi_innerkey_des_encrypt(encryptType, keyBean.getmKeyRealIndex(), 1, xiv, block, block.length, result);
                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(result, 0, fixResult, i * 512, tLen);
                            xiv = Arrays.copyOfRange(result, result.length - 8, result.length);
                        }
                        break;
                    default:
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            if (i * 512 + 512 > fixData.length) {
                                tLen = fixData.length - i * 512;
                            } else {
                                tLen = 512;
                            }
                            byte[] block = Arrays.copyOfRange(fixData, i * 512, tLen + i * 512);

                            byte[] result = new byte[tLen];
                            int encryptType = istms == 1 ? 1 : 0;
                            // In every mode other than CBC, the chunks are encrypted
                            // independently, with mode 0 and no IV.
                            ret = Ddi.ddi_innerkey_des_encrypt(encryptType, keyBean.getmKeyRealIndex(), 0, null, block, block.length, result);
                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(result, 0, fixResult, i * 512, tLen);
                        }
                        break;
                }
            }
            // The key store opened in either branch is closed here, on every path that reaches it
            // without an exception.
            Ddi.ddi_innerkey_close();

            if (ret == 0) {
                return fixResult;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Key-usage codes for TR-31 key blocks, numbered 0 to 14. The MAC and TPK codes continue the
     * same sequence after TDES MAC1.
     */
    private static final byte TR31_KEY_USAGE_TYPE_TMK = 0;
    private static final byte TR31_KEY_USAGE_TYPE_IPEK = 1;
    private static final byte TR31_KEY_USAGE_TYPE_CVK = 2;
    private static final byte TR31_KEY_USAGE_TYPE_TDK = 3;
    private static final byte TR31_KEY_USAGE_TYPE_TR31_KBPK = 4;
    private static final byte TR31_KEY_USAGE_TYPE_MAC1_TDES = 5;

    private static final byte TR31_KEY_USAGE_TYPE_MAC1 = 6;
    private static final byte TR31_KEY_USAGE_TYPE_MAC2 = 7;
    private static final byte TR31_KEY_USAGE_TYPE_MAC3 = 8;
    private static final byte TR31_KEY_USAGE_TYPE_MAC4 = 9;
    private static final byte TR31_KEY_USAGE_TYPE_MAC5 = 10;
    private static final byte TR31_KEY_USAGE_TYPE_MAC6 = 11;
    private static final byte TR31_KEY_USAGE_TYPE_CMAC = 12;
    private static final byte TR31_KEY_USAGE_TYPE_HMAC = 13;
    private static final byte TR31_KEY_USAGE_TYPE_TPK = 14;

    /*
     * Runs the terminal PIN pad's work-key ciphers and its polled keypad entry sessions, using the
     * built-in secure device through the Ddi native calls, or for cipher work an ExternalPinPad when
     * the pad type is EXTERNAL. desByWKey maps a stored key index to the hardware slot of a work key
     * and encrypts or decrypts padded data in 512-byte chunks, in ECB or CBC as mCipherMode selects;
     * ecb and ecbSm4 build a MAC on top of work-key encryption. Keypad entry is a session: a doOnStart
     * method opens the device and resets the shared mBuffer, a Timer task polls key presses and passes
     * them to the listener, and doOnFinishGetPinPress or doOnFinishGetKey must run to cancel the timer
     * and close what was opened. Native linkage errors are caught, so a missing device function
     * becomes an error result rather than a crash.
     *
     * Keeps per-instance state for one pad: the pad type, cipher mode and IV, keyboard display
     * options, and the state of the current input session.
     */

    /**
     * Returns the processed bytes, sized up to the next multiple of 8 of byteLen, or null on bad
     * input, an unknown key index, a device error or any caught exception or linkage error. Only
     * the first byteLen bytes of data are used, and the rest of the last block is zero.
     */
    private byte[] desByWKey(int masterKeyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int byteLen, CalcModeEnum calcMode) {
        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
            // The external pad always receives KEY_ALL as its key mode, and none of the checks
            // below apply to it.
            return mExternalPinPad.desByWorkKey(masterKeyIndex, workKeyType, data, byteLen, DesKeyModeEnum.KEY_ALL, calcMode);
        }
        try{
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
            if(data == null || data.length == 0){
                return null;
            }
            if (byteLen > data.length) {
                return null;
            }
            // pad to a multiple of 8 bytes
            byte[] real_data = new byte[(byteLen+7)/8*8];
            // Example: byteLen 10 gives a 16-byte buffer whose last 6 bytes stay zero, so the
            // result is 16 bytes long.
            System.arraycopy(data, 0, real_data, 0, byteLen);

            DBUtils dbUtils = new DBUtils();
            // The row for the logical index holds a separate hardware slot for each work key type;
            // the helper is closed right after the lookup.
            KeyBean keyBean = dbUtils.queryBymKeyIndex(masterKeyIndex);
            dbUtils.close();
            if(keyBean == null){
                return null;
            }

            byte[] desResult = new byte[real_data.length];

            int realIdx;
            if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = keyBean.getTakRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = keyBean.getTdkRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = keyBean.getTpkRealIndex();
            } else{
                // Any type other than MACKEY, TDKEY or PINKEY, including null, falls back to the
                // slot stored for the TEK.
                realIdx = keyBean.getTekRealIndex();
            }

            LogUtils.debug("realIdx {}", realIdx);

            int ret = -1;
            // When the newer interface is not supported, the older per-chunk calls are used; they
            // take no cipher mode or IV.
            if(!mIsSupportNewInterface){
                Ddi.ddi_innerkey_open();
                ret = -1;
                // data is processed in blocks of at most 512 bytes
                for (int j = 0; j < (real_data.length + 511) / 512; j++) {
                    // Example: a 1000-byte buffer gives two chunks, offset 0 with 512 bytes and
                    // offset 512 with 488 bytes; every chunk is a multiple of 8 because the buffer
                    // is.
                    int length = j * 512;
                    int iLen;
                    if (length + 512 > real_data.length)
                        iLen = real_data.length - length;
                    else
                        iLen = 512;

                    byte[] srcdata = Arrays.copyOfRange(real_data, length
                            , length + iLen);
                    byte[] desdata = new byte[iLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_encrypt(1, realIdx, iLen, srcdata,
                                desdata);
                    } else {
                        ret = Ddi.ddi_innerkey_decrypt(1, realIdx, iLen, srcdata,
                                desdata);
                    }
                    // The first failing chunk stops the loop; the device is still closed below and
                    // null is returned, so partial output is never handed back.
                    if (ret != 0) break;

                    System.arraycopy(desdata, 0, desResult, length, iLen);
                }
                Ddi.ddi_innerkey_close();
                if (ret != 0) return null;
                else return desResult;
            }else{
                Ddi.ddi_innerkey_open();
                // A cipher mode other than ECB or CBC runs neither branch, so ret stays -1 and the
                // method returns null.
                switch (mCipherMode){
                    case ECB:{
                        LogUtils.debug("ECB mode");
                        for(int i = 0; i < (real_data.length + 511) / 512; i++){
                            int desLen = i*512;
                            int realRecLen;
                            if (desLen + 512 > real_data.length)
                                realRecLen = real_data.length - desLen;
                            else
                                realRecLen = 512;

                            byte[] chunk = Arrays.copyOfRange(real_data, desLen, desLen + realRecLen);
                            byte[] desData = new byte[realRecLen];
                            LogUtils.debug("data {}, byteLen {}", ByteUtils.byteArray2HexString(chunk), realRecLen);
                            if(calcMode == CalcModeEnum.ENCRYPT){
                                // Each chunk is processed on its own; in ECB this gives the same
                                // bytes as one pass over the whole buffer, since blocks do not
                                // depend on each other.
                                ret = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 0, null, chunk, realRecLen, desData);
                            }else{
                                ret = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 0, null, chunk, realRecLen, desData);
                            }
                            if(ret != 0) break;
                            System.arraycopy(desData, 0, desResult, desLen, realRecLen);
                        }
                        break;
                    }
                    case CBC:{
                        LogUtils.debug("CBC mode, IV:{}",ByteUtils.byteArray2HexString(mIv));
                        // mIv is the chaining value for the first chunk only; later chunks chain
                        // from the previous chunk's last cipher block.
                        byte[] lastCipher = mIv;
                        for(int i = 0; i < (real_data.length + 511) / 512; i++){
                            int desLen = i*512;
                            int realRecLen;
                            if (desLen + 512 > real_data.length)
                                realRecLen = real_data.length - desLen;
                            else
                                realRecLen = 512;
                            byte[] chunk = Arrays.copyOfRange(real_data, desLen, desLen + realRecLen);
                            byte[] desData = new byte[realRecLen];
                            if(calcMode == CalcModeEnum.ENCRYPT){
                                ret = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 1, lastCipher, chunk, realRecLen, desData);
                            }else{
                                ret = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 1, lastCipher, chunk, realRecLen, desData);
                            }
                            if(ret != 0) break;
                            System.arraycopy(desData, 0, desResult, desLen, realRecLen);
                            // the last cipher block chains into the next block's IV
                            if(calcMode == CalcModeEnum.ENCRYPT){
                                // Encryption chains from the last 8 bytes just produced,
                                // decryption from the last 8 bytes of the input chunk; either way
                                // that is the ciphertext block before the next chunk, so chunked
                                // output matches one CBC pass over the whole buffer.
                                lastCipher = Arrays.copyOfRange(desData, desData.length - 8, desData.length);
                            }else{
                                lastCipher = Arrays.copyOfRange(chunk, chunk.length - 8, chunk.length);
                            }
                        }
                        break;
                    }
                }
                Ddi.ddi_innerkey_close();
                // ret is 0 only if every chunk succeeded; otherwise control falls through to the
                // null return.
                if(ret == 0){
                    LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(desResult));
                    return desResult;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Starts a plain key session with an empty buffer; doOnFinishGetKey is its matching close,
     * which also closes the key device opened here.
     */
    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Starts card-number style entry; fpinLen must hold at least one length, or indexing the
     * sorted copy throws.
     */
    private void doOnStartGetInputCardNoPress(int[] fpinLen, int timeout){
        // Sorting a copy leaves the caller's array in its order; min and max are then the first
        // and last entries. Example: {4} gives min 4 and max 4, {3,4} gives 3 and 4.
        int[] sortedLen = Arrays.copyOf(fpinLen,fpinLen.length );
        Arrays.sort(sortedLen);

        int minLen = sortedLen[0];
        int maxLen = sortedLen[Math.max(0,sortedLen.length - 1)];
        LogUtils.debug("doOnStartGetInputCardNoPress min {}", minLen);
        LogUtils.debug("doOnStartGetInputCardNoPress max {}", maxLen);
        int ret = Ddi.ddi_pin_input(minLen, maxLen,timeout, 0);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}",mKeyboardMode);
            // A null keyboard mode leaves the random mode untouched; FIXED sends 1, ACCESSIBILITY
            // 2, and any other mode 0.
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                }
            }
        }catch (NoSuchMethodError | UnsatisfiedLinkError e){
            LogUtils.error("ddi_pin_set_random_mode error: {}",e);
        }

        if(mIsHaveSetPinpadLayout){
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Same set-up as doOnStartGetInputCardNoPress but passes 1 as the last ddi_pin_input argument,
     * and may then also bring up the PinControl pad.
     */
    private void doOnStartGetPinPress(int[] fpinLen, int timeout) {
        int[] sortedLen = Arrays.copyOf(fpinLen, fpinLen.length);
        Arrays.sort(sortedLen);

        int minLen = sortedLen[0];
        int maxLen = sortedLen[Math.max(0, sortedLen.length - 1)];
        LogUtils.debug("doOnStartGetPinPress min {}", minLen);
        LogUtils.debug("doOnStartGetPinPress max {}", maxLen);
        int ret = Ddi.ddi_pin_input(minLen, maxLen,timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}",mKeyboardMode);
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                }
            }
        }catch (NoSuchMethodError | UnsatisfiedLinkError e){
            LogUtils.error("ddi_pin_set_random_mode error: {}",e);
        }

        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();

        // The PinControl pad is shown only on a virtual pin pad model with no custom layout set;
        // otherwise set-up ends here.
        if (!Model.isVirtualPinPad() || mIsHaveSetPinpadLayout) return;
        mPinControl = new PinControl();
        mPinControl.open_pincontrol();
        mPinControl.set_asterisk_count(minLen, maxLen);

        // The mode from pinpad.properties wins; only when it is 0, which is also the result of a
        // missing file or empty entry, does the ordinal of mViewMode, if set, decide.
        int mode = getPinPadInterfaceMode();
        if (mode == 0 && mViewMode != null) {
            mode = mViewMode.ordinal();
        }
        mPinControl.set_pinmode(mode);
        mPinControl.show_new_pad();
    }

    /**
     * Closes a session begun with doOnStartGetKey; cancelling the timer stops further polling, and
     * the null check lets it run when no timer was started.
     */
    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Ends a PIN or card-number session and may be called more than once; the timer is cancelled
     * first so no further key press is polled while the pad is torn down.
     */
    private void doOnFinishGetPinPress() {
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        // Clearing the field does not silence a running task, which holds its own final copy of
        // the listener.
        mOnInputPinListener = null;
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            if (mPinControl != null) {
                mPinControl.exit_check();
                mPinControl.hide_surface();
                mPinControl.close_pincontrol();
            }
        }

        // Resetting the flag means the next session shows the PinControl pad again unless a layout
        // is set anew.
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            mIsHaveSetPinpadLayout = false;
        }
    }

    /**
     * Returns 0 when polling started, -2 for a null listener, -1 when a session is already running
     * or set-up failed; results and keys then arrive through the listener.
     */
    private int inputCardNumber(int timeout, final OnInputPinListener onInputPinListener){
        try {
            LogUtils.debug("call inputCardNumber, timeout:{}",timeout);
            // Allowed lengths for a card number; manualEntryTypeEnum narrows them to exactly 4 for
            // an expiry date, or 3 or 4 for a CVV.
            int[] icFpinLen = {13,14,15,16,17,18,19};

            if(manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE){
                icFpinLen = new int[]{4};
            }else if(manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV){
                icFpinLen = new int[]{3,4};
            }

            final int[] fpinLen = icFpinLen;
            if (onInputPinListener == null) {
                // A null listener still runs the finish step, so a running session is torn down
                // before -2 is returned.
                doOnFinishGetPinPress();
                return -2;
            }
            // Nothing is changed when isInputting reports a session, so the running one keeps its
            // listener and timer.
            if (isInputting())
                return -1;
            mOnInputPinListener = onInputPinListener;
            doOnStartGetInputCardNoPress(fpinLen,timeout);
            mTimer = new Timer();
            // The task uses this captured listener, so results still reach the caller after
            // doOnFinishGetPinPress has cleared mOnInputPinListener.
            final OnInputPinListener listener = onInputPinListener;
            TimerTask timerTask = new TimerTask() {
                byte[] keyCode = new byte[2];
                int ret;

                @Override
                public void run() {
                    Arrays.fill(keyCode, (byte) 0);
                    // keyCode is zeroed before each poll so a code left from the previous tick is
                    // never read again.
                    ret = Ddi.ddi_pin_input_press(keyCode);
                    LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                    switch (ret) {
                        // A return of -3 is ignored and the next tick polls again.
                        case -3:
                            break;
                        case 0: {
                            beep();
                            // Example for card number entry: with 12 digits buffered, key code 13
                            // matches no allowed length and is dropped with no callback; with 16
                            // digits it reports 0.
                            if (keyCode[0] == 13) {
                                // enter is only accepted once the entered length is an allowed one
                                boolean bIsFindLength = false;
                                for (int j = 0; j < fpinLen.length; j++) {
                                    if (fpinLen[j] == mBuffer.toByteArray().length) {
                                        bIsFindLength = true;
                                        break;
                                    }
                                }
                                if (!bIsFindLength) return;

                                if (mBuffer.toByteArray().length <= 0) {
                                    listener.onInputResult(-7003);
                                } else {
                                    listener.onInputResult(0);
                                }
                            } else if (keyCode[0] == 24) {
                                // Finishing comes before the callback, so the session is already
                                // closed when the listener hears -7004.
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if (keyCode[0] == -2) {
                                // BACKSPACE removes one digit and echoes 8; any other clear mode,
                                // including null, empties the buffer and echoes -2.
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    mBuffer.backspace();
                                    listener.onSendKey((byte) 8);
                                } else {
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                }
                            }else{
                                // Every other key code is stored as is and echoed to the listener.
                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                            }
                            break;
                        }
                        case -2:
                        // Return codes -2 and 1 both end the session with -7009.
                        case 1: {
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                            break;
                        }
                        // Return -5 beeps like a key press, then ends the session with -7004.
                        case -5: {
                            beep();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                            break;
                        }
                        default: {
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7999);
                            break;
                        }
                    }
                }
            };
            // The first poll runs at once, then every 100 ms on the Timer's own thread, until a
            // finish method cancels the timer.
            mTimer.schedule(timerTask, 0L, 100L);
            return 0;
        }catch (Exception | NoSuchMethodError| UnsatisfiedLinkError e){
            // A failure during set-up tears down whatever was opened and, since the listener is
            // non-null at this point, reports -7999 to it as well as returning -1.
            doOnFinishGetPinPress();
            if (onInputPinListener != null)
                onInputPinListener.onInputResult(-7999);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds an 8-byte MAC: all 8-byte blocks of the zero-padded input are XORed together, the
     * result becomes 16 upper-case hex ASCII bytes, the first 8 are encrypted with the MAC work
     * key, that output is XORed with the last 8 and encrypted again. Returns null on null input or
     * any failed step.
     */
    private byte[] ecb(int index, byte[] bytSrc, DesKeyModeEnum keyMode){
        if(bytSrc == null) return null;
        byte[] origData = new byte[(bytSrc.length+7)/8*8];
        System.arraycopy(bytSrc, 0, origData, 0, bytSrc.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(origData));
        byte[] returnBuf = new byte[8];
        byte[] asciiReturnBuf = null;
        for (int m = 0; m < origData.length / 8; m++) {
            // Example: 10 bytes of input pad to 16, so two blocks are XORed into the zeroed
            // starting buffer.
            returnBuf = ByteUtils.xor8(returnBuf, Arrays.copyOfRange(origData, m * 8, m * 8 + 8));
            if(returnBuf == null) return null;
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(returnBuf));
        // Eight bytes become a 16-character hex string, so asciiReturnBuf is always 16 bytes and
        // splits into the two 8-byte halves used below.
        asciiReturnBuf = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(returnBuf).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asciiReturnBuf));
        byte[] temResultData = desByWKey(index, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(asciiReturnBuf, 0, 8), 8, keyMode, CalcModeEnum.ENCRYPT);
        if(temResultData != null){
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(temResultData));
            byte []xorResult = ByteUtils.xor8(temResultData, Arrays.copyOfRange(asciiReturnBuf, 8,16));
            if(xorResult == null) return null;
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(xorResult));
            // The first cipher result is zeroed once it has been folded into xorResult.
            Arrays.fill(temResultData, (byte)0);
            temResultData = desByWKey(index, WorkKeyTypeEnum.MACKEY, xorResult, 8, keyMode, CalcModeEnum.ENCRYPT);
        }

        byte[] finalResult = null;
        if(temResultData != null){
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(temResultData));
            byte[] asciiCode = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(temResultData).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asciiCode));
            // The final cipher block becomes 16 hex ASCII bytes and only the first 8 are kept,
            // which are the hex digits of its first 4 bytes.
            finalResult = Arrays.copyOfRange(asciiCode,0,8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(finalResult));
        }
        return finalResult;
    }

    /**
     * The 16-byte block variant of ecb for an SM4 key: the same steps with 16-byte blocks and
     * XORs, encrypting through calcByWKey, and a result of 8 ASCII bytes as in ecb.
     */
    private byte[] ecbSm4(int index, byte[] bytSrc){
        if(bytSrc == null) return null;
        byte[] origData = new byte[(bytSrc.length+15)/16*16];
        System.arraycopy(bytSrc, 0, origData, 0, bytSrc.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(origData));
        byte[] returnBuf = new byte[16];
        byte[] asciiReturnBuf = null;
        for (int m = 0; m < origData.length / 16; m++) {
            returnBuf = ByteUtils.xor16(returnBuf, Arrays.copyOfRange(origData, m * 16, m * 16 + 16));
            if(returnBuf == null) return null;
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(returnBuf));
        // Sixteen bytes give 32 hex characters, split into the two 16-byte halves used below.
        asciiReturnBuf = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(returnBuf).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asciiReturnBuf));
        byte[] temResultData = calcByWKey(index, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(asciiReturnBuf, 0, 16), 16, CalcModeEnum.ENCRYPT);
        if(temResultData != null){
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(temResultData));
            byte []xorResult = ByteUtils.xor16(temResultData, Arrays.copyOfRange(asciiReturnBuf, 16,32));
            if(xorResult == null) return null;
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(xorResult));
            Arrays.fill(temResultData, (byte)0);
            temResultData = calcByWKey(index, WorkKeyTypeEnum.MACKEY, xorResult, 16, CalcModeEnum.ENCRYPT);
        }

        byte[] finalResult = null;
        if(temResultData != null){
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(temResultData));
            byte[] asciiCode = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(temResultData).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asciiCode));
            // Only the first 8 of the 32 ASCII hex bytes are returned, the hex of the cipher's
            // first 4 bytes.
            finalResult = Arrays.copyOfRange(asciiCode,0,8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(finalResult));
        }
        return finalResult;
    }

    /**
     * Maps algorithm and key length to the device's algorithm code: DES gives 0 for 8 bytes, 1 for
     * 16 and 2 for any other length; SM4 always 3; AES gives 4 for 16, 5 for 24 and 6 otherwise;
     * any other algorithm -1. Example: DES with 24 bytes gives 2, AES with 32 gives 6.
     */
    private byte getAlgrithmValue(AlgorithmModeEnum algorithmMode, int dataKeyLen){
        LogUtils.debug("getAlgorithmValue AlgorithmModeEnum:{} keyDataLen:{}",algorithmMode, dataKeyLen);
        byte algorithm = 0;
        switch (algorithmMode){
            case DES:
                algorithm = (byte)((dataKeyLen == 8)? 0:((dataKeyLen == 16)? 1:2));
                break;
            case SM4:
                algorithm = (byte)3;
                break;
            case AES:
                algorithm = (byte)((dataKeyLen == 16)? 4:((dataKeyLen == 24)? 5:6));
                break;
            default:
                algorithm = -1;
                break;
        }
        return algorithm;
    }

    /**
     * ECB maps to 0 and CBC to 1; any other mode also gives 0, so it is treated like ECB.
     */
    private byte getCipherValue(CipherModeEnum cipherMode){
        switch (cipherMode){
            case ECB:
                return 0;
            case CBC:
                return 1;
            default:
                return 0;
        }
    }
    /**
     * Reads the integer mode entry from pinpad.properties on the class path; a missing file, an
     * empty entry or an IO or linkage error yields 0.
     */
    private int getPinPadInterfaceMode() {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/assets/pinpad.properties");
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                is.close();
                String value = prop.getProperty("mode");
                if (!TextUtils.isEmpty(value)) {
                    return Integer.valueOf(value);
                }
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int inputPin(final int[] pinLen, final int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(pinLen);
            final int maxPinLen = pinLen[Math.max(0, pinLen.length - 1)];
            if (maxPinLen > 12 || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();

            TimerTask timerTask;
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc <= 0)
                            return;

                        if (evt_id[0] == 4 || evt_id[0] == 5) {
                            beep();
                            if (evt_id[0] == 4) {
                                // 42 = '*'
                                mBuffer.write((byte) 42);
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 42);
                            } else if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                mBuffer.backspace();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 8);
                            } else {
                                mBuffer.reset();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) -2);
                            }
                            return;
                        }
                        if (evt_id[0] == 1) {
                            beep();
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                            return;
                        }
                        if (evt_id[0] == 2 || evt_id[0] == 3) {
                            beep();
                            if (pinLen != null) {
                                for (int len : pinLen) {
                                    if (len == mBuffer.toByteArray().length) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        LogUtils.debug("上报确认按键");
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        return;
                                    }
                                }
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                            }
                            return;
                        }
                        if (evt_id[0] == 6) {
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                            return;
                        }
                        mPinControl.exit_check();
                        mPinControl.hide_surface();
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7999);
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    byte[] keyCode = new byte[2];
                    int ret;

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);

                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        switch (ret) {
                            case 0: // 按键成功
                                beep();
                                if (keyCode[0] == '\r') { // 回车键
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }
                                    return;
                                } else if (keyCode[0] == '\30') // 取消键
                                {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    return;
                                } else if (keyCode[0] == -2) // 清除键
                                {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 8);
                                        return;
                                    }
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                    return;
                                }

                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                                break;

                            case -3:
                                break;

                            case -2:
                            case 1:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                return;
                            case -100: // 触摸键盘悬停事件
                                LogUtils.debug("Current OnHoverListener:{} keyCode:{}", onHoverListener, keyCode[0]);
                                if (onHoverListener != null)
                                    onHoverListener.onHoverKey(keyCode[0]);
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                return;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                return;
                        }
                    }
                };
            }

            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
        }

        return -1;
    }

    private int inputKeyComponentSecure(final int[] pinLen, final int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(pinLen);

            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();

            TimerTask timerTask;
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc <= 0)
                            return;

                        if (evt_id[0] == 4 || evt_id[0] == 5) {
                            beep();
                            if (evt_id[0] == 4) {
                                // 42 = '*'
                                mBuffer.write((byte) 42);
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 42);
                            } else if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                mBuffer.backspace();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) 8);
                            } else {
                                mBuffer.reset();
                                if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode))
                                    mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                listener.onSendKey((byte) -2);
                            }
                            return;
                        }
                        if (evt_id[0] == 1) {
                            beep();
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                            return;
                        }
                        if (evt_id[0] == 2 || evt_id[0] == 3) {
                            beep();
                            if (pinLen != null) {
                                for (int len : pinLen) {
                                    if (len == mBuffer.toByteArray().length) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        LogUtils.debug("上报确认按键");
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        return;
                                    }
                                }
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                            }
                            return;
                        }
                        if (evt_id[0] == 6) {
                            mPinControl.exit_check();
                            mPinControl.hide_surface();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                            return;
                        }
                        mPinControl.exit_check();
                        mPinControl.hide_surface();
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7999);
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    byte[] keyCode = new byte[2];
                    int ret;

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);

                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        switch (ret) {
                            case 0: // 按键成功
                                beep();
                                if (keyCode[0] == '\r') { // 回车键
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }
                                    return;
                                } else if (keyCode[0] == '\30') // 取消键
                                {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    return;
                                } else if (keyCode[0] == -2) // 清除键
                                {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 8);
                                        return;
                                    }
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                    return;
                                }
                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                                break;

                            case -3:
                                break;

                            case -2:
                            case 1:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                return;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                return;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                return;
                        }
                    }
                };
            }

            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
        }

        return -1;
    }

    private boolean isN5SModel() {
        String model = Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
        LogUtils.debug("current model:{}", model);
        if ("N5s".equalsIgnoreCase(model)) {
            LogUtils.debug("======N5S======");
            return true;
        }
        return false;
    }

    /**
     * mac计算：数据补零至8字节整数倍，逐块异或后用MAC密钥加密
     *
     * @param keyIndex 指定的MAC密钥索引
     * @param data     所要计算MAC的数据
     * @return 计算出的64位MAC，或null
     */
    private byte[] mac9606(int keyIndex, byte[] data, DesKeyModeEnum desKeyMode) {
        if (data == null)
            return null;
        byte[] dataBlocks = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, dataBlocks, 0, data.length);

        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(dataBlocks));

        byte[] tempEcb = new byte[8];
        byte[] currentData = null;
        for (int i = 0; i < dataBlocks.length / 8; ++i) {
            currentData = Arrays.copyOfRange(dataBlocks, i * 8, i * 8 + 8);
            tempEcb = ByteUtils.xor8(tempEcb, currentData);
            if (tempEcb == null)
                return null;
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tempEcb));

        byte[] ecb = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, tempEcb, 8, desKeyMode, CalcModeEnum.ENCRYPT);
        if (ecb != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(ecb));
            return ecb;
        }

        return null;
    }

    private byte[] mac9606Sm4(int keyIndex, byte[] data) {
        if (data == null)
            return null;
        byte[] dataBlocks = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, dataBlocks, 0, data.length);

        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(dataBlocks));

        byte[] tempEcb = new byte[16];
        byte[] currentData = null;
        for (int i = 0; i < dataBlocks.length / 16; ++i) {
            currentData = Arrays.copyOfRange(dataBlocks, i * 16, i * 16 + 16);
            tempEcb = ByteUtils.xor16(tempEcb, currentData);

            if (tempEcb == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tempEcb));

        byte[] ecb = calcByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, tempEcb, 16, CalcModeEnum.ENCRYPT);
        if (ecb != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(ecb));
            byte[] result = Arrays.copyOfRange(ecb, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(result));
            return result;
        }
        return null;
    }

    /*
     * Implements PinPad operations on the built-in key store and PIN pad through native Ddi and
     * GeneralDdi calls, and hands work to ExternalPinPad when the pad type is EXTERNAL. Key records
     * are looked up in the database by logical index to find the real hardware slots for the master
     * key and each work key. The cipher mode and IV fields are shared state that steers both SM4
     * routines and the EPS PIN block request. The EPS methods run in order: EpsInputOnlinePin collects
     * a PIN and gives the caller's listener an open device handle, EpsCalPinBlock uses that handle to
     * get the block, and EpsClosePinpad closes it and cancels input.
     */

    /**
     * Returns 0 on success, -2 for an index outside 0..9 or missing arguments, -4 if the pinpad
     * device fails to open, and -1 if the load fails or a native call throws or is missing.
     */
    private int rsaLoadKey(int mKeyId, RSAKeyLoadModeEnum loadModeEnum, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] rsaData) {
        try {
            int mode = 0;
            LogUtils.debug("rsaLoadKey---keyIdx:{} loadModeEnum:{} keyTypeEnum:{} keyLenEnum:{}",
                    mKeyId, loadModeEnum, keyTypeEnum, keyLenEnum);
            int[] dev_pHandle = new int[1];
            int ret;
            if (mKeyId < 0
                    || mKeyId > MAX_RSA_INDEX
                    || loadModeEnum == null
                    || keyLenEnum == null) {
                LogUtils.error("rsaLoadKey keyIdx/loadMode/keyLenEnum invalid");
                return -2;
            }

            // A null key type is allowed here; it only adds no type bits. Loading by data rejects
            // it later.
            if (keyTypeEnum != null) {
                mode |= keyTypeEnum.getValue();
            }
            // Key length bits for mode, e.g. key type value v with 1024 bits gives v | 0x04, 2048
            // adds nothing, and 4096 gives v | 0x08.
            if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_1024) {
                mode |= 0x04;
            } else if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_2048) {
                mode |= 0x00;
            } else if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_4096) {
                mode |= 0x08;
            }

            if (loadModeEnum == RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA) {
                if (keyTypeEnum == null || rsaData == null) {
                    LogUtils.error("rsaLoadKey keyTypeEnum/keyData invalid");
                    return -2;
                }
                mode |= 0x00000000;
            } else {
                // Any load mode other than by data sets the top bit, so mode becomes a negative
                // int.
                mode |= 0x80000000;
            }
            LogUtils.debug("rsaLoadKey mode:{}", mode);
            ret = Ddi.ddi_pinpad_opendevice(0, dev_pHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -4;
            }
            // With no data the native call gets a length of 0 and a null array.
            int keyLen = rsaData == null ? 0 : rsaData.length;
            ret = GeneralDdi.ddi_pinpad_create_loadrsadata(dev_pHandle[0], mode, 0, mKeyId, keyLen, rsaData);
            LogUtils.debug("ddi_pinpad_loadrsadata ret:{}", ret);
            Ddi.ddi_pinpad_closedevice(0, dev_pHandle);
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaLoadKey error", e);
            return -1;
        }
    }

    /**
     * Encrypts with the SM4 master key at logical index mKeyId. Input is zero-padded to a multiple
     * of 16 and sent in chunks of at most 512 bytes. Returns null on any failure.
     */
    private byte[] sm4ByMKey(int mKeyId, byte[] srcData, int srcLen) {
        try {
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (srcData == null || srcData.length == 0) {
                return null;
            }
            // srcLen may be shorter than srcData, so only a prefix is encrypted; a longer value is
            // rejected here, before the copy below.
            if (srcLen > srcData.length) {
                return null;
            }
            // Rounds up to whole 16-byte blocks with zero fill, e.g. srcLen 20 gives a 32-byte
            // buffer and a 32-byte result.
            byte[] datas = new byte[(srcLen + 15) / 16 * 16];
            System.arraycopy(srcData, 0, datas, 0, srcLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyId);
            DBUtils dbUtils = new DBUtils();
            KeyBean keyInfoBean = dbUtils.queryBymKeyIndex(mKeyId);
            // With no database record, the key store is asked whether a key sits in slot mKeyId.
            // If it does, a record is stored whose real index equals the logical index, so later
            // lookups find it.
            if (keyInfoBean == null) {
                if (mIsSupportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyId);
                    LogUtils.debug("ddi_innerkey_ioctl_key_check {}", ret);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return null;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyId);
                    keyInfoBean = new KeyBean(mKeyId, mKeyId, 0);
                    dbUtils.addKey(keyInfoBean);
                } else {
                    dbUtils.close();
                    return null;
                }
            }
            dbUtils.close();
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyInfoBean.getmKeyRealIndex());

            int[] dataLen = new int[1];
            byte[] result = new byte[datas.length];
            int ret = -1;
            Ddi.ddi_innerkey_open();
            // ret holds only the last native result; a failing chunk stops the loop and makes the
            // method return null. A mode other than ECB or CBC leaves ret at -1, so the result is
            // null.
            switch (mCipherMode) {
                case ECB:
                    // Chunk count rounds up, e.g. 1040 bytes gives 3 chunks of 512, 512 and 16
                    // bytes.
                    for (int i = 0; i < ((datas.length + 511) / 512); i++) {
                        int offset = 512 * i;
                        int readLen = offset + 512 > datas.length ? datas.length - offset : 512;
                        byte[] bufData = Arrays.copyOfRange(datas, 512 * i, 512 * i + readLen);
                        byte[] pcEncData = new byte[readLen];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyInfoBean.getmKeyRealIndex(),
                                (byte) 0x00, null, bufData, readLen, pcEncData, dataLen);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(pcEncData, 0, result, 512 * i, readLen);
                    }
                    break;
                case CBC:
                    byte[] iv = mIv;
                    for (int i = 0; i < ((datas.length + 511) / 512); i++) {
                        int offset = 512 * i;
                        int readLen = offset + 512 > datas.length ? datas.length - offset : 512;
                        byte[] bufData = Arrays.copyOfRange(datas, 512 * i, 512 * i + readLen);
                        byte[] pcEncData = new byte[readLen];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyInfoBean.getmKeyRealIndex(),
                                (byte) 0x01, iv, bufData, readLen, pcEncData, dataLen);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(pcEncData, 0, result, 512 * i, readLen);
                        // Chains across chunks: the next chunk's IV is the last 16 bytes of this
                        // chunk's output, so the chunks act as one continuous CBC run.
                        iv = Arrays.copyOfRange(pcEncData, readLen - 16, readLen);
                    }
                    break;
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            return ret == 0 ? result : null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypts or decrypts with an SM4 work key that belongs to the master key record at index
     * mKeyIdx. Padding and 512-byte chunking follow sm4ByMKey. Returns null on any failure.
     */
    private byte[] sm4ByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyTypeEnum, byte[] data, int length, CalcModeEnum calcModeEnum) {
        // The external pad is used before any of the checks below, so those checks apply only to
        // the built-in key store.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyTypeEnum, data, length, calcModeEnum);
        }
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        if (length > data.length) {
            return null;
        }
        byte[] datas = new byte[(length + 15) / 16 * 16];
        System.arraycopy(data, 0, datas, 0, length);

        DBUtils dbUtils = new DBUtils();
        KeyBean keyInfoBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyInfoBean == null) {
            return null;
        }
        byte[] result = new byte[datas.length];
        int pcEntIdx;
        // Maps the work key type to its real hardware slot: MACKEY uses the TAK slot, TDKEY the
        // TDK slot, PINKEY the TPK slot, and any other type the TEK slot.
        if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            pcEntIdx = keyInfoBean.getTakRealIndex();
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            pcEntIdx = keyInfoBean.getTdkRealIndex();
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            pcEntIdx = keyInfoBean.getTpkRealIndex();
        } else {
            pcEntIdx = keyInfoBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", pcEntIdx);
        int[] dataLen = new int[1];
        int ret = -1;
        Ddi.ddi_innerkey_open();
        // Every mode other than CBC, including ECB, uses the default branch with no IV.
        switch (mCipherMode) {
            case CBC:
                byte[] iv = mIv;
                for (int i = 0; i < ((datas.length + 511) / 512); i++) {
                    int offset = 512 * i;
                    int readLen = offset + 512 > datas.length ? datas.length - offset : 512;
                    byte[] bufData = Arrays.copyOfRange(datas, 512 * i, 512 * i + readLen);
                    byte[] pcEncData = new byte[readLen];
                    if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, pcEntIdx,
                                (byte) 0x01, iv, bufData, readLen, pcEncData, dataLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, pcEntIdx, 0,
                                (byte) 0x01, iv, bufData, readLen, pcEncData, dataLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(pcEncData, 0, result, 512 * i, readLen);
                    // The next chunk's IV is the last 16 bytes of this chunk's cipher text: the
                    // output when encrypting, the input when decrypting.
                    iv = Arrays.copyOfRange(calcModeEnum == CalcModeEnum.ENCRYPT ? pcEncData : bufData, readLen - 16, readLen);
                }
                break;
            default:
                for (int i = 0; i < ((datas.length + 511) / 512); i++) {
                    int offset = 512 * i;
                    int readLen = offset + 512 > datas.length ? datas.length - offset : 512;
                    byte[] bufData = Arrays.copyOfRange(datas, 512 * i, 512 * i + readLen);
                    byte[] pcEncData = new byte[readLen];
                    if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, pcEntIdx,
                                (byte) 0x00, null, bufData, readLen, pcEncData, dataLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, pcEntIdx, 0,
                                (byte) 0x00, null, bufData, readLen, pcEncData, dataLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(pcEncData, 0, result, 512 * i, readLen);
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        return ret == 0 ? result : null;
    }

    /**
     * Returns the 8-byte X9.19 MAC of srcData under the MAC key of keyIndex, or null if srcData is
     * null or any DES step fails.
     */
    private byte[] x919(int keyIndex, byte[] srcData) {
        if (srcData == null) {
            return null;
        } else {
            // On the built-in pad, the native MAC call is tried first; the software steps below
            // run only when it returns non-zero.
            if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
                byte[] ret = new byte[8];
                int nRet = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.X919, keyIndex, WorkKeyTypeEnum.MACKEY, srcData, ret);
                LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", nRet);
                if (nRet == 0) {
                    return ret;
                }

                // Fall back to computing the X9.19 MAC in software with single-DES steps
                byte[] srcDataX = new byte[(srcData.length + 7) / 8 * 8];
                System.arraycopy(srcData, 0, srcDataX, 0, srcData.length);
                LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcDataX));
                byte[] iv = new byte[8];
                for (int i = 0; i < (srcDataX.length / 8); i++) {
                    byte[] buffData = Arrays.copyOfRange(srcDataX, 8 * i, 8 * i + 8);
                    buffData = ByteUtils.xor8(iv, buffData);
                    if (buffData == null) {
                        return null;
                    }
                    // Clears the previous chaining value before it is replaced by the new DES
                    // output.
                    Arrays.fill(iv, (byte) 0);
                    iv = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, buffData, buffData.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                    if (iv == null) {
                        return null;
                    }
                }
                // Final step after the chain: decrypt with the last key part, then encrypt with
                // the first. If the decrypt fails, iv stays null and null is returned.
                iv = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, iv, iv.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
                if (iv != null) {
                    iv = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, iv, iv.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                }
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(iv));
                return iv;
            }
            // The external pad receives the same zero-padded data and computes the MAC itself.
            byte[] srcDataX = new byte[(srcData.length + 7) / 8 * 8];
            System.arraycopy(srcData, 0, srcDataX, 0, srcData.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(srcDataX));

            return mExternalPinPad.calcMacE919(keyIndex, WorkKeyTypeEnum.MACKEY, srcDataX, srcDataX.length);
        }
    }

    /**
     * pin加密，EPS专用
     *
     * @param keyIndex 密钥索引
     * @param devHandle 设备句柄
     * @param pan 卡号数据
     * @return 加密后的PIN数据
     */
    @Override
    public byte[] EpsCalPinBlock(int keyIndex, int[] devHandle, byte[] pan) {
        // Expects devHandle from a successful EpsInputOnlinePin. The PIN is already entered; this
        // only asks the device to produce the block.
        byte[] pinBlock;
        if (devHandle == null) {
            return null;
        }
        DBUtils dbUtils = new DBUtils();
        KeyBean keyInfoBean = dbUtils.queryBymKeyIndex(keyIndex);
        dbUtils.close();
        // A missing key record also cancels the pending PIN input, so the pad is not left waiting.
        if (keyInfoBean == null) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();
            return null;
        }
        int pcEntIdx = 0;
        if (keyInfoBean != null) {
            pcEntIdx = keyInfoBean.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", pcEntIdx);
        }

        byte[] cmdData = new byte[512];
        cmdData[0] = 0x01;
        cmdData[1] = 0x00;
        cmdData[2] = 0x01;
        cmdData[3] = 0x01;
        cmdData[4] = 0x02;
        cmdData[5] = 0x00;
        cmdData[6] = 0x02;
        cmdData[7] = 0x00;
        // Only the low 8 bits of the real TPK slot fit in this byte.
        cmdData[8] = (byte) pcEntIdx;
        cmdData[9] = 0x03;
        cmdData[10] = 0x00;
        cmdData[11] = (byte) 0x01;
        cmdData[12] = mCipherMode == CipherModeEnum.CBC ? (byte) 1 : 0;
        // offset counts the bytes in use and becomes the request length, e.g. ECB gives 13 + 3 + 6
        // = 22, and CBC with a 16-byte IV gives 13 + 3 + 16 + 3 + 6 = 41.
        int offset = 13;
        // In CBC with a non-empty IV, a field is inserted: marker 0x04, then the IV length as two
        // bytes from ByteUtils.short2ByteArrayHigh, then the IV bytes.
        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
            cmdData[offset++] = 0x04;
            byte[] ivLenBytes = ByteUtils.short2ByteArrayHigh((short) mIv.length);
            cmdData[offset++] = ivLenBytes[0];
            cmdData[offset++] = ivLenBytes[1];
            System.arraycopy(mIv, 0, cmdData, offset, mIv.length);
            offset = offset + mIv.length;
        }
        cmdData[offset++] = 0x05;
        cmdData[offset++] = 0x00;
        cmdData[offset++] = 0x06;

        // Copies exactly the first 6 bytes of pan into the request.
        System.arraycopy(pan, 0, cmdData, offset, 6);
        offset = offset + 6;

        LogUtils.debug("kekLen:{}", offset);
        byte[] retData = new byte[128];
        int[] retLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x0B, 0x01, offset, cmdData, retLen, retData);
        if (ret != 0) {
            ret = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
            return null;
        }

        LogUtils.debug("pinblock len {}", retLen[0]);

        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
        pinBlock = new byte[8];
        // The 8-byte PIN block is read from reply bytes 3 to 10.
        System.arraycopy(retData, 3, pinBlock, 0, pinBlock.length);
        return pinBlock;
    }

    /**
     * 关闭密码键盘并取消PIN输入，EPS专用
     *
     * @param devHandle 设备句柄
     */
    @Override
    public int EpsClosePinpad(int[] devHandle) {
        // Closes the device first, then cancels PIN input. Returns 0 for any non-null handle,
        // whatever the two native calls return.
        int ret;
        if (devHandle == null) {
            return -1;
        }
        ret = Ddi.ddi_pinpad_closedevice(0, devHandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        ret = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
        return 0;
    }

    /**
     * EPS输入联机密码。通过回调接口返回devHandle
     *
     * @param pinLen     pin长度
     * @param inputMode  输入模式
     * @param keyIndex   密钥索引
     * @param listener   EPS回调接口OnEpsPinPadInputListener
     */
    @Override
    public int EpsInputOnlinePin(int[] pinLen, int inputMode, final int keyIndex,
                                 final OnEpsPinPadInputListener listener) {
        try {
            // Bad arguments still call doOnFinishGetPinPress before returning -2.
            if (pinLen == null || pinLen.length == 0 || inputMode < 0 || keyIndex < 0
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            // Returns the result code of inputPin itself; the device handle reaches the caller
            // only through the listener.
            return inputPin(pinLen, inputMode, new OnInputPinListener() {
                @Override
                public void onInputResult(int result) {
                    LogUtils.debug("onInputResult retCode:{}", result);
                    // On success the key record is checked again and a pinpad device is opened,
                    // and its handle is passed on for EpsCalPinBlock. Every failure cancels input
                    // and reports -7999 with an unused 10-int array.
                    if (result == 0) {
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyInfoBean = dbUtils.queryBymKeyIndex(keyIndex);
                        dbUtils.close();
                        if (keyInfoBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        if (keyInfoBean != null) {
                            LogUtils.debug("tpkIdx {}", keyInfoBean.getTpkRealIndex());
                        }
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        int[] devHandle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        listener.onInputResult(0, devHandle);
                        return;
                    }
                    // A non-zero entry result cancels input and is passed unchanged to the caller,
                    // with an empty handle array.
                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(result, new int[10]);
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity customizedEncryptionEntity) {
        // Returns null if the entity or its encryption rules are missing, or if the device is not
        // in P2PE mode; otherwise P2PEUtils produces the cipher text.
        if (customizedEncryptionEntity == null || customizedEncryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }
        if (!P2PEUtils.isP2PEMode()) {
            LogUtils.debug("================Do not support P2PE=================");
            return null;
        }
        return P2PEUtils.sredGetCustomizedCipherText(customizedEncryptionEntity);
    }

    /*
     * Implements PIN pad operations: online PIN entry that ends in a PIN block, DUKPT account-data
     * encryption and MAC, HMAC through a TLV device command, data encryption under an AUK or a work
     * key, MAC calculation chosen by algorithm, key deletion and cancellation. The shared field
     * mAlgMode decides which branch most methods take. mIsSupportNewInterface turns several native
     * paths on or off, and mCipherMode with mIv shapes AUK processing. Almost every Ddi call sits
     * between a matching open and close call. Exceptions, NoSuchMethodError and UnsatisfiedLinkError
     * are caught and turned into -1, null or false, so a missing or mismatched native library never
     * reaches the caller as a throw.
     */

    /**
     * Checks the arguments, then returns whatever inputPin returns, passing it a callback. When
     * that callback gets code 0, it builds the PIN block and reports it to the caller's listener.
     * The return value only covers starting the input; the PIN block and the final status reach
     * the caller later through listener.onInputResult.
     */
    public int PccInputOnlinePin(final int[] pinLen, final int timeout, final String cardNumber,
                                 final int keyIndex, final int wKeyIndex,
                                 final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            // On a bad argument, doOnFinishGetPinPress runs before -2 is returned, so input
            // handling is closed before the listener could ever be used.
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || wKeyIndex < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            // ISO 9564 formats 0, 3 and 4 mix the card PAN into the PIN block, so they need a card
            // number. Other formats skip this check.
            if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0
                    || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3
                    || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                if (TextUtils.isEmpty(cardNumber)) {
                    LogUtils.error("CardNumber need non-null");
                    return -2;
                }
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    // Only code 0 leads to a PIN block. Any other code cancels the input and
                    // passes that same code on with an 8-byte zero block.
                    if (retCode == 0x00) {
                        // 8 bytes fits a DES block. The cases below widen it to 16 for ciphers
                        // with 128-bit blocks and for ISO format 4.
                        byte[] pinblock = new byte[8];
                        byte[] panBlock = cardNumber == null ? new byte[0] : cardNumber.getBytes();
                        LogUtils.debug("panBlock length {}", panBlock.length);
                        Ddi.ddi_innerkey_open();
                        int result = -1;
                        // SM4 and AES have no break, so they fall into the DES case after setting
                        // a 16-byte buffer. All three then share calculatePinBlock, and ISO format
                        // 4 always gets 16 bytes even under DES.
                        switch (mAlgMode) {
                            case SM4:
                            case AES:
                                pinblock = new byte[16];
                            case DES:
                                if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                    pinblock = new byte[16];
                                }
                                result = calculatePinBlock(mAlgMode, pinAlgMode, keyIndex, wKeyIndex, cardNumber, pinblock);
                                break;
                            case DUKPT:
                                // AES DUKPT needs a key-generation type. If it is null, result
                                // stays -1, which is reported below as -7999.
                                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                    pinblock = new byte[16];
                                    if (dukptAESGenerateKeyTypeEnum != null) {
                                        result = DukptUtils.dukptCalculatePin(keyIndex, wKeyIndex, pinAlgMode,
                                                dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, panBlock, pinblock);
                                    } else {
                                        LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                    }
                                } else {
                                    pinblock = new byte[8];
                                    // DES DUKPT defaults a missing key type to 2TDEA. The write
                                    // goes to the field, so later DUKPT calls see 2TDEA too.
                                    if (dukptAESGenerateKeyTypeEnum == null) {
                                        dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                    }
                                    result = DukptUtils.dukptCalculatePin(keyIndex, wKeyIndex, pinAlgMode,
                                            dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, panBlock, pinblock);
                                }

                                break;
                            default:
                                break;
                        }

                        // The inner-key session closes and the PIN input is cancelled before the
                        // listener is called, so the device is idle when the caller hears the
                        // result.
                        Ddi.ddi_innerkey_close();
                        LogUtils.debug("ddi_pin_getonlinepinblock return {}", result);
                        LogUtils.debug("pinblock len {}", pinblock.length);
                        int iRet = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", iRet);
                        // Result mapping: 0 returns the computed block, -7001 is passed through,
                        // and every other failure becomes -7999. Both failure codes come with an
                        // 8-byte zero block.
                        if (result == 0) {
                            listener.onInputResult(0x00, pinblock);
                        } else if (result == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte nKeyValue) {
                    listener.onSendKey(nKeyValue);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Encrypts data with a DUKPT key. Indexes 0 to 100 are accepted. On failure it returns null,
     * and on success it returns the cipher text of the zero-padded data, nDataLength bytes rounded
     * up to whole 8-byte blocks.
     */
    @Override
    public byte[] accountEncrypt(int nDukptKeyIndex, DukptKeyModeEnum mode, byte[] data, int nDataLength, DesAlgorithmModeEnum desAlgMode, byte[] encodeData) {
        if (nDukptKeyIndex < 0 || nDukptKeyIndex > MAX_DUKPT_INDEX || data == null) {
            return null;
        }

        try {
            if (data.length == 0 || data.length < nDataLength || mode == null || desAlgMode == null) {
                return null;
            }
            // Without the new native interface this operation always returns null.
            if (!mIsSupportNewInterface) {
                return null;
            }
            // Builds a flag word where bit 4 (16) marks a non-REQUEST key mode and bit 0 marks a
            // non-ECB mode. For example, RESPONSE with CBC gives 16 | 1 = 17, and REQUEST with ECB
            // gives 0.
            int nMkSk = 0;
            if (DukptKeyModeEnum.REQUEST.equals(mode)) {
                nMkSk = 0;
            } else {
                nMkSk = 16;
            }
            if (DesAlgorithmModeEnum.ECB.equals(desAlgMode)) {
                nMkSk = 0 | nMkSk;
            } else {
                nMkSk = 1 | nMkSk;
            }
            int nKeySet = 0;
            // Indexes 0 to 9 use key set 0 with the index unchanged. Indexes 10 and up use key set
            // 1 with 10 taken off, so 12 becomes set 1, index 2.
            if (nDukptKeyIndex < 10) {
                nKeySet = 0;
            } else {
                nDukptKeyIndex -= 10;
                nKeySet = 1;
            }
            // The input is zero-padded up to a multiple of 8. For example, 13 bytes give (13 + 7)
            // / 8 * 8 = 16, and 16 bytes stay 16.
            byte[] temp = new byte[(nDataLength + 7) / 8 * 8];
            System.arraycopy(data, 0, temp, 0, nDataLength);
            byte[] encryData = new byte[temp.length];
            Ddi.ddi_dukpt_open();
            int iRet = Ddi.ddi_innerkey_account_encrypt(nMkSk, nKeySet, nDukptKeyIndex, temp, temp.length, encodeData, encryData);
            Ddi.ddi_dukpt_close();
            // The encrypted bytes are returned only when the native call returns 0.
            if (iRet == 0) {
                return encryData;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Computes an HMAC with the key at mWkeyindex through a TLV command to the PIN pad device. The
     * index must be between 0 and PinPadUtils.MKEY_EXTERNAL_MAX_INDEX inclusive, and the data
     * must fit the 512-byte request after its 11-byte header.
     */
    @Override
    public byte[] calHmac(int mWkeyindex, byte[] data) {
        if (data == null || data.length <= 0 || data.length > 512 - 11 || mWkeyindex < 0 || mWkeyindex > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return null;
        }
        try {
            DBUtils dbUtils = new DBUtils();
            // If the database has no record for this index, the native key store is checked. A key
            // found there gets a matching KeyBean added to the database. A key that is absent
            // makes the method return null.
            if (dbUtils.queryBymKeyIndex(mWkeyindex) == null) {
                Ddi.ddi_innerkey_open();
                int iRet = Ddi.ddi_innerkey_ioctl_key_check(0x00, mWkeyindex);
                Ddi.ddi_innerkey_close();
                if (iRet != 0) {
                    dbUtils.close();
                    return null;
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", mWkeyindex);
                dbUtils.addKey(new KeyBean(mWkeyindex, mWkeyindex, 0));
            }
            dbUtils.close();
            int[] handle = new int[10];
            int result;
            result = Ddi.ddi_pinpad_opendevice(0x00, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", result);
            if (0 != result) {
                return null;
            }
            // The fixed header is 11 bytes: three tags with their lengths, and the data length
            // field. Input data starts at offset 11.
            int len = 4 + 7;
            // TLV request: key index, MAC mode, input data
            byte[] inBuf = new byte[512];
            // Tag 01, length 0001, value is the key index.
            inBuf[0] = 0x01;
            inBuf[1] = 0x00;
            inBuf[2] = 0x01;
            inBuf[3] = (byte) mWkeyindex;
            // Tag 02, length 0001, value 00 for the MAC mode.
            inBuf[4] = 0x02;
            inBuf[5] = 0x00;
            inBuf[6] = 0x01;
            inBuf[7] = 0x00;
            int hamtotallen = data.length;
            // Tag 03 carries the input data, and its two-byte length comes from
            // short2ByteArrayHigh. For 20 bytes of data the request totals 11 + 20 = 31 bytes.
            inBuf[8] = 0x03;
            byte[] mlen = ByteUtils.short2ByteArrayHigh((short) hamtotallen);
            inBuf[9] = mlen[0];
            inBuf[10] = mlen[1];
            System.arraycopy(data, 0, inBuf, len, hamtotallen);
            len += hamtotallen;
            LogUtils.debug("HMAC Len:{} data:{}", len, ByteUtils.byteArray2HexString(Arrays.copyOf(inBuf, len)));
            byte[] tmpMacOut = new byte[256];
            int[] outLen = new int[1];
            // The device writes its response into tmpMacOut and the response length into
            // outLen[0].
            result = Ddi.ddi_pinpad_deal_cmd(handle[0], 21, 0x01, len, inBuf, outLen, tmpMacOut);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            if (0 != result) {
                LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                Ddi.ddi_pinpad_closedevice(0x00, handle);
                return null;
            }
            LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpMacOut));
            LogUtils.debug("HAMC len {}", outLen[0]);
            // The first 3 response bytes are dropped and the rest is the HMAC. For example, outLen
            // 35 gives 32 bytes. The device is closed on this path before the HMAC is returned.
            if (outLen[0] > 3) {
                byte[] result_data = new byte[outLen[0] - 3];
                System.arraycopy(tmpMacOut, 3, result_data, 0, outLen[0] - 3);
                result = Ddi.ddi_pinpad_closedevice(0x00, handle);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", result);
                return result_data;
            } else {
                Ddi.ddi_pinpad_closedevice(0x00, handle);
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypts or decrypts data with the AUK at desKeyIndex. Indexes above 9 are rejected. The
     * input is zero-padded to a multiple of 8, and the result has the padded length.
     */
    @Override
    public byte[] calcByAuk(int desKeyIndex, byte[] data, int dataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode) {

        if (desKeyIndex > 9 || data == null || data.length < dataLen
                || dataLen <= 0 || desKeyMode == null
                || calcMode == null) {
            return null;
        }
        byte[] temp = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, temp, 0, dataLen);
        int iRet = -1;

        byte cryMode = 0;
        // DECRYPT maps to 0 and ENCRYPT to 1.
        switch (calcMode) {
            case DECRYPT:
                cryMode = 0;
                break;
            case ENCRYPT:
                cryMode = 1;
                break;
            default:
                break;
        }

        byte algMode = 0;
        // Only DES (0) and SM4 (3) are accepted. Any other mAlgMode returns null before the key
        // store is opened.
        switch (mAlgMode) {
            case DES:
                algMode = 0;
                break;
            case SM4:
                algMode = 3;
                break;
            default:
                return null;
        }

        int keyType = 0;
        // KEY_FIRST maps to 0, KEY_LAST to 1, and KEY_ALL or any other value to 2.
        switch (desKeyMode) {
            case KEY_FIRST:
                keyType = 0;
                break;
            case KEY_LAST:
                keyType = 1;
                break;
            case KEY_ALL:
            default:
                keyType = 2;
                break;
        }
        byte[] result = new byte[temp.length];

        Ddi.ddi_innerkey_open();
        // CBC sends the whole buffer in one call with mIv and the configured cipher value. ECB,
        // the default, sends the buffer in pieces with no IV.
        switch (mCipherMode) {
            case CBC:
                iRet = Ddi.ddi_auk_data_process(cryMode, algMode, (byte) desKeyIndex, keyType,
                        getCipherValue(mCipherMode), mIv, temp, temp.length, result);
                break;
            case ECB:
            default:
                // process in blocks of at most 512 bytes
                for (int i = 0; i < (temp.length + 511) / 512; i++) {
                    int length = 512;
                    if ((i * 512 + 512) > temp.length) {
                        length = temp.length - i * 512;
                    }
                    byte[] buffer = Arrays.copyOfRange(temp, 512 * i, 512 * i + length);
                    byte[] indata = new byte[length];
                    iRet = Ddi.ddi_auk_data_process(cryMode, algMode, (byte) desKeyIndex, keyType,
                            (byte) 0, null, buffer, length, indata);
                    // If any chunk fails, the loop stops. iRet then keeps its nonzero value and
                    // the method returns null, even though earlier chunks were written.
                    if (iRet != 0) {
                        break;
                    }
                    System.arraycopy(indata, 0, result, 512 * i, length);
                }
                break;
        }
        Ddi.ddi_innerkey_close();

        if (iRet == 0) {
            return result;
        }
        return null;
    }

    /**
     * Sends the work-key operation to the DES, SM4 or AES routine based on mAlgMode. DUKPT and any
     * other mode return null.
     */
    @Override
    public byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum, byte[] data, int dataLen, CalcModeEnum type) {
        LogUtils.debug("algMode {}", mAlgMode);
        switch (mAlgMode) {
            case DES:
                return desByWKey(keyIndex, workKeyTypeEnum, data, dataLen, type);
            case SM4:
                return sm4ByWKey(keyIndex, workKeyTypeEnum, data, dataLen, type);
            case AES:
                return aesByWKey(keyIndex, workKeyTypeEnum, data, dataLen, type);
            default:
                return null;
        }
    }

    /**
     * Computes a MAC with master-key-based keys. First macAlg, then mAlgMode picks the routine. In
     * DUKPT mode each algorithm goes to the DukptKeyModeEnum overload with REQUEST mode, and
     * keyMode is ignored there.
     */
    @Override
    public byte[] calcMac(int nMKeyIndex, MacAlgorithmModeEnum macAlg, DesKeyModeEnum keyMode, byte[] data) {
        try {
            if (data == null || data.length == 0 || nMKeyIndex < 0 || keyMode == null
                    || macAlg == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", nMKeyIndex, data.length);
            switch (macAlg) {
                case ECB:
                    switch (mAlgMode) {
                        case DES:
                            return ecb(nMKeyIndex, data, keyMode);
                        case SM4:
                            // SM4 ECB and SM4 CBC MACs need the new native interface. Without it
                            // they return null.
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return ecbSm4(nMKeyIndex, data);
                        case DUKPT:
                            return calcMac(nMKeyIndex, macAlg, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                case CBC:
                    switch (mAlgMode) {
                        case DES:
                            return cbc(nMKeyIndex, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return cbcSm4(nMKeyIndex, data);
                        case DUKPT:
                            return calcMac(nMKeyIndex, macAlg, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                // X9.19 is only offered for DES and DUKPT. SM4 returns null.
                case X919:
                    switch (mAlgMode) {
                        case DES:
                            return x919(nMKeyIndex, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(nMKeyIndex, macAlg, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                // MAC9606 has DES and SM4 routines only. DUKPT falls to the default and returns
                // null.
                case MAC9606:
                    switch (mAlgMode) {
                        case DES:
                            return mac9606(nMKeyIndex, data, keyMode);
                        case SM4:
                            return mac9606Sm4(nMKeyIndex, data);
                        default:
                            return null;
                    }

                default:
                    return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Computes a MAC with a DUKPT key at indexes 0 to 100. It needs the new native interface.
     */
    @Override
    public byte[] calcMac(int nDukptKeyIndex, MacAlgorithmModeEnum macAlg, DukptKeyModeEnum mode, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (nDukptKeyIndex > MAX_DUKPT_INDEX || data == null || nDukptKeyIndex < 0 || macAlg == null
                || mode == null) {
            return null;
        }

        int dukptGroupIdx = 0;
        int dukptKeyIdx = 0;
        // Indexes 0 to 9 select group 0 with the key index unchanged. Indexes 10 and up select
        // group 1 with 10 taken off, so 15 gives group 1 and key index 5.
        if (nDukptKeyIndex < 10) {
            dukptGroupIdx = 0;
            dukptKeyIdx = nDukptKeyIndex;
        } else {
            dukptGroupIdx = 1;
            dukptKeyIdx = nDukptKeyIndex - 10;
        }

        // AES DUKPT is handled by DukptUtils with the original, unsplit index, and it needs a
        // key-generation type. The native DES DUKPT path below is never reached in AES mode.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            if (dukptAESGenerateKeyTypeEnum != null) {
                return DukptUtils.dukptCalculateMac(nDukptKeyIndex, mode, data, macAlg, dukptAESGenerateKeyTypeEnum);
            } else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        }

        // CBC maps to 4, X919 to 5, and ECB or any other value to 3.
        int macAlgm = 3;
        switch (macAlg) {
            case CBC:
                macAlgm = 4;
                break;
            case X919:
                macAlgm = 5;
                break;
            default:
                macAlgm = 3;
                break;
        }

        int macm = 0;
        // RESPONSE maps to 1. REQUEST and any other value map to 0.
        switch (mode) {
            case RESPONSE:
                macm = 1;
                break;
            default:
                macm = 0;
                break;
        }

        int iRet = -1;
        // The DES DUKPT MAC is always 8 bytes.
        byte[] result = new byte[8];
        Ddi.ddi_dukpt_open();
        LogUtils.debug("alg {},mode {}", macAlgm, macm);
        iRet = Ddi.ddi_dukpt_get_mac((byte) dukptGroupIdx, dukptKeyIdx, macAlgm, macm, data, data.length, result);
        Ddi.ddi_dukpt_close();
        if (iRet == 0) {
            return result;
        }
        return null;
    }

    @Override
    public byte[] calcMac(int nDukptKeyIndex, MacAlgorithmModeEnum macAlg, byte[] data) {
        byte[] result = null;
        switch (mAlgMode) {
            case DES:
            case SM4:
                result = calcMac(nDukptKeyIndex, macAlg, DesKeyModeEnum.KEY_ALL, data);
                break;
            case AES:
                LogUtils.error("AES not support calc Mac");
                break;
            case DUKPT:
                result = calcMac(nDukptKeyIndex, macAlg, DukptKeyModeEnum.REQUEST, data);
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public byte[] calcWKeyKCV(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum) {
        if (keyIndex < 0 || workKeyTypeEnum == null) {
            return null;
        }

        try {
            if (keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            byte[] data = new byte[16];
            byte[] check = calcByWKey(keyIndex, workKeyTypeEnum,
                    data, data.length, CalcModeEnum.ENCRYPT);
            if (check != null) {
                return Arrays.copyOfRange(check, 0, 4);
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean cancelInput() {

        try {
            // The listener is taken before doOnFinishGetPinPress clears it. It is cleared after
            // it is told, so a second cancel does not report -7004 to it again.
            OnInputPinListener listener = mOnInputPinListener;
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7004);
                mOnInputPinListener = null;
            }

            // An external pad is also cancelled on the device, and its listener gets -7004 with a
            // null block. That listener reference is not cleared here.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {//External Cancel Interface
                LogUtils.debug("cancel ext pin pad");
                mExternalPinPad.extPinPadCancel();
                if (mExOnInputPinListener != null) {
                    mExOnInputPinListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void cancelLoadKey() {
        // The pending import is cancelled and dropped, so calling this again does nothing.
        if (null != mImportMkey) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    @Override
    public boolean deleteMKey(int masterKeyIndex) {
        if (masterKeyIndex < 0) {
            return false;
        }
        try {
            DBUtils dbUtils = new DBUtils();
            int result = dbUtils.deleteBymKeyIndex(masterKeyIndex);
            dbUtils.close();
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                int iRet = Ddi.ddi_innerkey_delete_key(0, masterKeyIndex);
                Ddi.ddi_innerkey_close();
                return iRet == 0;
            }
            return result > 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deleteWKey(int masterKeyIndex, WorkKeyTypeEnum workKeyTypeEnum) {
        if (masterKeyIndex < 0) {
            return false;
        }
        try {
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(masterKeyIndex);
            if (mIsSupportNewInterface && keyBean != null) {
                Ddi.ddi_innerkey_open();
                int iRet = -1;
                if (WorkKeyTypeEnum.MACKEY == workKeyTypeEnum) {
                    iRet = Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                } else if (WorkKeyTypeEnum.TDKEY == workKeyTypeEnum) {
                    iRet = Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == workKeyTypeEnum) {
                    iRet = Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                } else if (WorkKeyTypeEnum.PINKEY == workKeyTypeEnum) {
                    iRet = Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                }
                dbUtils.close();
                Ddi.ddi_innerkey_close();
                return iRet == 0;
            }
            dbUtils.close();
            return false;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Encrypts and decrypts data with stored work keys and handles DUKPT key injection, KSN reads,
     * encryption, decryption and deletion, mostly through native Ddi calls. Callers pass logical key
     * indices, which become hardware indices in one of two ways. Work-key calls look up a KeyBean in
     * the DBUtils store and take the real index for the requested key type. DUKPT calls split the
     * index into a group and a slot. The algorithm, cipher mode, IV, DUKPT algorithm, AES
     * key-generation type and interface-support fields are shared state read by the injection and
     * DUKPT methods, so they must be set before those calls. Each native session is opened and closed
     * within one method, and the DUKPT methods report failure as null or a negative code.
     */
    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        // External pin pads receive the call before any argument checks, so the null and length
        // checks below never apply to them.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, workKeyTypeEnum, data, dataLen, keyMode, calcMode);
        }
        byte[] output;
        // KEY_ALL is handed to the overload without a key mode, also before the argument checks
        // run.
        if (keyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(mKeyIdx, workKeyTypeEnum, data, dataLen, calcMode);
        }
        if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null || calcMode == null) {
            return null;
        }
        // A dataLen larger than the array is refused. A smaller one uses only the first dataLen
        // bytes.
        if (dataLen > data.length) {
            return null;
        }
        // 对于DES而言，补位后数据的长度必须为8的倍数
        byte[] tmpData = new byte[(dataLen + 7) / 8 * 8];
        // tmpData is dataLen rounded up to a multiple of 8 and zero-filled past the copied bytes.
        // For example, dataLen 13 gives 16 bytes with three trailing zeros. dataLen 0 gives an
        // empty buffer, so the loop never runs, ret stays -1 and null is returned.
        System.arraycopy(data, 0, tmpData, 0, dataLen);
        DBUtils dbUtils = new DBUtils();
        // The caller's index names a row in the key store. The store is closed right after the
        // lookup, and a missing row yields null.
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }
        // The output is the same size as the padded input, so a successful result is always a
        // multiple of 8 bytes long.
        output = new byte[tmpData.length];
        int realIdx;
        // Any key type other than MACKEY, TDKEY or PINKEY, including null, falls through to the
        // TEK real index.
        if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            realIdx = keyBean.getTpkRealIndex();
        } else {
            realIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("realIdx {}", realIdx);

        // The inner-key session opened here is closed after the loop, whether every block
        // succeeded or not.
        Ddi.ddi_innerkey_open();
        int ret = -1;
        // process the data in blocks of at most 512 bytes
        for (int i = 0; i < (tmpData.length + 511) / 512; i++) {

            // Blocks are at most 512 bytes. For example, 1200 padded bytes give (1200+511)/512 = 3
            // blocks of 512, 512 and 176 bytes, and each result is written back at offset i*512.
            int chunkLen = 512;
            if (i * 512 + 512 > tmpData.length) {
                chunkLen = tmpData.length - i * 512;
            }
            byte[] chunk = Arrays.copyOfRange(tmpData, i * 512, i * 512 + chunkLen);

            StrHkey hkey = new StrHkey();
            hkey.setIndata(chunk);
            hkey.setLen(chunkLen);
            // KEY_FIRST sends half 0 and any other mode that reaches here sends 1; the area is
            // always 1.
            hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            hkey.setArea(1);
            hkey.setIndex(realIdx);

            if (calcMode == CalcModeEnum.ENCRYPT) {
                ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            if (ret == 0) {
                System.arraycopy(hkey.getOutdata(), 0, output, i * 512, chunkLen);
            } else {
                // The first failing block stops the loop with its non-zero ret, so the partly
                // filled output is dropped and null is returned.
                break;
            }
        }

        Ddi.ddi_innerkey_close();

        if (ret == 0) {
            return output;
        } else {
            return null;
        }
    }

    /**
     * 注入DUKPT密钥
     *
     * @param mKeyIdx         DUKPT密钥索引<br/>
     * @param decKey          解密主密钥索引<br/>
     * @param workKeyTypeEnum 解密密钥类型 <br/>
     * @param keyTypeEnum     DUKPT密钥类型<br/>
     * @param calcMode        数据运算模式<br/>
     * @param key             DUKPT密钥 <b>注：</b>数据长度必须为16或24<br>
     * @param ksn             ksn <b>注：</b>不足10字节时左补0xFF <br>
     * @return 0-成功 非0-失败
     */
    @Override
    public int dukptCipherKeyInject(int mKeyIdx, int decKey, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum keyTypeEnum,
                                    CalcModeEnum calcMode, byte[] key, byte[] ksn) {
        // Return codes: -2 for bad arguments or a wrong IV length; -1 for no new interface, a
        // failed command or a caught error; -7002 for an index above 100; -7001 for a missing
        // decryption-key row; -7999 for an unsupported cipher mode or a failed device open; 0 for
        // success.
        if (mKeyIdx < 0 || keyTypeEnum == null || decKey < 0 || key == null || ksn == null || calcMode == null) {
            return -2;
        }
        try {
            int length = key.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}",
                    mKeyIdx, decKey, keyTypeEnum, length);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}",
                    workKeyTypeEnum, calcMode, ByteUtils.byteArray2HexString(ksn));
            // only 16 or 24 byte dukpt keys can be injected
            if (length != 16 && length != 24) {
                LogUtils.debug("Key length error");
                return -2;
            }
            // new interface only
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return -7002;
            }
            // algorithm flags
            byte[] algFlags = new byte[4];
            Arrays.fill(algFlags, (byte) 0);
            // Flag byte 3 comes from mAlgMode: AES gives 0x04, SM4 gives 0x03, anything else 0x00.
            // Byte 1 always stays zero.
            if (mAlgMode == AlgorithmModeEnum.AES) {
                algFlags[3] = (byte) 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                algFlags[3] = (byte) 0x03;
            } else {
                algFlags[3] = (byte) 0x00;
            }
            // Byte 0 combines mCipherMode with the calculation mode: ECB encrypt gives 0x00, ECB
            // decrypt 0x80, CBC encrypt 0x40 and CBC decrypt 0xC0.
            if (mCipherMode == CipherModeEnum.ECB) {
                if (calcMode == CalcModeEnum.DECRYPT) {
                    algFlags[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (calcMode == CalcModeEnum.ENCRYPT) {
                    algFlags[0] = (byte) 0x40;
                } else {
                    algFlags[0] = (byte) 0xC0;
                }
            } else {
                // 暂时不支持其他模式
                LogUtils.debug("CipherModeEnum " + mCipherMode + " is not support");
                return -7999;
            }
            // With a work key type, byte 2 becomes 0x01 and decKey is treated as a key-store row,
            // then replaced by that row's real index for the type. Without a type, decKey goes to
            // the device unchanged.
            if (workKeyTypeEnum != null) {
                algFlags[2] = (byte) 0x01;

                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(decKey);
                dbUtils.close();
                if (null == keyBean) {
                    return -7001;
                }
                int realIdx;
                if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                decKey = realIdx;
                LogUtils.debug("realIdx {}", realIdx);
            }
            byte[] realIdx = ByteUtils.intToBytes2(decKey);
            // IV length: 16 for AES/SM4, 8 for DES
            if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if ((mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) && mIv.length != 16) {
                    return -2;
                } else if (mAlgMode == AlgorithmModeEnum.DES && mIv.length != 8) {
                    return -2;
                }
            }
            // dukpt group index
            int dukptGroupIdx;
            int dukptKeyIdx;
            // Indices 0 to 9 map to group 0 at the same slot, and larger ones to group 1 at slot
            // mKeyIdx-10. For example, 15 gives group 1 slot 5, and 100 gives group 1 slot 90.
            if (mKeyIdx < 10) {
                dukptGroupIdx = 0;
                dukptKeyIdx = mKeyIdx;
            } else {
                dukptGroupIdx = 1;
                dukptKeyIdx = mKeyIdx - 10;
            }
            byte[] dukptKsn = new byte[10];// 10-byte ksn

            // A KSN of 10 bytes or more contributes its first 10 bytes. A shorter one is
            // right-aligned after 0xFF fill; for example, 8 bytes give two 0xFF bytes followed by
            // the 8 KSN bytes.
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, dukptKsn, 0, 10);
            } else {
                Arrays.fill(dukptKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, dukptKsn, 10 - ksn.length, ksn.length);
            }
            // 密钥lenLabel加密标记位和密钥信息
            byte[] paddingData = new byte[10 + length + 5];
            // Layout: type byte (0x00 for BDK, otherwise 0x01), group, slot, key length, key, KSN
            // length, KSN. That is 4 + length + 1 + 10 bytes, so a 16-byte key gives 31 bytes.
            paddingData[0] = keyTypeEnum == DukptKeyTypeEnum.BDK ? (byte)0x00 : (byte)0x01;//keyIndex
            paddingData[1] = (byte) dukptGroupIdx;
            paddingData[2] = (byte) dukptKeyIdx;
            paddingData[3] = (byte) length;
            System.arraycopy(key, 0, paddingData, 4, length);
            paddingData[4 + length] = (byte) dukptKsn.length;
            System.arraycopy(dukptKsn, 0, paddingData, 5 + length, dukptKsn.length);

            int[] devhandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

            if (ret == 0) {
                byte[] data = new byte[512];
                int offset = 0;
                // The request holds four entries, each made of a leading byte 0x01 to 0x04, a zero
                // byte, a one-byte length and the value: flags, decryption-key index, IV, then the
                // key block. With AES CBC and a 16-byte key this is 7 + (3 + index bytes) + 19 +
                // 34 bytes, well inside the 512-byte buffer.
                data[offset++] = (byte) 0x01;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) algFlags.length;
                System.arraycopy(algFlags, 0, data, offset, algFlags.length);
                offset += algFlags.length;
                data[offset++] = (byte) 0x02;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) realIdx.length;
                System.arraycopy(realIdx, 0, data, offset, realIdx.length);
                offset += realIdx.length;
                data[offset++] = (byte) 0x03;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) mIv.length;
                System.arraycopy(mIv, 0, data, offset, mIv.length);
                offset += mIv.length;
                data[offset++] = (byte) 0x04;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) paddingData.length;
                System.arraycopy(paddingData, 0, data, offset, paddingData.length);
                offset += paddingData.length;
                LogUtils.debug("DataLen:{}", offset);

                // The response bytes are never read; only the return code decides the outcome.
                byte[] respData = new byte[128];
                int[] respLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 15, 1, offset, data, respLen, respData);
                LogUtils.debug("deal cmd ret:{}", ret);

                // The device is closed before ret is checked, so it is released whether the
                // command succeeded or failed.
                Ddi.ddi_pinpad_closedevice(0, devhandle);
                if (ret != 0) {
                    return -1;
                }
            } else {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] dukptCurrentKsn(int mKeyIdx) {
        try {
            LogUtils.debug("dukptCurrentKsn mKeyIdx:{}", mKeyIdx);
            if (mKeyIdx < 0) {
                return null;
            }
            // new interface only
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return null;
            }
            // AES KSNs come from the utility classes, split by isN5SModel(). The shown code never
            // calls setters on these fields, so whatever value they already hold passes through
            // unchecked.
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptCurrentKsn(mKeyIdx);
                } else {
                    return DukptUtils.dukptCurrentKsn(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                // dukpt group index
                int dukptGroupIdx;
                int dukptKeyIdx;
                if (mKeyIdx < 10) {
                    dukptGroupIdx = 0;
                    dukptKeyIdx = mKeyIdx;
                } else {
                    dukptGroupIdx = 1;
                    dukptKeyIdx = mKeyIdx - 10;
                }

                // The native call reports the KSN length in ksn_len[0]. The 24-byte buffer is
                // copied down to that length, so the returned array holds only the bytes the
                // device filled.
                byte[] ksn_buf = new byte[24];
                int[] ksn_len = new int[1];
                Ddi.ddi_dukpt_open();
                LogUtils.debug("dukptCurrentKsn groupIdx:{} keyIdx:{}", dukptGroupIdx, dukptKeyIdx);
                int ret = Ddi.ddi_dukpt_getksn(dukptGroupIdx, dukptKeyIdx, ksn_len, ksn_buf);
                LogUtils.debug("dukptCurrentKsn result:{} ksnLen:{}", ret, ksn_len[0]);
                // The dukpt session is closed before ret is tested, so it is released on both
                // success and failure.
                Ddi.ddi_dukpt_close();
                if (ret == 0) {
                    byte[] ksn = new byte[ksn_len[0]];
                    System.arraycopy(ksn_buf, 0, ksn, 0, ksn_len[0]);
                    LogUtils.debug("dukptCurrentKsn ksn:{}", ByteUtils.byteArray2HexString(ksn));
                    return ksn;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum keyMode,
                               DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] data, int dataLen, byte[] ksn) {
        try {
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, keyMode,
                    generateKeyTypeEnum);
            // The AES key-generation type is taken as an argument and must be non-null.
            // dukptAlgorithmModeEnum is not consulted, and the call always goes to
            // DukptUtils.dukptDecrypt.
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX || data == null || data.length == 0 ||
                    data.length < dataLen || keyMode == null || generateKeyTypeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            return DukptUtils.dukptDecrypt(mKeyIdx, desAlgorithmModeEnum, keyMode, data, dataLen, ksn, generateKeyTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] dukptDecryptV2(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum keyMode,
                                 byte[] data, int dataLen, byte[] ksn) {
        try {
            // Same checks as dukptDecrypt, except the key-generation type comes from
            // dukptAESGenerateKeyTypeEnum and the call goes to DukptUtils.dukptDecrypt2.
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, keyMode,
                    dukptAESGenerateKeyTypeEnum);
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX || data == null || data.length == 0 ||
                    data.length < dataLen || keyMode == null || dukptAESGenerateKeyTypeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            return DukptUtils.dukptDecrypt2(mKeyIdx, desAlgorithmModeEnum, keyMode, data, dataLen, ksn,
                    dukptAESGenerateKeyTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int dukptDeleteKey(boolean keyAll, int mKeyIdx) {
        try {
            LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{}", keyAll, mKeyIdx);
            // Only the index range is checked here; mIsSupportNewInterface is not tested. Any
            // non-zero DukptUtils result is folded into -1.
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX) {
                return -2;
            }
            int ret = DukptUtils.dukptDeleteKey(keyAll, mKeyIdx);
            LogUtils.debug("dukptDeleteKey result:{}", ret);
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
            return -1;
        }
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        // Defaults to ECB mode and a null KSN.
        return dukptEncrypt(mKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] ksn) {
        if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX || data == null || data.length == 0 ||
                data.length < dataLen || keyMode == null || desAlgorithmModeEnum == null) {
            return null;
        }
        try {
            // new interface only
            if (!mIsSupportNewInterface) {
                return null;
            }
            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum,
                    dukptAESGenerateKeyTypeEnum);
            // The AES path needs a key-generation type and delegates by device model. Only the
            // non-AES path below uses the native calls directly.
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desAlgorithmModeEnum, ksn, dukptAESGenerateKeyTypeEnum);
                } else {
                    return DukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desAlgorithmModeEnum, ksn, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                // dukpt group index
                int dukptGroupIdx;
                int dukptKeyIdx;
                if (mKeyIdx < 10) {
                    dukptGroupIdx = 0;
                    dukptKeyIdx = mKeyIdx;
                } else {
                    dukptGroupIdx = 1;
                    dukptKeyIdx = mKeyIdx - 10;
                }
                byte[] output;
                // Input is zero-padded to a multiple of 8, the same way as in desByWKey. For
                // example, dataLen 20 gives 24-byte input and output buffers.
                byte[] tmpData = new byte[(dataLen + 7) / 8 * 8];
                output = new byte[(dataLen + 7) / 8 * 8];
                System.arraycopy(data, 0, tmpData, 0, dataLen);
                Ddi.ddi_dukpt_open();
                // ECB sends mode 0 and any other mode 1. REQUEST key mode sends 0 and any other
                // mode 1. The KSN is passed as given and is null when called from the short
                // overload.
                int ret = Ddi.ddi_dukpt_encrypt(dukptGroupIdx, dukptKeyIdx, (byte) (DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum) ? 0 : 1), ksn,
                        DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1, tmpData, tmpData.length, output);
                LogUtils.debug("ddi_dukpt_encrypt result:{}", ret);
                Ddi.ddi_dukpt_close();
                return ret == 0 ? output : null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyTypeEnum, byte[] key, int keyLen, byte[] ksn) {
        // key.length must be at least keyLen, because only the first keyLen bytes are injected.
        if (mKeyIdx < 0 || null == keyTypeEnum || key == null || key.length == 0 ||
                key.length < keyLen || ksn == null) {
            return -2;
        }

        try {
            // new interface only
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return -7002;
            }
            // dukpt group index
            int dukptGroupIdx;
            int dukptKeyIdx;
            if (mKeyIdx < 10) {
                dukptGroupIdx = 0;
                dukptKeyIdx = mKeyIdx;
            } else {
                dukptGroupIdx = 1;
                dukptKeyIdx = mKeyIdx - 10;
            }
            // 10-DES,12-AES ksn length param
            int ksn_len = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksn_len = 12;
            }
            byte[] ksnData = new byte[ksn_len];
            // ksnData is filled the same way as in dukptCipherKeyInject, with 0xFF on the left
            // when short, but only the native path reads it. The AES utility calls receive the
            // caller's raw ksn.
            if (ksn.length >= ksn_len) {
                System.arraycopy(ksn, 0, ksnData, 0, ksn_len);
            } else {
                Arrays.fill(ksnData, (byte) 0xFF);
                System.arraycopy(ksn, 0, ksnData, ksn_len - ksn.length, ksn.length);
            }
            int ret;
            LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                //For N5S
                if (isN5SModel()) {
                    LogUtils.debug("====N5S dukpt key inject====");
                    // The N5S branch returns here and skips the shared log line below, but maps
                    // its result the same way.
                    ret = N5SDukptUtils.dukptKeyInject(dukptGroupIdx, dukptKeyIdx, keyTypeEnum, key, keyLen, ksn, dukptAESGenerateKeyTypeEnum);
                    LogUtils.debug("dukpt key inject return:{}", ret);
                    return ret == 0 ? 0 : -1;
                } else {
                    ret = DukptUtils.dukptKeyInject(dukptGroupIdx, dukptKeyIdx, keyTypeEnum, key, keyLen, ksn, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                Ddi.ddi_dukpt_open();
                // BDK sends key type 2 and any other type sends 1. The key is trimmed to keyLen
                // bytes, and lengths are passed as bytes.
                ret = Ddi.ddi_dukpt_inject((byte) dukptGroupIdx, (byte) dukptKeyIdx, (DukptKeyTypeEnum.BDK.equals(keyTypeEnum)) ? 2 : 1,
                        Arrays.copyOfRange(key, 0, keyLen), (byte) keyLen, ksnData, (byte) ksnData.length);
                Ddi.ddi_dukpt_close();
            }
            LogUtils.debug("dukpt key inject return:{}", ret);
            // Every non-zero result from either path is reported as -1.
            return ret == 0 ? 0 : -1;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int dukptKeyInjectByTransportKey(int ipekGroupIndex, int ipekIndex, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum, CipherTypeEnum cipherTypeEnum, byte[] tk, byte[] ksn, byte[] checkValue) {
        if(dukptKeyTypeEnum == null || tk == null || dukptAESGenerateKeyTypeEnum == null || tk.length <= 0
                || ipekGroupIndex < 0 || ipekGroupIndex > 9 || ipekIndex < 0 || ipekIndex > 19
                || cipherTypeEnum == null || checkValue == null ){
            return -2;
        }
        try{
            byte[] pResult = new byte[128];
            int[] pResultLen = new int[1];
            int ret;
            int[] hPinPad = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, hPinPad);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -1;
            }

            int nOffset = 0;

            int subLen = 0;
            byte[] data = new byte[512];

            data[nOffset++] = (byte)0x01;
            data[nOffset++] = 0;
            data[nOffset++] = 1;
            if(ipekIndex < 10){
                subLen = 0;
            }else {
                subLen = 1;
            }
            data[nOffset++] = (byte)subLen;

            data[nOffset++] = (byte)0x02;
            data[nOffset++] = 0;
            data[nOffset++] = 1;
            if(ipekIndex < 10){
                subLen = ipekIndex;
            }else {
                subLen = ipekIndex - 10;
            }
            data[nOffset++] = (byte)subLen;

            data[nOffset++] = (byte)0x03;
            data[nOffset++] = 0;
            data[nOffset++] = 1;
            data[nOffset++] = (byte) dukptAESGenerateKeyTypeEnum.ordinal();

            data[nOffset++] = (byte)0x04;
            data[nOffset++] = 0;
            data[nOffset++] = 1;
            if (dukptKeyTypeEnum == DukptKeyTypeEnum.IPEK)
                data[nOffset++] = (byte)0x01;
            else
                data[nOffset++] = (byte)0x02;
            if(ksn != null && ksn.length >= 10) {
                data[nOffset++] = (byte) 0x05;
                subLen = ksn.length;
                byte[] lenBuf = ByteUtils.short2ByteArrayHigh((short) subLen);
                data[nOffset++] = lenBuf[0];
                data[nOffset++] = lenBuf[1];
                System.arraycopy(ksn, 0, data, nOffset, ksn.length);
                nOffset += subLen;
            }

            subLen = tk.length;
            byte [] bSubLen = ByteUtils.short2ByteArrayHigh((short) subLen);
            LogUtils.debug("getTransportKey rsaPublicLen:{}", subLen);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(bSubLen));
            data[nOffset++] = (byte)0x06;
            data[nOffset++] = bSubLen[0];
            data[nOffset++] = bSubLen[1];
            System.arraycopy(tk, 0, data, nOffset, tk.length);
            nOffset += subLen;

            data[nOffset++] = (byte)0x07;
            data[nOffset++] = 0;
            data[nOffset++] = 1;
            data[nOffset++] = (byte) cipherTypeEnum.ordinal();

            data[nOffset++] = (byte)0x08;
            data[nOffset++] = 0;
            data[nOffset++] = 1;
            data[nOffset++] = (byte) ipekGroupIndex;
            LogUtils.debug("dukptKeyInjectByTransportKey Len:{} data:{}",nOffset, ByteUtils.byteArray2HexString(Arrays.copyOf(data, nOffset)));

            ret = Ddi.ddi_pinpad_deal_cmd(hPinPad[0], (byte) 0x22, (byte) 2, nOffset, data, pResultLen, pResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, hPinPad));
            if(ret == 0){
                if(pResultLen[0] >= 6){
                    byte[] bTmpResult = Arrays.copyOfRange(pResult, 0, pResultLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(bTmpResult));

                    Map<Byte, String> tlvMap = PinPadUtils.parseDealCmdTlvData(bTmpResult);

                    //get kcv
                    if (tlvMap.size() > 0) {
                        String tmp = tlvMap.get((byte) 0x09);
                        if (tmp != null) {
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);
                            System.arraycopy(bKcv, 0, checkValue, 0, (checkValue.length > bKcv.length)? bKcv.length: checkValue.length);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(checkValue));
                        }
                    }
                }
                return 0;
            }else {
                return ret;
            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int dukptKeyInjectWithTR31(int groupIdx, int ipekIndex, byte[] data) {
        if(data == null || data.length <= 0 || groupIdx < 0
                || ipekIndex < 0 ){
            return -2;
        }

        if(ipekIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || ipekIndex >= 20){
            return -7002;
        }
            try {
                int[] hPinPad = new int[10];
                int ret = Ddi.ddi_pinpad_opendevice(0, hPinPad);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    return -7010;
                }

                int nOffset = 0;

                int subLen = 0;
                byte[] subData = new byte[512];

                subData[nOffset++] = (byte) 0x01;//SubId
                subData[nOffset++] = 0;
                subData[nOffset++] = 1;
                subData[nOffset++] = (byte) groupIdx;

                subData[nOffset++] = (byte) 0x02;
                subData[nOffset++] = 0;
                subData[nOffset++] = 1;
                if (ipekIndex < 10) {
                    subData[nOffset++] = 0;
                } else {
                    subData[nOffset++] = 1;
                }

                //key Index
                subData[nOffset++] = (byte) 0x03;
                subData[nOffset++] = 0;
                subData[nOffset++] = 1;
                if (ipekIndex < 10) {
                    subData[nOffset++] = (byte) ipekIndex;
                } else {
                    subData[nOffset++] = (byte) (ipekIndex - 10);
                }

                //data
                byte[] tmpData = data;
                subLen = tmpData.length;
                subData[nOffset++] = (byte) 0x04;
                byte[] subLenData = ByteUtils.short2ByteArrayHigh((short) subLen);
                subData[nOffset++] = subLenData[0];
                subData[nOffset++] = subLenData[1];
                System.arraycopy(tmpData, 0, subData, nOffset, subLen);
                nOffset += subLen;

                LogUtils.debug("injectIpekWithTR31 Len:{} data:{}",nOffset, ByteUtils.byteArray2HexString(Arrays.copyOf(subData, nOffset)));

                byte[] pResult = new byte[0];
                int[] pResultLen = new int[0];
                ret = Ddi.ddi_pinpad_deal_cmd(hPinPad[0], (byte) 0x13, (byte) 1, nOffset, subData, pResultLen, pResult);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, hPinPad));
                if (ret == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
    }

    @Override
    public void dukptKsnIncrease(int ipekIndex) {
        if(ipekIndex < 0)
            return;
        try{
            if(!mIsSupportNewInterface){
                return;
            }
            if(ipekIndex > MAX_DUKPT_INDEX){
                return;
            }
            if(dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                if(isN5SModel()){
                    N5SDukptUtils.dukptKsnIncrease(ipekIndex);
                }else {
                    DukptUtils.dukptKsnIncrease(ipekIndex, dukptAESGenerateKeyTypeEnum);
                }
            }else {
                int groupNo = 0;
                if(ipekIndex < 10){
                    groupNo = 0;
                }else {
                    groupNo = 1;
                    ipekIndex = ipekIndex - 10;
                }
                Ddi.ddi_dukpt_open();
                Ddi.ddi_dukpt_add_ksncnt(groupNo, ipekIndex, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
    }

    /**
     * external pinpad method
     */
    @Override
    public int externalPinPadDisp(int line, int col, boolean reverse, byte[] text) {
        return mExternalPinPad.pinPadDisp(line, col, reverse, text);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    @Override
    public int elecSignature(String text, int mainKeyIndex, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if(text == null || listener == null){
            return -2;
        }
        return mExternalPinPad.signature(text, mainKeyIndex, listener);
    }

    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] plain, int nLen) {
        LogUtils.debug("encryptByMKey mKeyIdx:{} dataLen:{}", mKeyIdx, nLen);

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(mKeyIdx, plain, nLen, this.mAlgMode, CalcModeEnum.ENCRYPT);
        } else {
            switch (this.mAlgMode) {
                case DES:
                    return desByMKey(mKeyIdx, plain, nLen);
                case SM4:
                    return sm4ByMKey(mKeyIdx, plain, nLen);
                case AES:
                    try {
                        LogUtils.debug("encryptByMKey AES data len: {}", plain == null ? 0 : plain.length);
                        if (plain == null || plain.length == 0) {
                            return null;
                        }
                        if (nLen > plain.length) {
                            return null;
                        }

                        // zero-padded to a multiple of the AES block size
                        byte[] tmpData = new byte[(nLen+15)/16*16];
                        System.arraycopy(plain, 0, tmpData, 0, nLen);

                        byte[] aesRet = new byte[tmpData.length];
                        if (mIv == null || mIv.length < 16) {
                            mIv = new byte[16];
                            Arrays.fill(mIv, (byte) 0x00);
                        }
                        Ddi.ddi_innerkey_open();
                        LogUtils.debug("fixData len {}", tmpData.length);
                        int ret = Ddi.ddi_innerkey_aes_encrypt(0, mKeyIdx, (byte)mCipherMode.ordinal(),mIv, tmpData, tmpData.length, aesRet);
                        LogUtils.debug("ddi_innerkey_aes_encrypt result:{}", ret);
                        Ddi.ddi_innerkey_close();
                        if (ret == 0) {
                            LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(aesRet));
                            return aesRet;
                        } else {
                            return null;
                        }
                    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                        LogUtils.error("encryptByMKey AES error", e);
                        return null;
                    }
                default:
                    return null;
            }
        }
    }

    @Override
    public byte[] encryptTrackData(int wKeyIdx, byte[] data, int nLen) {
        try {
            if (wKeyIdx < 0 || null == data || data.length < nLen || nLen <= 0) {
                return null;
            }
            boolean aesMerge = false;
            int offset = 0;
            byte[] pendingData = Arrays.copyOfRange(data, 0, nLen);
            byte[] encDataBlock;
            // the block encrypted is the one just before the last byte
            switch (mAlgMode) {
                case DES:
                    if (data.length < 9 || nLen < 9 || data.length < nLen) {
                        return null;
                    }
                    offset = pendingData.length - 9;
                    encDataBlock = Arrays.copyOfRange(pendingData, offset, offset + 8);
                    break;
                case SM4:
                    pendingData = Arrays.copyOfRange(data, 0, nLen);
                    if (nLen < 17) {
                        aesMerge = true;
                        encDataBlock = new byte[16];
                        Arrays.fill(encDataBlock, (byte) 0xff);
                        System.arraycopy(pendingData, 0, encDataBlock, 0, pendingData.length - 1);
                    } else {
                        offset = pendingData.length - 17;
                        encDataBlock = Arrays.copyOfRange(pendingData, offset, offset + 16);
                    }
                    break;
                default:
                    return null;
            }
            byte[] encOut = calcByWKey(wKeyIdx, WorkKeyTypeEnum.TDKEY, encDataBlock, encDataBlock.length, CalcModeEnum.ENCRYPT);
            if (null == encOut) {
                return null;
            }
            if (aesMerge) {
                byte[] retValue = new byte[17];
                System.arraycopy(encOut, 0, retValue, 0, encOut.length);
                retValue[16] = pendingData[pendingData.length - 1];
                return retValue;
            }
            System.arraycopy(encOut, 0, pendingData, offset, encOut.length);
            return pendingData;
        }catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean format() {
        try{
            DBUtils mDBUtils = new DBUtils();
            if (mIsSupportNewInterface) {
                List<KeyBean> listResult = mDBUtils.queryAllMkey();
                if(listResult != null){
                    Ddi.ddi_innerkey_open();
                    for(KeyBean item : listResult){
                        LogUtils.debug("del mkey idx {},{}", item.getmKeyIndex(), item.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, item.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, item.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            mDBUtils.deleteKey();
            mDBUtils.close();
            return true;
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum workKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcMode) {
        if (csn == null || can == null || trnCrn == null || workKeyType == null || sessionKeyIndex < 0 || gkmKeyIndex < 0 || bseedKeyIndex < 0) {
            return -2;
        }
        try{
            if (mCipherMode == null || calcMode == null) {
                return -2;
            }
            if (csn.length != 8 || can.length != 8 || trnCrn.length != 16) {
                return -7008;
            }
            if (sessionKeyIndex < PinPadUtils.MKEY_EXTERNAL_MAX_INDEX && gkmKeyIndex < PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
                LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", sessionKeyIndex, workKeyType, gkmKeyIndex, bseedKeyIndex);
                LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csn), ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
                LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, calcMode);
                if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                    return -5;
                }else {
                    return NetsKeyUtil.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn, mIv, workKeyType, sessionKeyIndex, mCipherMode, calcMode);
                }
            }
            return -7002;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getBlindPinPadCapability() {
        int ret;
        try {
            ret = Ddi.ddi_sys_pin_blind_support();
        } catch (Exception | Error e) {
            e.printStackTrace();
            ret = -1;
        }
        LogUtils.debug("getBlindPinPadCapability----ret:{}", ret);
        return ret;
    }

    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    @Override
    public int getRandomNum(byte[] bBuf) {
        if(bBuf == null || bBuf.length == 0)
            return -2;
        try {
            return (Ddi.ddi_security_rand(bBuf.length, bBuf) == 0? 0: -1);
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] getTransportKey(int transportKeyIndex, TransportKeyTypeEnum transportKeyType, String rsaPublic, byte[] checkValue) {
        if(checkValue == null || rsaPublic == null || rsaPublic.length() <= 0 ||transportKeyIndex < 0 || transportKeyIndex > 9 || transportKeyType == null){
            LogUtils.debug("getTransportKey parameter error");
            return null;
        }
        try {
            byte[] pResult = new byte[512];
            int[] pResultLen = new int[1];
            int ret;
            int[] hPinPad = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, hPinPad);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }

            int nOffset = 0;

            int subLen = 0;
            byte[] subData = new byte[1024];
            subLen = rsaPublic.getBytes().length / 2;
            byte [] bSubLen = ByteUtils.short2ByteArrayHigh((short) subLen);
            LogUtils.debug("getTransportKey rsaPublicLen:{}", subLen);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(bSubLen));
            subData[nOffset++] = (byte)0x01;
            subData[nOffset++] = bSubLen[0];
            subData[nOffset++] = bSubLen[1];
            System.arraycopy(ByteUtils.hexString2ByteArray(rsaPublic), 0, subData, nOffset, subLen);
            nOffset += subLen;
            subData[nOffset++] = 0x02;//SubId
            subData[nOffset++] = 0;
            subData[nOffset++] = 1;
            subData[nOffset++] = (byte)transportKeyIndex;

            subData[nOffset++] = 0x03;
            subData[nOffset++] = (byte)0;
            subData[nOffset++] = 1;
            subData[nOffset++] = (byte)transportKeyType.ordinal();
            LogUtils.debug("getTransportKey Len:{} data:{}",nOffset, ByteUtils.byteArray2HexString(Arrays.copyOf(subData, nOffset)));
            ret = Ddi.ddi_pinpad_deal_cmd(hPinPad[0], (byte) 0x22, (byte) 1, nOffset, subData, pResultLen, pResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(pResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len:{}", pResultLen[0]);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, hPinPad));
            if(ret == 0){
                if(pResultLen[0] >= 6){
                    byte[] bTmpResult = Arrays.copyOfRange(pResult, 0, pResultLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(bTmpResult));

                    Map<Byte, String> tlvMap = PinPadUtils.parseDealCmdTlvData(bTmpResult);
                    byte[] cipher = null;
                    if(tlvMap.size() > 0){
                        //get kcv
                        String tmp = tlvMap.get((byte)0x05);
                        if (tmp != null) {
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);
                            int kcvLen = (checkValue.length > bKcv.length)? bKcv.length: checkValue.length;
                            System.arraycopy(bKcv, 0, checkValue, 0, kcvLen);
                            LogUtils.debug("getTransportKey kcvLen:{}", kcvLen);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(checkValue));
                        }
                        //get cipher
                        tmp = tlvMap.get((byte)0x04);
                        if (tmp != null) {
                            LogUtils.debug("getTransportKey tmp 0x04:{}", tmp);
                            cipher = ByteUtils.hexString2ByteArray(tmp);
                            LogUtils.debug("getTransportKey cipher:{}", ByteUtils.byteArray2HexString(cipher));
                        }
                    }
                    return cipher;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Implements the PinPad interface over the native Ddi pinpad driver, with an optional
     * ExternalPinPad for external devices. initExternalPinPadComm and initPinPad set up state that
     * later calls consult: the pinpad type, the communication device and the keyboard defaults. Each
     * key injection method opens the device, builds a buffer of records (one tag byte, two length
     * bytes, then the value), sends it through ddi_pinpad_deal_cmd with first argument 31 and a
     * sub-command number, then closes the device. The TR-31 injection path also records master and
     * real key indices through DBUtils as KeyBean entries.
     *
     * Holds per-instance state only; every native call opens and closes its own device handle, so no
     * handle survives between calls.
     */

    // set external pinpad communication
    @Override
    public int initExternalPinPadComm(int commType, SerialCfgEntity serialCfg) {
        // Replaces any earlier reader and always reports success with 0.
        mExternalPinPad = new ExternalPinPad(commType, serialCfg);
        return 0;
    }

    @Override
    public int initExternalPinPadComm(CommDevice commInterface) {
        // A null device falls back to the no-argument ExternalPinPad. The device is stored even
        // when null, so a later initPinPad also uses the default constructor.
        mExternalPinPad = null != commInterface ? new ExternalPinPad
                (commInterface) : new ExternalPinPad();
        mCommInterface = commInterface;
        return 0;
    }

    @Override
    public int initPinPad(PinPadTypeEnum padType) {
        // A null type is rejected with -2 before any state changes.
        if (null == padType) {
            return -2;
        }
        // Every init resets the layout flag and keyboard modes, so custom settings must be applied
        // again afterwards.
        mIsHaveSetPinpadLayout = false;
        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;
        this.mPinPadTypeEnum = padType;
        // initialize pinpad
        if ((mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) && (null == mExternalPinPad)) {
            if (null != mCommInterface) {
                mExternalPinPad = new ExternalPinPad(mCommInterface);
            } else {
                mExternalPinPad = new ExternalPinPad();
            }
        }
        return 0;
    }

    @Override
    public int initPinPadSecureKeyEntry(boolean enableKeySum, int keyIndex,
                                        SecureEntryKeyTypeEnum keyType,
                                        KeyComponentNumEnum keyComponent,
                                        SecureKeyEntryLenEnum keyEntryLen) {
        // Secure key entry runs only on the internal pinpad; EXTERNAL returns -2 before any
        // argument is checked.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            //do not support external pinpad
            return -2;
        }
        // keyType is passed through unchecked; keyIndex must lie between 0 and
        // MKEY_EXTERNAL_MAX_INDEX minus one.
        if (keyIndex < 0 || keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                || keyComponent == null || keyEntryLen == null) {
            return -2;
        }
        // Any value other than COMPONENT_3 means two components.
        int componentNum = keyComponent == KeyComponentNumEnum.COMPONENT_3 ? 3 : 2;
        // For example, LEN_ENUM_DES gives 16, the two 24 variants give 48, and anything else gives
        // 32.
        if (keyEntryLen == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            mKeyComponentLen = 16;
        } else if (keyEntryLen == SecureKeyEntryLenEnum.LEN_ENUM_DES_24
                || keyEntryLen == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            mKeyComponentLen = 48;
        } else {
            mKeyComponentLen = 32;
        }
        // Stored before the native call, so the field changes even if SecureKeyEntryUtil then
        // fails; its return code is passed back unchanged.
        mKeyIndex = keyIndex;
        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(enableKeySum, keyIndex, keyType, componentNum);
    }

    @Override
    public int injectKBPK(int keyIndex, byte[] keyData, int keyLen) {
        // Both the array length and keyLen must lie in 8..32, keyLen no longer than the array, and
        // keyIndex in 0..9; anything else gives -2 without opening the device.
        if (keyData == null || keyData.length < 8 || keyData.length > 32 ||
                keyLen > 32 || keyLen < 8 || keyLen > keyData.length || keyIndex < 0 || keyIndex > 9) {
            //check param fail
            return -2;
        }
        try {
            // Only devhandle[0] is used afterwards, as the handle for deal_cmd.
            int[] devhandle = new int[10];
            //open PINPAD
            int iRet = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", iRet);
            // On open failure the method returns -7010 and skips the close call.
            if (iRet != 0) {
                //check Open PINPAD fail
                return -7010;
            }
            // Four records follow. With a 32-byte key the body is at most 47 bytes, well inside
            // the 512-byte buffer.
            byte[] pCmdData = new byte[512];
            int nOffset = 0;
            pCmdData[nOffset++] = 0x01;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            // This is the only byte that depends on mAlgMode.
            if (mAlgMode == AlgorithmModeEnum.AES) {
                pCmdData[nOffset++] = 0x03;
            } else {
                pCmdData[nOffset++] = 0x01;
            }
            pCmdData[nOffset++] = 0x02;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            pCmdData[nOffset++] = 0x04;
            pCmdData[nOffset++] = 0x03;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            // keyIndex is already limited to 0..9, so the byte cast keeps its value.
            pCmdData[nOffset++] = ((byte) keyIndex);
            pCmdData[nOffset++] = 0x04;
            pCmdData[nOffset++] = 0x00;
            // The high length byte stays 0 because keyLen is at most 32. For example, keyLen 16
            // follows 15 header bytes, giving a final offset of 31.
            pCmdData[nOffset++] = (byte) (keyLen & 0xff);
            System.arraycopy(keyData, 0, pCmdData, nOffset, keyLen);
            nOffset += keyLen;

            LogUtils.debug("injectKBPK Len:{}", nOffset);

            //Inject KBPK
            iRet = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 31,
                    1, nOffset, pCmdData, new int[0], new byte[0]);
            // The result is kept in iRet and mapped after the close: 0 stays 0 and any other value
            // becomes -1.
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", iRet);

            // Close runs whether or not deal_cmd succeeded; its own result is only logged.
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devhandle));
            return iRet == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] injectTR31WK(int keyIndex, byte[] keyData) {
        LogUtils.debug("injectTR31WK");
        LogUtils.debug("mKeyIdx:{} tr31Data:{}", keyIndex, ByteUtils.byteArray2HexString(keyData));
        // SecureKeyEntryUtil fills this 16-byte buffer and returns a count. A positive count gives
        // a copy of that length; zero or a negative value gives null.
        byte[] kcv = new byte[16];
        int iRet = SecureKeyEntryUtil.injectTR31WK(keyIndex, keyData, kcv);
        LogUtils.debug("injectTR31WK result:{}", iRet);
        return iRet > 0 ? Arrays.copyOf(kcv, iRet) : null;
    }

    @Override
    public int injectTr31Key(int keyIndex, int masterKeyIndex, byte[] keyData, byte[] kcv) {
        // Empty key data or a negative index gives -2.
        if (keyData == null || keyData.length <= 0 ||
                keyIndex < 0 || masterKeyIndex < 0) {
            //check param fail
            return -2;
        }
        // Accepts a KCV buffer of exactly 3 bytes or of 4 or more; null or 0..2 bytes gives -2.
        if (kcv == null || (kcv.length < 4 && kcv.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }
        // Stays 0x00 unless the usage query below returns tag 0x21.
        byte keyUsage = 0x00;
        try {
            int[] devhandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] tmpLen = new int[1];
            //open PINPAD
            int iRet = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", iRet);
            if (iRet != 0) {
                //check Open PINPAD fail
                return -7010;
            }
            byte[] pCmdData = new byte[512];
            int nOffset = 0;
            // The usage query (sub-command 3, a tag 0x20 record holding the whole TR-31 block)
            // runs only for DES or AES; under DUKPT keyUsage stays 0x00.
            if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                pCmdData[nOffset++] = 0x20;
                byte[] data_len = ByteUtils.short2ByteArrayHigh((short) keyData.length);
                pCmdData[nOffset++] = data_len[0];
                pCmdData[nOffset++] = data_len[1];
                System.arraycopy(keyData, 0, pCmdData, nOffset, keyData.length);
                nOffset += keyData.length;
                LogUtils.debug("Query key usage Len:{} data:{}", nOffset, ByteUtils.byteArray2HexString(Arrays.copyOf(pCmdData, nOffset)));
                //Query key usage
                iRet = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 31,
                        3, nOffset, pCmdData, tmpLen, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}", iRet);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}", tmpLen[0]);
                if (iRet != 0) {
                    LogUtils.debug("Query key usage failed");
                    Ddi.ddi_pinpad_closedevice(0, devhandle);
                    return -1;
                }
                // A reply shorter than 4 bytes is not treated as a failure, so keyUsage stays 0x00
                // and the key is handled as usage 0x00.
                if (tmpLen[0] >= 4) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, tmpLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> mapList =
                            PinPadUtils.parseDealCmdTlvData(outData);
                    // The tag 0x21 value arrives as a hex string, and its first decoded byte is
                    // the usage.
                    String tmpKeyUsage = mapList.get((byte) 0x21);
                    if (tmpKeyUsage != null && tmpKeyUsage.length() > 0) {
                        LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                        keyUsage =
                                ByteUtils.hexString2ByteArray(tmpKeyUsage)[0];
                        LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                    } else {
                        LogUtils.debug("Query key usage failed");
                        Ddi.ddi_pinpad_closedevice(0, devhandle);
                        return -1;
                    }
                }
            }
            // The buffer is reused for the injection command, overwriting the query record from
            // offset 0.
            nOffset = 0;
            pCmdData[nOffset++] = 0x10;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            // Record 0x10 carries keyIndex, 0x11 a group byte and 0x12 the slot; 0x13 with the
            // block follows.
            pCmdData[nOffset++] = (byte) keyIndex;
            pCmdData[nOffset++] = 0x11;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            // Under DUKPT, indices of 10 and up move to group 1 with the slot reduced by 10, so 12
            // gives group 0x01 and slot 2. Other modes always send group 0.
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (masterKeyIndex < 10) {
                    pCmdData[nOffset++] = 0x00;
                } else {
                    pCmdData[nOffset++] = 0x01;
                }
            } else {
                pCmdData[nOffset++] = 0;
            }
            // The stored record for this master index is loaded so that only the matching
            // real-index field is updated; a missing one starts as
            // KeyBean(masterKeyIndex, masterKeyIndex, 0).
            DBUtils dbHelper = new DBUtils();
            KeyBean keyBean = dbHelper.queryBymKeyIndex(masterKeyIndex);
            if (keyBean == null) {
                keyBean = new KeyBean(masterKeyIndex, masterKeyIndex, 0);
            }
            pCmdData[nOffset++] = 0x12;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            boolean needAddKey = false;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (masterKeyIndex < 10) {
                    pCmdData[nOffset++] = (byte) masterKeyIndex;
                } else {
                    pCmdData[nOffset++] = (byte) (masterKeyIndex - 10);
                }
            } else {
                // For DES or AES the slot comes from master index n and the queried usage: 0x00
                // keeps n, 0x03 gives 4n+2, 0x0E gives 4n+1, and 0x05..0x0D give 4n. For example,
                // n = 5 with usage 0x03 gives slot 22, stored as the TDK real index.
                if (keyUsage == TR31_KEY_USAGE_TYPE_TMK) {
                    needAddKey = true;
                    keyBean.setmKeyIndex(masterKeyIndex);
                    keyBean.setmKeyRealIndex(masterKeyIndex);
                    LogUtils.debug("KeyUsage is tmk,idx {}", masterKeyIndex);
                } else if (keyUsage == TR31_KEY_USAGE_TYPE_TDK) {
                    needAddKey = true;
                    // The parameter itself is rewritten, so the slot byte written below is the
                    // derived value and not the caller's index.
                    masterKeyIndex *= 4;
                    masterKeyIndex += 2;
                    keyBean.setTdkRealIndex(masterKeyIndex);
                    LogUtils.debug("KeyUsage is tdk,idx {}", masterKeyIndex);
                } else if (keyUsage == TR31_KEY_USAGE_TYPE_TPK) {
                    needAddKey = true;
                    masterKeyIndex *= 4;
                    masterKeyIndex += 1;
                    keyBean.setTpkRealIndex(masterKeyIndex);
                    LogUtils.debug("KeyUsage is tpk,idx {}", masterKeyIndex);
                } else if (keyUsage == TR31_KEY_USAGE_TYPE_MAC1_TDES ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC1 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC2 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC3 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC4 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC5 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC6 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_CMAC ||
                        keyUsage == TR31_KEY_USAGE_TYPE_HMAC) {
                    needAddKey = true;
                    masterKeyIndex *= 4;
                    masterKeyIndex += 0;
                    keyBean.setTakRealIndex(masterKeyIndex);
                    LogUtils.debug("KeyUsage is tak,idx {}", masterKeyIndex);
                }
                // Any other usage leaves needAddKey false and sends the master index unchanged.
                pCmdData[nOffset++] = (byte) masterKeyIndex;
            }
            pCmdData[nOffset++] = 0x13;
            byte[] data_len = ByteUtils.short2ByteArrayHigh((short) keyData.length);
            pCmdData[nOffset++] = data_len[0];
            pCmdData[nOffset++] = data_len[1];
            System.arraycopy(keyData, 0, pCmdData, nOffset, keyData.length);
            nOffset += keyData.length;

            LogUtils.debug("injectTr31Key Len:{} data:{}", nOffset, ByteUtils.byteArray2HexString(Arrays.copyOf(pCmdData, nOffset)));

            //Inject TR31
            iRet = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 31,
                    2, nOffset, pCmdData, tmpLen, tmpResult);
            // Sub-command 2 performs the injection; the reply lands in tmpResult with its length
            // in tmpLen[0].
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", iRet);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", tmpLen[0]);

            // The device is closed before the reply is parsed, on both outcomes.
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devhandle));
            if (iRet == 0) {
                // The KCV is taken from tag 0x14, copying at most kcv.length bytes. A reply under
                // 6 bytes or one without the tag leaves kcv untouched and still returns 0.
                if (tmpLen[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, tmpLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> mapList =
                            PinPadUtils.parseDealCmdTlvData(outData);
                    String kcvHex = mapList.get((byte) 0x14);
                    if (kcvHex != null) {
                        byte[] tmpkcvHex = ByteUtils.hexString2ByteArray(kcvHex);
                        System.arraycopy(tmpkcvHex, 0, kcv, 0,
                                kcv.length > tmpkcvHex.length ? tmpkcvHex.length : kcv.length);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                    }
                }
                // Only recognised usages are written to the database, and only after a successful
                // injection.
                if (needAddKey) {
                    dbHelper.addKey(keyBean);
                }
                // dbHelper is closed on both the success and the failure branch.
                dbHelper.close();
                return 0;
            } else {
                dbHelper.close();
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int injectTr31Key(int keyIndex, int masterKeyIndex, byte[] keyData, byte[] kcv, byte[] mData) {
        if (keyData == null || keyData.length <= 0 ||
                keyIndex < 0 || masterKeyIndex < 0) {
            //check param fail
            return -2;
        }
        // This overload needs kcv to be exactly 3 or 4 bytes, because it copies kcv.length raw
        // bytes straight from the reply.
        if (kcv == null || !(kcv.length == 4 || kcv.length == 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }
        try {
            int[] devhandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] tmpLen = new int[1];
            //open PINPAD
            int iRet = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", iRet);
            if (iRet != 0) {
                //check Open PINPAD fail
                return -7010;
            }
            byte[] pCmdData = new byte[512];
            int nOffset = 0;

            pCmdData[nOffset++] = 0x10;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            pCmdData[nOffset++] = (byte) keyIndex;
            pCmdData[nOffset++] = 0x11;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            // Same group and slot rule as the other overload, but non-DUKPT modes send the master
            // index unchanged, with no usage query.
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (masterKeyIndex < 10) {
                    pCmdData[nOffset++] = 0x00;
                } else {
                    pCmdData[nOffset++] = 0x01;
                }
            } else {
                pCmdData[nOffset++] = 0;
            }
            pCmdData[nOffset++] = 0x12;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (masterKeyIndex < 10) {
                    pCmdData[nOffset++] = (byte) masterKeyIndex;
                } else {
                    pCmdData[nOffset++] = (byte) (masterKeyIndex - 10);
                }
            } else {
                pCmdData[nOffset++] = (byte) masterKeyIndex;
            }
            pCmdData[nOffset++] = 0x13;
            byte[] data_len = ByteUtils.short2ByteArrayHigh((short) keyData.length);
            pCmdData[nOffset++] = data_len[0];
            pCmdData[nOffset++] = data_len[1];
            System.arraycopy(keyData, 0, pCmdData, nOffset, keyData.length);
            nOffset += keyData.length;

            // Record 0x15 is appended only when mData has 10 bytes or more; shorter or null data
            // is left out.
            if (mData != null && mData.length >= 0x0A) {
                pCmdData[nOffset++] = 0x15;
                data_len = ByteUtils.short2ByteArrayHigh((short) mData.length);
                pCmdData[nOffset++] = data_len[0];
                pCmdData[nOffset++] = data_len[1];
                System.arraycopy(mData, 0, pCmdData, nOffset, mData.length);
                nOffset += mData.length;
            }

            LogUtils.debug("injectTr31Key Len:{} data:{}", nOffset, ByteUtils.byteArray2HexString(Arrays.copyOf(pCmdData, nOffset)));

            //Inject TR31
            iRet = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 31,
                    2, nOffset, pCmdData, tmpLen, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", iRet);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", tmpLen[0]);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devhandle));
            if (iRet == 0) {
                // Copying starts only when the reply holds at least 11 bytes.
                if (tmpLen[0] >= 11) {
                    //skip the TLV tag and length bytes
                    System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                    LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                }
                // For DES or AES a new KeyBean is written with both indices set to the master
                // index and 0 as its third value.
                if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                    DBUtils dbHelper = new DBUtils();
                    dbHelper.addKey(new KeyBean(masterKeyIndex, masterKeyIndex, 0));
                    dbHelper.close();
                }
                return 0;
            } else {
                // A failure returns -1 and leaves the database untouched.
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /*
     * Implements the PinPad operations on top of the native Ddi driver: TR-31 key injection under a
     * master key, manual card number entry, and offline and online PIN entry. Key injection builds
     * tag-length-value command buffers and sends them through ddi_pinpad_deal_cmd. It then uses
     * DBUtils and KeyBean to record which physical slot each logical key index was written to. Online
     * PIN entry later reads that record to find the TPK slot, so a key must be injected before a PIN
     * can be encrypted under it. The fields mAlgMode, dukptAlgorithmModeEnum,
     * dukptAESGenerateKeyTypeEnum and mIsSupportNewInterface are shared by all calls and decide which
     * algorithm branch each call takes.
     *
     * Package-private. An instance keeps its algorithm settings between calls, so its current mode
     * applies to every later injection and PIN request.
     */

    /**
     * Injects the TR-31 key block keyLrc and writes its check value back into kcvOfKey. For DES
     * and AES it first asks the device for the block's key usage. It then builds a command with
     * tags 0x10 to 0x15, where 0x12 holds encryptType, 0x14 the slot and 0x15 the block. Returns 0
     * on success, -2 for bad arguments, -7010 if the device will not open and -1 otherwise.
     */
    @Override
    public int injectTr31KeyWithTMK(int encryptType, int keyIndex, byte[] keyLrc, byte[] kcvOfKey) {
        // tmpHandle receives the device handle in element 0. tmpResult and len receive each
        // command's response bytes and length.
        int[] tmpHandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];
        int ret;

        // Rejects an empty key block and a negative type or index with -2 before the device is
        // opened.
        if (keyLrc == null || keyLrc.length <= 0 || encryptType < 0 || keyIndex < 0) {
            return -2;
        }

        // kcv of key must be 4 or 3 byte
        if (kcvOfKey == null || (kcvOfKey.length != 4 && kcvOfKey.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        try {
            ret = Ddi.ddi_pinpad_opendevice(0, tmpHandle);

            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                return -7010;
            }
            // Both the usage query and the injection command reuse this 512-byte buffer, each
            // writing from offset 0 again.
            byte[] inData = new byte[128 * 4];
            // The same two-byte length of the key block serves as the length field of tag 0x20 in
            // the query and of tag 0x15 in the injection command.
            byte[] tmpLen2Byte = ByteUtils.short2ByteArrayHigh((short) keyLrc.length);

            // Stays 0x00 when the usage is not queried (DUKPT) or the response is shorter than 4
            // bytes; the slot mapping below treats 0x00 as a TMK.
            byte keyUsage = 0x00;

            // 取密钥用途
            if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                // Query command 0x1f sends the key block as a single tag 0x20 entry: one tag byte,
                // two length bytes, then the block.
                int offset = 0;
                inData[offset++] = (byte) 0x20;
                inData[offset++] = tmpLen2Byte[0];
                inData[offset++] = tmpLen2Byte[1];

                System.arraycopy(keyLrc, 0, inData, offset, keyLrc.length);
                offset += keyLrc.length;

                LogUtils.debug("Query key usage Len:{} data:{}", offset, ByteUtils.byteArray2HexString(Arrays.copyOf(inData, offset)));
                ret = Ddi.ddi_pinpad_deal_cmd(tmpHandle[0], 0x1f, 0x03, offset, inData, len, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}", ret);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}", len[0]);
                // A failed query returns -1 before the injection command is built.
                if (ret != 0) {
                    LogUtils.debug("Query key usage failed");
                    Ddi.ddi_pinpad_closedevice(0, tmpHandle);
                    return -1;
                } else {
                    // The response is parsed as TLV, and tag 0x21 holds the usage as a hex string
                    // whose first byte is taken. A missing or empty tag aborts with -1.
                    if (len[0] >= 4) {
                        byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        String tmpKeyUsage = PinPadUtils.parseDealCmdTlvData(outData).get((byte) 0x21);
                        if (tmpKeyUsage != null) {
                            if (tmpKeyUsage.length() > 0) {

                                LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                                byte[] tdata = ByteUtils.hexString2ByteArray(tmpKeyUsage);
                                keyUsage = tdata[0];

                                LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                            } else {
                                LogUtils.debug("Query key usage failed");
                                Ddi.ddi_pinpad_closedevice(0, tmpHandle);
                                return -1;
                            }

                        } else {
                            LogUtils.debug("Query key usage failed");
                            Ddi.ddi_pinpad_closedevice(0, tmpHandle);
                            return -1;
                        }

                    }
                }

            }

            // Each tag here is one tag byte followed by the two-byte length 0x0001 and a one-byte
            // value. Tags 0x10 and 0x11 always carry 0x00.
            int offset = 0;
            inData[offset++] = (byte) 0x10;
            inData[offset++] = (byte) 0x00;
            inData[offset++] = (byte) 0x01;
            inData[offset++] = (byte) 0x00;

            inData[offset++] = (byte) 0x11;
            inData[offset++] = (byte) 0x00;
            inData[offset++] = (byte) 0x01;
            inData[offset++] = (byte) 0x00;

            inData[offset++] = (byte) 0x12;
            inData[offset++] = (byte) 0x00;
            inData[offset++] = (byte) 0x01;
            inData[offset++] = (byte) encryptType;

            inData[offset++] = (byte) 0x13;
            inData[offset++] = (byte) 0x00;
            inData[offset++] = (byte) 0x01;

            // For DUKPT, indices 0 to 9 send 0x00 and indices of 10 and above send 0x01; all other
            // modes always send 0x00.
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (keyIndex < 10) {
                    inData[offset++] = (byte) 0x00;
                } else {
                    inData[offset++] = (byte) 0x01;
                }

            } else {
                inData[offset++] = (byte) 0x00;
            }

            // Only a recognised key usage sets isSaveKey. A block of any other usage is injected
            // into slot keyIndex without updating the database record.
            boolean isSaveKey = false;
            DBUtils dbUtils = new DBUtils();
            // Reuses the stored record for this index, so injecting one key type keeps the slots
            // already recorded for the others.
            KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIndex);
            if (keyBean == null) {
                keyBean = new KeyBean(keyIndex, keyIndex, 0);
            }
            inData[offset++] = (byte) 0x14;
            inData[offset++] = (byte) 0x00;
            inData[offset++] = (byte) 0x01;

            // For DUKPT the slot is the position within its group; e.g. keyIndex 12 is sent as
            // 0x01 with slot 2.
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (keyIndex < 10) {
                    inData[offset++] = (byte) (keyIndex);
                } else {
                    inData[offset++] = (byte) (keyIndex - 10);
                }
            } else {
                // index of the slot the key is written to
                int realIndex = keyIndex;
                if (keyUsage == TR31_KEY_USAGE_TYPE_TMK) {
                    // tmk
                    keyBean.setmKeyIndex(keyIndex);
                    keyBean.setmKeyRealIndex(keyIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tmk,idx {}", keyIndex);
                } else if (keyUsage == TR31_KEY_USAGE_TYPE_TPK) {
                    // tpk
                    int tpkIndex = keyIndex * 4 + 1;
                    realIndex = tpkIndex;
                    keyBean.setTpkRealIndex(tpkIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tpk,idx {}", tpkIndex);
                } else if (keyUsage == TR31_KEY_USAGE_TYPE_TDK) {
                    // tdk
                    int tdkIndex = keyIndex * 4 + 2;
                    realIndex = tdkIndex;
                    keyBean.setTdkRealIndex(tdkIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tdk,idx {}", tdkIndex);
                } else if (keyUsage == TR31_KEY_USAGE_TYPE_MAC1_TDES || keyUsage == TR31_KEY_USAGE_TYPE_MAC1 || keyUsage == TR31_KEY_USAGE_TYPE_MAC2 || keyUsage == TR31_KEY_USAGE_TYPE_MAC3 ||
                        keyUsage == TR31_KEY_USAGE_TYPE_MAC4 || keyUsage == TR31_KEY_USAGE_TYPE_MAC5 || keyUsage == TR31_KEY_USAGE_TYPE_MAC6 || keyUsage == TR31_KEY_USAGE_TYPE_CMAC ||
                        keyUsage == TR31_KEY_USAGE_TYPE_HMAC) {
                    // tak
                    int takIndex = keyIndex * 4 + 0;
                    realIndex = takIndex;
                    keyBean.setTakRealIndex(takIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tak,idx {}", takIndex);
                }
                // The chosen slot is sent as a single byte.
                inData[offset++] = (byte) (realIndex);
            }

            inData[offset++] = (byte) 0x15;
            inData[offset++] = tmpLen2Byte[0];
            inData[offset++] = tmpLen2Byte[1];

            System.arraycopy(keyLrc, 0, inData, offset, keyLrc.length);
            offset += keyLrc.length;

            LogUtils.debug("injectTr31Key Len:{} data:{}", offset, ByteUtils.byteArray2HexString(Arrays.copyOf(inData, offset)));
            // Command 0x15 carries the whole tag list. The device is closed right after it, before
            // the response is examined.
            ret = Ddi.ddi_pinpad_deal_cmd(tmpHandle[0], 0x15, 0x03, offset, inData, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, tmpHandle));

            if (ret == 0) {
                // A response of at least 6 bytes is parsed for tag 0x16, and its hex value is
                // copied into kcvOfKey up to the shorter length; e.g. a 4-byte value fills all of
                // a 3-byte kcvOfKey with its first 3 bytes. A missing tag leaves kcvOfKey
                // unchanged and still returns 0.
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    String tmpTagValue = PinPadUtils.parseDealCmdTlvData(outData).get((byte) 0x16);
                    if (tmpTagValue != null) {
                        byte[] tdata = ByteUtils.hexString2ByteArray(tmpTagValue);

                        System.arraycopy(tdata, 0, kcvOfKey, 0, kcvOfKey.length > tdata.length ? tdata.length : kcvOfKey.length);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcvOfKey));
                    }
                }

                // The slot record is saved only after the device accepted the key, so a failed
                // injection leaves the database as it was.
                if (isSaveKey) {
                    dbUtils.addKey(keyBean);
                }
                dbUtils.close();
                ret = 0;
            } else {
                dbUtils.close();
                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * Starts manual card number entry on the built-in pad in P2PE mode and reports the card
     * through listener. Entry runs only when the pad is not EXTERNAL, P2PE mode is on with a
     * configuration, listener is non-null, countLimit is not negative and a layout has been set.
     * Otherwise it ends the key-press session and returns -2. A missing native library or method
     * returns -1.
     */
    @Override
    public int inputCardNumber(final int countLimit, final OnPinPadCardNumberInputListener listener) {
        int ret = 0;

        try {

            if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL && P2PEUtils.isP2PEMode() && P2PEUtils.getP2peConfiguration() != null &&
                    listener != null && countLimit >= 0 && mIsHaveSetPinpadLayout) {
                // The overload taking an OnInputPinListener does the entry itself; this callback
                // turns its completion code into card information.
                ret = inputCardNumber(countLimit, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        LogUtils.debug("inputCardNumber onInputResult retCode:{}", retCode);

                        if (retCode == 0) {
                            CardInfoEntity cardInfo = new CardInfoEntity();

                            byte[] cardArry = new byte[128];
                            byte[] cardbuf = new byte[128];

                            // The driver writes the card number length into cardArry[0] and the
                            // ASCII digits into cardbuf. Its return code, rather than 0, selects
                            // how the number is delivered.
                            int retCo = Ddi.ddi_sys_input_card_read(cardArry, cardbuf);

                            LogUtils.debug("inputCardNumber ddi_sys_input_card_read retCode:{}", retCo);

                            // Entry is cancelled and the key-press session ended before the
                            // listener is called, whichever branch follows.
                            Ddi.ddi_pin_input_cancel();

                            doOnFinishGetPinPress();
                            // -0x28 hands the card to P2PE processing. The resulting manual-entry
                            // card is marked as not in the card BIN, not ICC and without a slot.
                            if (retCo == -0x28) {

                                LogUtils.debug("inputCardNumber return P2PE");

                                if (P2PEUtils.isP2PEMode()) {

                                    LogUtils.debug("inputCardNumber P2PE Process");

                                    CardInfoEntity manualCardInfo = P2PEUtils.processP2PEGetCardData(P2PECardEntryModeEnum.MODE_MANUAL, null);
                                    if (manualCardInfo != null) {
                                        manualCardInfo.setInCardBin(false);
                                        manualCardInfo.setICC(false);
                                        manualCardInfo.setCardExistslot(null);

                                        listener.onInputResult(0, manualCardInfo);
                                    } else {
                                        LogUtils.debug("================P2PE process failed=================");
                                        listener.onInputResult(-1, null);
                                    }
                                } else {
                                    LogUtils.debug("================Do not support P2PE=================");
                                    listener.onInputResult(-1, null);
                                }
                            } else if (retCo == -0x29 || retCo == -0x10) {
                                LogUtils.debug("inputCardNumber in CARDBIN or APP_WHITELIST");

                                // The length byte sizes the copy; e.g. cardArry[0] of 16 copies 16
                                // ASCII digits from cardbuf.
                                byte[] cardno = new byte[cardArry[0]];
                                System.arraycopy(cardbuf, 0, cardno, 0, cardArry[0]);

                                LogUtils.debug("inputCardNumber cardno length:{}", cardno.length);

                                cardInfo.setCardNo(ByteUtils.asciiByteArray2String(cardno));
                                if (retCo == -0x29) {
                                    cardInfo.setInCardBin(true);
                                } else if (retCo == -0x10) {
                                    cardInfo.setAppInSredWhiteList(true);
                                }

                                listener.onInputResult(0, cardInfo);

                            } else {
                                listener.onInputResult(-1, null);
                            }

                        } else {
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(retCode, null);
                        }
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
            } else {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                ret = -2;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * Collects an offline PIN and reports only the result code; the listener always receives a
     * zeroed 8-byte array, never PIN data. offlinePinLenAry lists the allowed lengths. The
     * external pad receives its first and last elements as minimum and maximum, so they are
     * expected in ascending order. Bad arguments end the key-press session and return -2.
     */
    @Override
    public int inputOfflinePin(final int[] offlinePinLenAry, final int countLimit, final OnPinPadInputListener listener) {
        int ret = 0;
        try {
            if (listener == null || offlinePinLenAry == null || offlinePinLenAry.length == 0 || countLimit < 0) {
                doOnFinishGetPinPress();
                ret = -2;
            } else {

                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    ret = mExternalPinPad.inputOfflinePin(offlinePinLenAry[0], offlinePinLenAry[offlinePinLenAry.length - 1],
                            countLimit, new OnPinPadInputListener() {
                                @Override
                                public void onInputResult(int retCode, byte[] pinRnData) {
                                    LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(pinRnData));
                                    listener.onInputResult(retCode, new byte[8]);
                                }

                                // Key presses on the external pad are not forwarded to the caller.
                                @Override
                                public void onSendKey(byte key) {

                                }
                            });

                } else {
                    ret = inputPin(offlinePinLenAry, countLimit, new OnInputPinListener() {
                        @Override
                        public void onInputResult(int retCode) {
                            listener.onInputResult(retCode, new byte[8]);
                        }

                        @Override
                        public void onSendKey(byte key) {
                            listener.onSendKey(key);
                        }
                    });
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Collects a PIN through inputPin. When entry succeeds, it encrypts the PIN into a block under
     * the TPK slot recorded for mKeyIdx, or under the DUKPT key for that index. ISO 9564 formats
     * 0, 3 and 4 need a non-empty cardNo and return -2 without starting entry if it is missing.
     * The listener gets 0 and the block, -7001 when no key record exists outside DUKPT mode, -7999
     * for any other encryption failure, or the entry code itself when entry fails.
     */
    @Override
    public int inputOnlinePin(final int[] onlinePinLenAry, final int countLimit, final String cardNo, final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        int ret = 0;
        try {
            if (onlinePinLenAry == null || onlinePinLenAry.length == 0 || countLimit < 0 || mKeyIdx < 0 || pinAlgMode == null || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                ret = -2;
            } else {

                if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                    if (TextUtils.isEmpty(cardNo)) {
                        LogUtils.error("CardNumber need non-null");
                        ret = -2;
                        return ret;
                    }
                }

                ret = inputPin(onlinePinLenAry, countLimit, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        LogUtils.debug("onInputResult retCode:{}", retCode);

                        if (retCode == 0) {
                            byte[] outPinBlock = new byte[8];

                            int ret = 0;
                            DBUtils dbUtils = new DBUtils();

                            // In DUKPT mode a missing record is not an error, since that branch
                            // uses mKeyIdx rather than tpkIdx.
                            int tpkIdx = 0;
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                            dbUtils.close();
                            if (keyBean == null) {
                                if (!AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                                    LogUtils.error("没有tpk密钥");
                                    ret = -7001;
                                }
                            } else {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            if (ret != -7001) {
                                int algorithmIndex = 0;
                                byte[] panBlock = new byte[8];
                                byte[] cardNoBytes = cardNo == null ? new byte[0] : cardNo.getBytes();
                                LogUtils.debug("panBlock length {}", cardNoBytes.length);

                                String tmpPanBlock = ByteUtils.asciiByteArray2String(cardNoBytes);
                                // Takes the 12 digits before the last digit of the card number
                                // into bytes 2 to 7 of panBlock, leaving bytes 0 and 1 zero. For
                                // example, "1234567890123456" contributes "456789012345". A
                                // shorter or missing number (formats 1 and 2) leaves it zero.
                                if (tmpPanBlock.length() >= 13) {
                                    byte[] t = ByteUtils.hexString2ByteArray(tmpPanBlock.substring(tmpPanBlock.length() - 13, tmpPanBlock.length() - 1));
                                    System.arraycopy(t, 0, panBlock, 2, 6);
                                }

                                // Starts at -1, so a mode the switch does not handle is reported
                                // as -7999.
                                ret = -1;
                                if (!mIsSupportNewInterface) {
                                    switch (mAlgMode) {
                                        case DES:
                                            ret = Ddi.ddi_pin_getonlinepinblock(algorithmIndex, tpkIdx, 8, panBlock, outPinBlock);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // The inner-key device is opened around the calculation and
                                    // closed after the switch.
                                    Ddi.ddi_innerkey_open();
                                    switch (mAlgMode) {
                                        case DES:
                                        case SM4:
                                        case AES:
                                            // SM4 and AES modes, and format 4 in any mode, produce
                                            // a 16-byte block instead of 8.
                                            if (mAlgMode == AlgorithmModeEnum.SM4 || mAlgMode == AlgorithmModeEnum.AES || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                                outPinBlock = new byte[16];
                                            }
                                            ret = calculatePinBlock(mAlgMode, pinAlgMode, algorithmIndex, tpkIdx, cardNo, outPinBlock);
                                            break;
                                        case DUKPT:
                                            // Indices 0 to 9 map to group 0, and indices of 10 and
                                            // above map to group 1 at mKeyIdx - 10, matching the
                                            // injection layout. For example, mKeyIdx 12 becomes
                                            // group 1, index 2.
                                            int groupIndex;
                                            int index = mKeyIdx;
                                            if (mKeyIdx < 10) {
                                                groupIndex = 0;
                                            } else {
                                                groupIndex = 1;
                                                index = mKeyIdx - 10;
                                            }
                                            // AES DUKPT receives the raw card number bytes and
                                            // returns a 16-byte block; DES DUKPT receives the
                                            // prepared PAN block and returns 8 bytes. Without a
                                            // key type, AES leaves ret at -1.
                                            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                                if (null != dukptAESGenerateKeyTypeEnum) {
                                                    outPinBlock = new byte[16];
                                                    ret = DukptUtils.dukptCalculatePin(groupIndex, index, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, cardNoBytes, outPinBlock);
                                                } else {
                                                    LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                }

                                            } else {
                                                if (dukptAESGenerateKeyTypeEnum == null) {
                                                    dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                                }
                                                ret = DukptUtils.dukptCalculatePin(groupIndex, index, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, panBlock, outPinBlock);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    Ddi.ddi_innerkey_close();
                                }
                                LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                                LogUtils.debug("pinblock len {}", outPinBlock.length);
                            }

                            // PIN entry is cancelled whatever the encryption result, before the
                            // listener is told.
                            int retInputCancel = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", retInputCancel);
                            if (ret == 0) {
                                listener.onInputResult(0, outPinBlock);
                            } else if (ret == -7001) {
                                listener.onInputResult(-7001, new byte[8]);
                            } else {
                                listener.onInputResult(-7999, new byte[8]);
                            }
                        } else {
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /*
     * Drives PIN and key-component entry on a payment terminal keypad and turns the entered PIN into
     * an encrypted PIN block through the native Ddi calls. Each public entry point checks its
     * arguments, starts keypad input through inputPin or inputKeyComponentSecure with a private
     * OnInputPinListener, and does the cryptographic work inside that listener's onInputResult once
     * entry ends. The callback looks up the stored key record through DBUtils by the caller's key
     * index and picks the algorithm from instance fields set elsewhere (mAlgMode, DUKPT settings,
     * cipher mode, IV). It cancels the keypad input session before reporting to the caller's listener.
     * Pads marked EXTERNAL are served by delegating to ExternalPinPad instead.
     *
     * The public methods return at once: with the code from starting input, with -2 for bad arguments,
     * or with -1 if a call throws or a native symbol is missing. The PIN block itself arrives later
     * through the listener, and every PIN failure delivers a zero-filled 8-byte array in place of the
     * block.
     */

    /**
     * Builds an encrypted PIN block from the PAN, held as ASCII digits in panBlock, and the key
     * stored under mKeyIdx. panBlock needs at least 13 characters because 12 digits ending just
     * before the last one are taken from it.
     */
    @Override
    public int inputOnlinePin(int[] pinLen, int timeout, final byte[] panBlock, final int mKeyIdx,
            final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        // Only a starting value; inputPin's result replaces it unless an error returns earlier.
        int ret = -13;
        try {
            if ((panBlock == null || panBlock.length < 13) || pinLen == null || pinLen.length == 0 || timeout < 0
                    || mKeyIdx < 0 || pinAlgMode == null || listener == null) {
                // Every argument error shares this message, calls doOnFinishGetPinPress and
                // returns -2 without starting input.
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            // ret is the code from starting keypad input; the PIN block is computed later in this
            // callback, after the user finishes.
            ret = inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}",retCode);
                    if (retCode == 0) {
                        int tpkIdx = 0;
                        int resultRetcode = -13;
                        // 8 bytes for DES; the SM4 and AES DUKPT branches replace it with a
                        // 16-byte array.
                        byte[] pinblock = new byte[8];

                        DBUtils mDbUtils = new DBUtils();

                        // The record maps the caller's index to the real TPK slot used by the
                        // native calls; the database is closed right after this single lookup.
                        KeyBean keyBean = mDbUtils.queryBymKeyIndex(mKeyIdx);
                        mDbUtils.close();
                        // A missing record is an error, -7001, reported as no key. DUKPT is the
                        // exception: its keys are addressed by group and index, and tpkIdx stays
                        // 0.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            resultRetcode = -7001;
                        } else {
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            byte[] pan = new byte[8];
                            if (panBlock != null) {
                                String data = ByteUtils.asciiByteArray2String(panBlock);
                                // Packs the 12 PAN digits that end just before the last digit into
                                // pan[2..7], leaving pan[0] and pan[1] zero. For example,
                                // "1234567890123456" gives substring(3, 15) = "456789012345" and
                                // pan = 00 00 45 67 89 01 23 45.
                                byte[] panCode = ByteUtils.hexString2ByteArray(data.substring(data.length() - 13, data.length() - 1));
                                System.arraycopy(panCode, 0, pan, 2, 6);
                            }
                            // The legacy call handles DES only; SM4, AES and DUKPT yield -1 here,
                            // which the caller sees as -7999.
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        resultRetcode = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblock);
                                        break;
                                    default:
                                        resultRetcode = -1;
                                        break;
                                }
                            } else {
                                int[] envLen = new int[1];
                                // The innerkey session is opened once for all branches and closed
                                // after the switch, whatever the branch returned.
                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    case DES:
                                        // The DES branch passes 0 and a length of 8, the SM4
                                        // branch passes 3 and a length of 16; both pass mIv.
                                        resultRetcode = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx, (byte) 0, mIv, 8, pan, envLen, pinblock);
                                        break;
                                    case SM4:
                                        // SM4 works on 16-byte blocks: the PAN block goes into the second half
                                        byte[] sm4Pan = new byte[16];
                                        pinblock = new byte[16];
                                        System.arraycopy(pan, 0, sm4Pan, 8, 8);
                                        resultRetcode = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte) 0, mIv, 16, sm4Pan, envLen, pinblock);
                                        break;
                                    case DUKPT:
                                        // Key indexes 0 to 9 select group 0 with the same index;
                                        // 10 and above select group 1 with 10 subtracted, so index
                                        // 12 becomes group 1, index 2.
                                        int group = 0;
                                        int keyIndex = mKeyIdx;
                                        if(mKeyIdx < 10){
                                            keyIndex = mKeyIdx;
                                            group = 0;
                                        } else {
                                            keyIndex = mKeyIdx - 10;
                                            group = 1;
                                        }

                                        if(dukptAlgorithmModeEnum==DukptAlgorithmModeEnum.AES){ //AES 机制
                                            // AES DUKPT cannot run without the key type, so a null
                                            // field fails with -1, reported as -7999, and no PIN
                                            // block is computed.
                                            if(dukptAESGenerateKeyTypeEnum!=null){
                                                pinblock = new byte[16];
                                                resultRetcode = DukptUtils.dukptCalculatePin(group,keyIndex,pinAlgMode, dukptAESGenerateKeyTypeEnum,DukptAlgorithmModeEnum.AES,pan,pinblock);
                                            }else{
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                resultRetcode = -1;
                                            }
                                        } else { //DES 机制
                                            // The DES DUKPT call takes only the 6 packed PAN
                                            // bytes, without the two leading zero bytes, so the
                                            // PAN is repacked into a 6-byte array at offset 0.
                                            pan = new byte[6];
                                            if (panBlock != null) {
                                                String data = ByteUtils.asciiByteArray2String(panBlock);
                                                byte[] panCode = ByteUtils.hexString2ByteArray(data.substring(data.length() - 13, data.length() - 1));
                                                System.arraycopy(panCode, 0, pan, 0, 6);
                                            }
                                            // This branch opens and closes its own DUKPT session
                                            // around the single call, nested inside the innerkey
                                            // session.
                                            Ddi.ddi_dukpt_open();
                                            resultRetcode = Ddi.ddi_dukpt_get_pin((byte) group, keyIndex, 0, pan, pinblock);
                                            Ddi.ddi_dukpt_close();
                                        }
                                        break;
                                    default:
                                        resultRetcode = -1;
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", resultRetcode);
                        }

                        // Keypad input is cancelled whether or not the PIN block was made, before
                        // the caller hears the result.
                        int cancelRet = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", cancelRet);

                        // Only 0 hands the computed block on; -7001 keeps its meaning, and any
                        // other native code becomes -7999.
                        if (resultRetcode == 0) {
                            listener.onInputResult(0, pinblock);
                        } else {
                            // 计算pinblock异常,返回算密模块异常
                            if (resultRetcode == -7001) {
                                // 无密钥
                                listener.onInputResult(-7001, new byte[8]);
                            } else {
                                listener.onInputResult(-7999, new byte[8]);
                            }
                        }
                    } else {
                        // A failed or aborted entry still cancels the input session and passes the
                        // keypad's own code through with an empty 8-byte block.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    /**
     * PIN entry in EPS mode, where the block is bound to a transaction ISN of exactly 6 bytes and
     * no PAN is used. External pads produce the block through mExternalPinPad; internal ones
     * produce it through a pinpad device command.
     */
    @Override
    public int inputOnlinePinEps(final int[] pinLen, int timeout, byte[] transactionISN, final int mKeyIdx,
            final OnPinPadInputListener listener) {
        int ret;
        try {
            if (transactionISN == null || transactionISN.length != 6 || pinLen==null || pinLen.length==0
                    || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));

                // External pads take a length range, with pinLen[0] as the minimum and the last
                // element as the maximum; for {4, 6, 12} that is 4 to 12. The method returns the
                // external pad's code, not inputPin's.
                ret = mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length-1], timeout, transactionISN,
                        new OnPinPadInputListener() {
                            @Override
                            public void onInputResult(int retCode, byte[] pinBlock) {
                                // Only an 8-byte result is accepted. It is encrypted again with
                                // the PIN work key at mKeyIdx, with mPinPadTypeEnum set to
                                // INTERNAL for that call and set back to EXTERNAL after it.
                                if (retCode == 0 && pinBlock != null && pinBlock.length == 8) {
                                    mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                                    byte[] pin = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, pinBlock, pinBlock.length,
                                            CalcModeEnum.ENCRYPT);
                                    mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;

                                    if (pin != null) {
                                        listener.onInputResult(0, pin);
                                    } else {
                                        // A null from desByWKey is reported as -1 with an empty
                                        // block.
                                        listener.onInputResult(-1, new byte[8]);
                                    }
                                } else {
                                    listener.onInputResult(retCode, new byte[8]);
                                }
                            }

                            // Key presses from the external pad are not forwarded in this mode.
                            @Override
                            public void onSendKey(byte keyCode) {

                            }
                        });
                return ret;
            }
            // Internal pads use the same inputPin keypad entry as the other PIN methods.
            ret = inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}" ,retCode);

                    if (retCode == 0) {

                        int tpkIdx = 0;
                        byte[] pin = null;

                        DBUtils mDbUtils = new DBUtils();

                        KeyBean keyBean = mDbUtils.queryBymKeyIndex(mKeyIdx);

                        mDbUtils.close();

                        // Here a missing key record is reported as -7999, not -7001 as in the
                        // other PIN methods; DUKPT again needs no record.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            // 计算pinblock异常,返回算密模块异常
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        if (keyBean != null) {
                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", tpkIdx);
                        }

                        // This path relies on the pinpad device command, so without the new
                        // interface it always ends with -7999.
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            // 计算pinblock异常,返回算密模块异常
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int[] devHandle = new int[10];
                        // devHandle receives the handle in element 0, which the command below
                        // uses.
                        int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                        // If the device does not open, input is cancelled and -7999 is reported
                        // without sending the command.
                        if (ret != 0) {
                            int resultRetcode = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", resultRetcode);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        } else {
                            int offset = 0;
                            byte[] cmdData = new byte[512];

                            // The command body is a sequence of fields, each a tag, two length
                            // bytes and a value; this first field has tag 1, length 1 and value 1.
                            cmdData[offset++] = (byte) 0x01;
                            cmdData[offset++] = 0;
                            cmdData[offset++] = (byte) 0x01;
                            cmdData[offset++] = 0x01;

                            // KeyIndex
                            cmdData[offset++] = (byte) 0x02;
                            // Length 2, then a zero byte and the low 8 bits of tpkIdx.
                            cmdData[offset++] = 0x00;
                            cmdData[offset++] = 0x02;
                            cmdData[offset++] = 0x00;
                            cmdData[offset++] = (byte) tpkIdx;

                            // Cipher mode: 1 for CBC, 0 otherwise
                            cmdData[offset++] = 0x03;
                            cmdData[offset++] = 0x0;
                            cmdData[offset++] = (byte) 0x01;
                            cmdData[offset++] = (mCipherMode == CipherModeEnum.CBC) ? (byte) 0x01 : 0x00;

                            // IV
                            if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                                cmdData[offset++] = 0x04;
                                byte[] ivLenBytes = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                                cmdData[offset++] = ivLenBytes[0];
                                cmdData[offset++] = ivLenBytes[1];
                                System.arraycopy(mIv, 0, cmdData, offset, mIv.length);
                                offset += mIv.length;
                            }

                            // Transaction ISN
                            cmdData[offset++] = 0x05;
                            cmdData[offset++] = 0x0;
                            cmdData[offset++] = (byte) 0x06;
                            // offset is not advanced past the 6 ISN bytes, which is why offset + 6
                            // is the length passed on. In ECB mode that is 16 + 6 = 22 bytes; in
                            // CBC mode with an 8-byte IV, the IV field adds 11, giving 33.
                            System.arraycopy(transactionISN, 0, cmdData, offset, 6);
                            LogUtils.debug("kekLen:{}", (offset+6));
                            int[] outLen = new int[1];
                            byte[] pinBlock = new byte[128];
                            // The response is written into pinBlock, and a fixed slice of it is
                            // taken below.
                            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 11, 1,
                                    (offset + 6), cmdData, outLen, pinBlock);
                            // A failed command closes the device, cancels input and reports -7999.
                            if (ret != 0) {
                                Ddi.ddi_pinpad_closedevice(0, devHandle);
                                int resultRetcode = Ddi.ddi_pin_input_cancel();
                                LogUtils.debug("ddi_pin_input_cancel result:{}", resultRetcode);
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }

                            ret = Ddi.ddi_pinpad_closedevice(0, devHandle);
                            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            int resultRetcode = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", resultRetcode);
                            pin = new byte[8];
                            // The 8-byte PIN block is bytes 3 to 10 of the response; the first
                            // three bytes are skipped.
                            System.arraycopy(pinBlock, 3, pin, 0, 8);
                            listener.onInputResult(0, pin);
                            return;
                        }
                    }

                    // 超时或取消或其他错误
                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    /**
     * PIN entry without any PAN: the block is made from the PIN alone, through
     * calculatePinBlockP2PE or DukptUtils. This path always uses the innerkey calls and does not
     * read mIsSupportNewInterface.
     */
    @Override
    public int inputOnlinePinP2PE(final int[] pinLen, final int timeout, final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode,
                                  final OnPinPadInputListener listener) {
        int ret = -13;
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0
                    || mKeyIdx < 0 || pinAlgMode == null || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            ret = inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx = 0;
                        int resultRetcode = -13;
                        byte[] pinblock = new byte[8];

                        DBUtils mDbUtils = new DBUtils();

                        KeyBean keyBean = mDbUtils.queryBymKeyIndex(mKeyIdx);
                        mDbUtils.close();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            resultRetcode = -7001;
                        } else {
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            Ddi.ddi_innerkey_open();
                            switch (mAlgMode) {
                                case DES:
                                    // ISO 9564 format 4 yields a 16-byte block, so DES switches to
                                    // a 16-byte buffer for it; other formats keep 8 bytes.
                                    if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                        pinblock = new byte[16];
                                    }
                                    resultRetcode = calculatePinBlockP2PE(mAlgMode, pinAlgMode, 0, tpkIdx, pinblock);

                                    break;
                                case SM4:
                                case AES:
                                    // SM4 and AES always get a 16-byte buffer, whatever the
                                    // format.
                                    pinblock = new byte[16];
                                    if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                        pinblock = new byte[16];
                                    }
                                    resultRetcode = calculatePinBlockP2PE(mAlgMode, pinAlgMode, 0, tpkIdx, pinblock);
                                    break;
                                case DUKPT:
                                    int group = 0;
                                    int keyIndex = mKeyIdx;
                                    if (mKeyIdx < 10) {
                                        keyIndex = mKeyIdx;
                                        group = 0;
                                    } else {
                                        keyIndex = mKeyIdx - 10;
                                        group = 1;
                                    }
                                    if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) { //AES 机制
                                        if (dukptAESGenerateKeyTypeEnum != null) {
                                            pinblock = new byte[16];
                                            resultRetcode = DukptUtils.dukptCalculatePinP2PE(group, keyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pinblock);
                                        } else {
                                            LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            resultRetcode = -1;
                                        }
                                    } else { //DES 机制
                                        // The DES DUKPT call still takes a key type, so a null
                                        // field is filled with the 2TDEA value; it is written to
                                        // the shared field and stays set for later calls.
                                        if (dukptAESGenerateKeyTypeEnum == null) {
                                            dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                        }
                                        resultRetcode = DukptUtils.dukptCalculatePinP2PE(group, keyIndex, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, pinblock);
                                    }
                                    break;
                                default:
                                    resultRetcode = -1;
                                    break;
                            }
                            Ddi.ddi_innerkey_close();
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", resultRetcode);
                        }

                        int cancelRet = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", cancelRet);

                        if (resultRetcode == 0) {
                            listener.onInputResult(0, pinblock);
                        } else {
                            // 计算pinblock异常,返回算密模块异常
                            if (resultRetcode == -7001) {
                                // 无密钥
                                listener.onInputResult(-7001, new byte[8]);
                            } else {
                                listener.onInputResult(-7999, new byte[8]);
                            }
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    /**
     * Starts PIN entry on the external pad with the PAN as a digit string. The call returns the
     * external pad's code at once, and the block comes later through the listener. Lengths outside
     * 4 to 12, a PAN shorter than 13 characters and DUKPT mode all return -2 without calling
     * doOnFinishGetPinPress.
     */
    @Override
    public int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, final OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];

        if (minLen < 4 || maxLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        // The wrapper rewrites -6 from the external pad as -7004 and forwards the block unchanged.
        // It then clears mExOnInputPinListener, so each call expects only one result.
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pinBlock) {
                if (retCode == -6) {
                    retCode = -7004;
                }

                listener.onInputResult(retCode, pinBlock);
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte keyCode) {

            }
        };

        // Same packing as in inputOnlinePin: 12 digits ending before the last one go into bytes 2
        // to 7 of an 8-byte block that starts with two zero bytes, so "1234567890123456" gives 00
        // 00 45 67 89 01 23 45.
        String data = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] panCode = ByteUtils.hexString2ByteArray(data);
        System.arraycopy(panCode, 0, panBlock, 2, 6);

        int ret = mExternalPinPad.inputPinExt(mKeyIdx, mAlgMode, minLen, maxLen, panBlock, timeout,
                mExOnInputPinListener);

        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    /**
     * Lets the user type a key component on the internal keypad and returns it through the
     * listener; external pads get -2 at once, without doOnFinishGetPinPress.
     */
    @Override
    public int inputSecureKeyComponent(int timeout, KeyComponentInputMode mode, final OnPinpadSecureKeyComponentEntryListener listener) {
        int ret = -1;
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (mode == null || listener == null || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            // Entry length is fixed to mKeyComponentLen, given as the only element of pinLen.
            ret = inputKeyComponentSecure(new int[]{mKeyComponentLen}, timeout,
                    new OnInputPinListener() {
                        @Override
                        public void onInputResult(int retCode) {
                            LogUtils.debug("onInputResult retCode:{}",retCode);
                            if (retCode == 0) {
                                int resultRetcode;
                                int step = 0;
                                byte[] keyComponent;
                                // Component A maps to 1, component B to 2 and any other mode to 3;
                                // processKeyComponent takes that number to choose which result to
                                // build.
                                if (mode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) { /* 只输入第一次 */
                                    step = 1;
                                } else if (mode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) { /* 只输入第二次 */
                                    step = 2;
                                } else { /* 合并结果 */
                                    step = 3;
                                }
                                // A null component counts as failure and is reported as -1
                                // together with the null array.
                                keyComponent = SecureKeyEntryUtil.processKeyComponent(step);
                                if (keyComponent != null) {
                                    resultRetcode = 0;
                                } else {
                                    resultRetcode = -1;
                                }

                                // Input is cancelled before reporting; success leaves the secure
                                // entry state as it is, while the failure branch below calls
                                // exitSecureKeyEntry before reporting.
                                Ddi.ddi_pin_input_cancel();

                                listener.onInputKeyComponentResult(resultRetcode, keyComponent);
                            } else {
                                Ddi.ddi_pin_input_cancel();

                                SecureKeyEntryUtil.exitSecureKeyEntry();
                                listener.onInputKeyComponentResult(retCode, null);
                            }
                        }

                        @Override
                        public void onSendKey(byte key) {
                            listener.onSendKey(key);
                        }
                    });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    /*
     * Implements the PinPad interface on top of native Ddi device calls. When mPinPadTypeEnum is
     * EXTERNAL, key checks go to an external pinpad object instead. The RSA methods open pinpad device
     * 0 on every call, accept key slots 0 to 9 only, and copy just the reported length out of a
     * 4096-byte buffer. Free text entry polls the keypad on a Timer and collects bytes in mBuffer.
     * Secure manager password entry and manual card entry wrap an internal OnInputPinListener around
     * the caller's listener to post-process the result. Exceptions and native link errors become a
     * null, false or negative code rather than being thrown.
     */

    /**
     * Loads caller-supplied key material by delegating to the mode-taking overload with
     * RSA_LOAD_BY_DATA.
     */
    @Override
    public int rsaLoadKey(int keyIdx, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] data) {
        LogUtils.debug("rsaLoadKey---keyIdx:{} keyTypeEnum:{} keyLenEnum:{}",keyIdx,keyTypeEnum,keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA,keyTypeEnum,keyLenEnum,data) ;
    }

    /**
     * Asks the device to create the key itself, so the key type and data passed to the overload
     * are both null.
     */
    @Override
    public int rsaGenerateKeyPair(int keyIdx, RSAKeyLenEnum keyLenEnum) {
        LogUtils.debug("rsaGenerateKeyPair---keyIdx:{} keyLenEnum:{}",keyIdx,keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_AUTO_GENERATE,null,keyLenEnum,null) ;
    }

    @Override
    public byte[] rsaGetPublicKey(int keyIdx) {
        try {
            LogUtils.debug("rsaGetPublicKey---keyIdx:{} ",keyIdx);
            // Both ends of the range are inclusive, so slots 0 to 9 are accepted and anything else
            // returns null before the device is opened.
            if (keyIdx < 0 || keyIdx > MAX_RSA_INDEX){
                LogUtils.error("rsaGetPublicKey keyIdx invalid");
                return null;
            }
            int[] devIdx = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0,devIdx);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret);
            if (ret != 0) {
                return null;
            }
            byte[] out = new byte[4096];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_getrsadata(devIdx[0],0,0,keyIdx,outLen,out);
            LogUtils.debug("ddi_pinpad_getrsadata ret:{} outLen:{}",ret,outLen[0]);
            // A successful call that reports zero bytes still falls through to null, so callers
            // see one null result for every failure, including empty output.
            if( ret == 0 && outLen[0] > 0){
                return Arrays.copyOfRange(out,0,outLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
           LogUtils.error("rsaGetPublicKey error",e);
        }
        return null;
    }

    @Override
    public byte[] rsaCalcData(int keyIdx, RSAKeyTypeEnum keyTypeEnum, CalcModeEnum calcModeEnum, boolean isNoPadding, byte[] data) {
        try {
            LogUtils.debug("rsaCalcData---keyIdx:{} keyTypeEnum:{} calcModeEnum:{} isNoPadding:{}",keyIdx,keyTypeEnum,calcModeEnum,isNoPadding);
            // Every argument is checked before it is used: a null enum would otherwise throw at
            // getValue or the comparisons below, and a null data would throw at data.length.
            if (keyIdx <0 || keyIdx > MAX_RSA_INDEX|| keyTypeEnum == null|| calcModeEnum == null|| data == null){
                LogUtils.error("rsaCalcData keyIdx/data/keyTypeEnum invalid");
                return null;
            }
            // Starts from the key type's own value and adds bit 4 when a public key encrypts or a
            // private key decrypts, then bit 8 for no padding. For example, a key type value of 1
            // with ENCRYPT on a public key and isNoPadding set gives 1 | 4 | 8 = 13. A private key
            // with ENCRYPT gets no bit 4.
            int mode = keyTypeEnum.getValue() ;
            if (keyTypeEnum == RSAKeyTypeEnum.RSA_PUBLIC){
                if (calcModeEnum == CalcModeEnum.ENCRYPT){ //公钥加密
                    mode |= 4;
                }
            } else {
                if (calcModeEnum == CalcModeEnum.DECRYPT){ //私钥解密
                    mode |= 4;
                }
            }

            if (isNoPadding ){
                mode |= 8;
            }
            LogUtils.debug("rsaCalcData mode:{}",mode);
            int[] devIdx = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0,devIdx);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret);
            if (ret != 0) {
                return null;
            }
            byte[] out = new byte[4096];
            int[] outLen = new int[1];
            // The input length comes from data.length, and the output is trimmed to outLen in the
            // same way as in rsaGetPublicKey.
            ret = Ddi.ddi_pinpad_rsacaldata(devIdx[0],mode,0,keyIdx,data.length,data,outLen,out);
            LogUtils.debug("ddi_pinpad_rsacaldata ret:{} outLen:{}",ret,outLen[0]);
            if( ret == 0 && outLen[0] > 0){
                return Arrays.copyOfRange(out,0,outLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaCalcData error",e);
        }
        return null;
    }

    @Override
    public boolean isInputting() {
        try {
            // Entry counts as in progress when the internal listener and its timer are both set,
            // or when the extended text listener is set alone.
            return (mOnInputPinListener != null && mTimer != null)||mExOnInputPinListener != null;
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isKeyExist(int keyAddr) {
        if (keyAddr < 0) {
            return false;
        }
        try {
            int ret;
            // The external pad offers no direct existence query, so the check encrypts 16 zero
            // bytes under the master key in DES mode. Any non-null result counts as the key being
            // present.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return mExternalPinPad.calcByMasterKey(keyAddr,new byte[16],16, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT) != null;
            }else {
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyAddr);
                // A database hit answers true at once; the device is only asked when the database
                // has no record.
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        dbUtils.close();
                        return false;
                    }
                    // 通过扩展接口来检查主密钥是否存在
                    Ddi.ddi_innerkey_open();
                    // Type 0 is marked in the code as the main key check. A zero return means the
                    // store holds the key, and a KeyBean built from the address is then added so
                    // the database has a record of it.
                    ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyAddr);//main key check
                    Ddi.ddi_innerkey_close();
                    if (ret == 0) {
                        dbUtils.addKey(new KeyBean(keyAddr, keyAddr, 0));
                        dbUtils.close();
                        return true;
                    }
                    dbUtils.close();
                    return false;
                }
                dbUtils.close();
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isKeyExist(int keyAddr, WorkKeyTypeEnum workKeyType) {
        // Uses the non-short-circuit |, so both tests always run. Either one alone is enough to
        // return false, which also keeps a null type out of the switch below.
        if (keyAddr < 0 | workKeyType == null) {
            return false;
        }
        try {
            // Starts at -1 so that a work key type with no case below leaves the result false.
            int ret = -1;
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return mExternalPinPad.desByWorkKey(keyAddr,workKeyType,new byte[16],16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT) != null;
            } else {
                // keyAddr -> 内部索引 -> ddi索引
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyAddr);
                dbUtils.close();
                if (keyBean == null) {
                    return false;
                }
                Ddi.ddi_innerkey_open();
                switch (workKeyType) {
                    case PINKEY:
                        // Type 1 checks a work key slot, where the master key check above uses
                        // type 0. Each enum case reads its own real-index getter from the bean.
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTpkRealIndex());
                        break;
                    case MACKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTakRealIndex());
                        break;
                    case ENCRYPTIONKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTekRealIndex());
                        break;
                    case TDKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTdkRealIndex());
                        break;
                }
                Ddi.ddi_innerkey_close();
                return ret == 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int loadKeyByCom(int mKeyAddr, int comPort) {
        // Returns -2 for a negative address or port.
        if (mKeyAddr < 0 || comPort < 0) {
            return -2;
        }
        try {
            // The SM4 flag comes from mAlgMode at this moment, so setAlgorithmMode has to be
            // called first for an SM4 load.
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4);
            int ret = mImportMkey.byCom(0, comPort);
            // Maps ImportMkey.byCom results as 0 to 0, -2 to -3 and -3 to -7004. Any other code,
            // or a thrown exception or link error, gives -1.
            if (ret == 0) {
                return 0;
            } else if (ret == -2) {
                return -3;
            } else if (ret == -3) {
                return -7004;
            }
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmMode) {
        // A null is ignored, so the previous mode (DES by default) stays in effect.
        if (algorithmMode == null) {
            return;
        }
        mAlgMode = algorithmMode;
    }

    @Override
    public boolean isExistExtPinPad() {
        if(mExternalPinPad == null){
            return false;
        }
        // Presence is inferred from the device-info query succeeding; any nonzero return reports
        // no external pad.
        int ret = mExternalPinPad.extPinPadGetDeviceInfo();
        return ret == 0;
    }

    @Override
    public boolean isP2PEAppInWhitelist() {
        int isWhitelist;
        try {
            isWhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
            isWhitelist = -1;
        }
        LogUtils.debug("isP2PEAppInWhitelist iswhitelist :{}", isWhitelist);
        return isWhitelist == 0;
    }

    @Override
    public boolean isP2PEMode() {
        int sredState;
        try {
            sredState = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
            sredState = -1;
        }
        LogUtils.debug("isP2PEMode isP2PE :{}", sredState);
        return sredState == 0;
    }

    @Override
    public int inputText(final int countLimit, final OnPinPadInputListener inputListener, InputModeEnum inputMode) {
        // Returns -2 for bad arguments; -1 if entry is already running, the model has a virtual
        // pinpad, or setup throws; -5 for an external pad; and 0 once polling has started. Results
        // arrive later on the Timer thread.
        if (inputListener == null || countLimit < 0 || inputMode == null) {
            return -2;
        }
        try {
            if (isInputting()){
                return -1;
            }
            if (Model.isVirtualPinPad()){
                return -1;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return -5;
            }
            // Called before the timer is created and before the first poll, so any start-of-entry
            // setup is in place when keys begin to arrive.
            doOnStartGetKey();
            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                int[] key = new int[2];
                int ret;
                byte keyCode = 0;

                @Override
                public void run() {
                    // Reads at most one key per poll into key; only key[0] is used, after
                    // conversion to a pinpad key code.
                    ret = Ddi.ddi_key_read(key);
                    switch (ret) {
                        case 1:
                            //检测到按键
                            keyCode = PinPadUtils.keyCodeConvert(key[0]);
                            // Cancel and enter end the entry before anything is written to
                            // mBuffer, so neither key appears in the returned bytes.
                            if (keyCode == (byte) 0X18) {//cancel key
                                inputListener.onInputResult(-7004, null);
                                doOnFinishGetKey();
                                return;
                            } else if (keyCode == (byte) 0x0D) {//enter key
                                inputListener.onInputResult(0, mBuffer.toByteArray());
                                doOnFinishGetKey();
                                return;
                            }
                            // Key code -2 clears everything typed so far rather than deleting one
                            // character; it is still echoed to onSendKey below.
                            if (keyCode == -2) {
                                mBuffer.reset();
                            } else {
                                mBuffer.write(keyCode);
                            }

                            // Only the echo is masked. mBuffer keeps the real digits, so
                            // onInputResult returns the clear text even in PASSWORD mode.
                            if (inputMode == InputModeEnum.PASSWORD) {
                                if (keyCode >= '0' && keyCode <= '9') {
                                    keyCode = '*';
                                }
                            }
                            inputListener.onSendKey(keyCode);
                            break;
                        case 0:
                            // 无按键，继续
                            break;
                        // A read result of -5 is reported with the same -7004 code as the cancel
                        // key, and -2 maps to -7009. Any other negative code maps to -7999 and
                        // also finishes the entry.
                        case -5:
                            inputListener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                            break;
                        case -2:
                            inputListener.onInputResult(-7009, null);
                            doOnFinishGetKey();
                            break;
                        default:
                            inputListener.onInputResult(-7999, null);
                            doOnFinishGetKey();
                    }
                }
            };
            // The first poll runs at once, then one runs every 200 ms until a finishing case calls
            // doOnFinishGetKey.
            mTimer.schedule(task, 0, 200);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public int inputSecureManagerPwd(int timeoutMs, ManagerPwdInputMode managerPwdInputMode, final OnPinpadSecureManagerPwdListener onPinpadSecureManagerPwdListener) {
        try {
            // An external pad is refused before the argument check, so this path skips
            // doOnFinishGetPinPress, while the invalid-argument path below calls it.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return -2;
            }
            if (managerPwdInputMode == null || onPinpadSecureManagerPwdListener == null || timeoutMs < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            final OnPinpadSecureManagerPwdListener listener = onPinpadSecureManagerPwdListener;
            // Runs secure entry with the single value 8 and wraps the caller's listener. Key
            // echoes pass straight through, and the final code is rewritten in onInputResult.
            int ret = inputKeyComponentSecure(new int[]{8}, timeoutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}",retCode);
                    // On success the result the caller sees is the code from
                    // processManagerPassword, not the raw entry code. On failure the raw code is
                    // passed on after secure entry is exited. PIN input is cancelled in both cases
                    // before the caller is notified.
                    if (retCode == 0) {
                        retCode = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        Ddi.ddi_pin_input_cancel();
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                    }
                    listener.onInputPasswordResult(retCode);
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int manualInput(int timeoutMs, final OnPinPadManualInputListener onManualInputListener) {
        try {
            // All six conditions must hold. The layout flag and a non-null P2PE configuration are
            // required even though the caller supplies only a timeout and a listener.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL
                    || !P2PEUtils.isP2PEMode()
                    || P2PEUtils.getP2peConfiguration() == null
                    || onManualInputListener == null
                    || timeoutMs < 0
                    || !mIsHaveSetPinpadLayout){
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                return -2;
            }
            final OnPinPadManualInputListener listener = onManualInputListener;
            int ret = inputCardNumber(timeoutMs, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("manualInput onInputResult retCode:{}",retCode);
                    if (retCode == 0) {
                        ManualInputInfoEntity manualInputInfo = new ManualInputInfoEntity();
                        byte[] cardNo = new byte[128];
                        byte[] dataOut = new byte[256];
                        // Card data is read only after entry reports success. The read fills a
                        // 128-byte cardNo and a 256-byte dataOut, and PIN input is cancelled
                        // straight after it, whatever the read returned.
                        int ret_num = Ddi.ddi_sys_input_card_read(cardNo, dataOut);
                        LogUtils.debug("manualInput ddi_sys_input_card_read retCode:{}",ret_num);
                        Ddi.ddi_pin_input_cancel();
                        doOnFinishGetPinPress();
                        // A read result of -40 sends the card data through the P2PE step, which
                        // uses manualEntryTypeEnum. P2PE mode is checked again here, and a null
                        // result from the step is reported as -1.
                        if (ret_num == -40) {
                            LogUtils.debug("manualInput return P2PE");
                            if (P2PEUtils.isP2PEMode()) {
                                LogUtils.debug("manualInput P2PE Process");
                                manualInputInfo = P2PEUtils.processP2PEGetCardData(manualEntryTypeEnum);
                                if (manualInputInfo != null) {
                                    listener.onInputResult(0, manualInputInfo);
                                } else {
                                    LogUtils.debug("================P2PE process failed=================");
                                    listener.onInputResult(-1, null);
                                }
                            } else {
                                LogUtils.debug("================Do not support P2PE=================");
                                listener.onInputResult(-1, null);
                            }
                        } else if (ret_num == -41 || ret_num == -16) {
                            LogUtils.debug("inputCardNumber in CARDBIN or APP_WHITELIST");
                            // For these two codes the first byte of cardNo is the length of the
                            // card number held as ASCII at the start of dataOut. For example,
                            // cardNo[0] = 16 takes dataOut[0..15] as a 16-character card number.
                            byte[] outData = new byte[cardNo[0]];
                            System.arraycopy(dataOut, 0, outData, 0, cardNo[0]);
                            LogUtils.debug("inputCardNumber cardno len:{}",outData.length);
                            manualInputInfo.setCardNo(ByteUtils.asciiByteArray2String(outData));
                            // The two codes give the same card number but set different flags: -41
                            // marks the number as in the card BIN, and -16 marks the app as on the
                            // SRED whitelist.
                            if (ret_num == -41) {
                                manualInputInfo.setInCardBin(true);
                            } else if (ret_num == -16) {
                                manualInputInfo.setAppInSredWhiteList(true);
                            }
                            listener.onInputResult(0, manualInputInfo);
                        } else {
                            listener.onInputResult(-1, null);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /*
     * Drives the built-in keypad by turning on-screen key rectangles into flat integer arrays for the
     * Ddi native layer, and passes TR34 bind, unbind and remote key-load calls through to Tr34Process.
     * The setter methods only record modes in fields. The layout methods read mKeyboardMode and
     * manualEntryTypeEnum later, so those setters must run before the layout call they are meant to
     * affect. Every layout method follows the same order: enter a pin mode with the coordinate array,
     * apply the random mode, then fetch a 10-byte buffer from the native layer, which is returned and
     * marks the layout as set. When mPinPadTypeEnum is EXTERNAL, every layout method returns null
     * without any native call.
     *
     * All configuration lives in mutable instance fields with no locking, so modes set by earlier
     * calls carry into every later layout or entry call on the same instance.
     */

    /**
     * Builds the 60-int key map, enters native pin mode 2 with it, applies the random mode, and
     * returns the buffer filled by ddi_pin_getPinRandom. Returns null for an external pad, for a
     * null layout, or for any nonzero native result. Every key getter must return a non-null
     * rectangle: a null one throws NullPointerException, and the outer catch only handles
     * UnsatisfiedLinkError.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity layout) {
        try {
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null; //外置pin
            }

            if (null == layout) {
                return null;
            }
            // Four coordinates (left, top, right, bottom) per key; -1 marks an unused slot
            int[] data = new int[60];
            LogUtils.debug("setPinpadLayout===A");
            // Slots run in the order 1, 2, 3, Cancel, 4, 5, 6, Clear, 7, 8, 9, empty, 10, empty,
            // Confirm. Slot n fills data[4n..4n+3]; for example, Key10 is slot 12, so it takes
            // data[48..51].
            data[0] = layout.getKey1().left;
            data[1] = layout.getKey1().top;
            data[2] = layout.getKey1().right;
            data[3] = layout.getKey1().bottom;

            data[4] = layout.getKey2().left;
            data[5] = layout.getKey2().top;
            data[6] = layout.getKey2().right;
            data[7] = layout.getKey2().bottom;

            data[8] = layout.getKey3().left;
            data[9] = layout.getKey3().top;
            data[10] = layout.getKey3().right;
            data[11] = layout.getKey3().bottom;

            data[12] = layout.getKeyCancel().left;
            data[13] = layout.getKeyCancel().top;
            data[14] = layout.getKeyCancel().right;
            data[15] = layout.getKeyCancel().bottom;

            data[16] = layout.getKey4().left;
            data[17] = layout.getKey4().top;
            data[18] = layout.getKey4().right;
            data[19] = layout.getKey4().bottom;

            data[20] = layout.getKey5().left;
            data[21] = layout.getKey5().top;
            data[22] = layout.getKey5().right;
            data[23] = layout.getKey5().bottom;

            data[24] = layout.getKey6().left;
            data[25] = layout.getKey6().top;
            data[26] = layout.getKey6().right;
            data[27] = layout.getKey6().bottom;

            data[28] = layout.getKeyClear().left;
            data[29] = layout.getKeyClear().top;
            data[30] = layout.getKeyClear().right;
            data[31] = layout.getKeyClear().bottom;

            data[32] = layout.getKey7().left;
            data[33] = layout.getKey7().top;
            data[34] = layout.getKey7().right;
            data[35] = layout.getKey7().bottom;

            data[36] = layout.getKey8().left;
            data[37] = layout.getKey8().top;
            data[38] = layout.getKey8().right;
            data[39] = layout.getKey8().bottom;

            data[40] = layout.getKey9().left;
            data[41] = layout.getKey9().top;
            data[42] = layout.getKey9().right;
            data[43] = layout.getKey9().bottom;

            // Filling the two empty slots with -1 keeps Key10 at offset 48 and Confirm at offset
            // 56 within the fixed 60-element array.
            data[44] = -1;
            data[45] = -1;
            data[46] = -1;
            data[47] = -1;

            data[48] = layout.getKey10().left;
            data[49] = layout.getKey10().top;
            data[50] = layout.getKey10().right;
            data[51] = layout.getKey10().bottom;

            data[52] = -1;
            data[53] = -1;
            data[54] = -1;
            data[55] = -1;

            data[56] = layout.getKeyConfirm().left;
            data[57] = layout.getKeyConfirm().top;
            data[58] = layout.getKeyConfirm().right;
            data[59] = layout.getKeyConfirm().bottom;

            LogUtils.debug("setPinpadLayout===B");
            // Any nonzero result returns before the random mode is touched, so a rejected layout
            // leaves mIsHaveSetPinpadLayout unchanged.
            int rlt = Ddi.ddi_enter_pinMode(2, data);
            if (rlt != 0) {
                return null;
            } else {
                LogUtils.debug("setPinpadLayout===C");
            }
            // The random mode is applied only after pin mode is entered: FIXED sends 1,
            // ACCESSIBILITY sends 2, and any other value sends 0. If the native library lacks this
            // function, the error is only logged and the layout still counts as successful.
            try {
                if (null != mKeyboardMode) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setPinpadLayout===D");
            // The 10-byte buffer is filled by the native call and returned only when that call
            // returns 0; that success is also the only path that sets the layout flag.
            byte[] rbuf = new byte[10];
            rlt = Ddi.ddi_pin_getPinRandom(rbuf);
            if (rlt != 0) {
                return null;
            } else {
                LogUtils.debug("setPinpadLayout===E");
            }
            mIsHaveSetPinpadLayout = true;
            return rbuf;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -2 without any native call for an external pad or a null mode. Otherwise it passes
     * on whatever SecureKeyEntryUtil.setPinpadSecureKeyEntryMode returns.
     */
    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum mode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (null == mode) {
            return -2;
        }
        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(mode);
    }

    /**
     * Same steps and the same 60-int key order as setPinpadLayout, but the layout is set and the
     * buffer is fetched through SecureKeyEntryUtil instead of direct Ddi calls. It fails with null
     * under the same conditions, and it shares mIsHaveSetPinpadLayout with the other layout
     * methods.
     */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity layout) {
        try {
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null; //外置pin
            }

            if (null == layout) {
                return null;
            }
            // The literal lists the same fifteen slots as setPinpadLayout, with its -1 groups at
            // offsets 44 and 52, so any reordering must match that method.
            int[] data = new int[]{
                    layout.getKey1().left, layout.getKey1().top, layout.getKey1().right, layout.getKey1().bottom,
                    layout.getKey2().left, layout.getKey2().top, layout.getKey2().right, layout.getKey2().bottom,
                    layout.getKey3().left, layout.getKey3().top, layout.getKey3().right, layout.getKey3().bottom,
                    layout.getKeyCancel().left, layout.getKeyCancel().top, layout.getKeyCancel().right, layout.getKeyCancel().bottom,
                    layout.getKey4().left, layout.getKey4().top, layout.getKey4().right, layout.getKey4().bottom,
                    layout.getKey5().left, layout.getKey5().top, layout.getKey5().right, layout.getKey5().bottom,
                    layout.getKey6().left, layout.getKey6().top, layout.getKey6().right, layout.getKey6().bottom,
                    layout.getKeyClear().left, layout.getKeyClear().top, layout.getKeyClear().right, layout.getKeyClear().bottom,
                    layout.getKey7().left, layout.getKey7().top, layout.getKey7().right, layout.getKey7().bottom,
                    layout.getKey8().left, layout.getKey8().top, layout.getKey8().right, layout.getKey8().bottom,
                    layout.getKey9().left, layout.getKey9().top, layout.getKey9().right, layout.getKey9().bottom,
                    -1, -1, -1, -1,
                    layout.getKey10().left, layout.getKey10().top, layout.getKey10().right, layout.getKey10().bottom,
                    -1, -1, -1, -1,
                    layout.getKeyConfirm().left, layout.getKeyConfirm().top, layout.getKeyConfirm().right, layout.getKeyConfirm().bottom};
            // Uses the same first argument, 2, as setPinpadLayout. A nonzero result stops before
            // the random mode or the buffer is touched.
            if (SecureKeyEntryUtil.setPinpadLayout(2, data) != 0) {
                return null;
            }
            // FIXED sends 1 and any value other than ACCESSIBILITY sends 0 through
            // SecureKeyEntryUtil. A missing native function is only logged, so the method
            // continues.
            try {
                if (null != mKeyboardMode) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            SecureKeyEntryUtil.setRandomMode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            SecureKeyEntryUtil.setRandomMode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            byte[] rbuf = new byte[10];
            if (SecureKeyEntryUtil.getPinpadLayoutRandom(rbuf) != 0) {
                return null;
            }
            mIsHaveSetPinpadLayout = true;
            return rbuf;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses a shorter key order with no -1 padding: keys 1 to 9, then Clear, 10 and Confirm,
     * followed by Cancel only if it exists. Cancel is the only key that may be null; any other
     * null key throws NullPointerException. The native mode is 6 with a Cancel key and 5 without
     * one.
     */
    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity layout) {
        try {
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                //外置pin
                return null;
            }

            if (null == layout) {
                return null;
            }

            // The cancel key, if present, takes four more slots at the end
            int[] data;
            // Each key takes four ints: with Cancel, 13 keys give 52; without it, 12 keys give 48.
            // getKeyCancel is checked again before mode selection, so it must give the same answer
            // both times to match the array length.
            if (layout.getKeyCancel() != null){
                data = new int[52];
            } else {
                data = new int[48];
            }
            LogUtils.debug("setBlindPinPadLayout===A");
            // Keys 1 to 9 start at (n-1)*4; for example, Key5 starts at 16. After Key9, Clear
            // starts at 36, Key10 at 40 and Confirm at 44.
            data[0] = layout.getKey1().left;
            data[1] = layout.getKey1().top;
            data[2] = layout.getKey1().right;
            data[3] = layout.getKey1().bottom;

            data[4] = layout.getKey2().left;
            data[5] = layout.getKey2().top;
            data[6] = layout.getKey2().right;
            data[7] = layout.getKey2().bottom;

            data[8] = layout.getKey3().left;
            data[9] = layout.getKey3().top;
            data[10] = layout.getKey3().right;
            data[11] = layout.getKey3().bottom;

            data[12] = layout.getKey4().left;
            data[13] = layout.getKey4().top;
            data[14] = layout.getKey4().right;
            data[15] = layout.getKey4().bottom;

            data[16] = layout.getKey5().left;
            data[17] = layout.getKey5().top;
            data[18] = layout.getKey5().right;
            data[19] = layout.getKey5().bottom;

            data[20] = layout.getKey6().left;
            data[21] = layout.getKey6().top;
            data[22] = layout.getKey6().right;
            data[23] = layout.getKey6().bottom;

            data[24] = layout.getKey7().left;
            data[25] = layout.getKey7().top;
            data[26] = layout.getKey7().right;
            data[27] = layout.getKey7().bottom;

            data[28] = layout.getKey8().left;
            data[29] = layout.getKey8().top;
            data[30] = layout.getKey8().right;
            data[31] = layout.getKey8().bottom;

            data[32] = layout.getKey9().left;
            data[33] = layout.getKey9().top;
            data[34] = layout.getKey9().right;
            data[35] = layout.getKey9().bottom;

            data[36] = layout.getKeyClear().left;
            data[37] = layout.getKeyClear().top;
            data[38] = layout.getKeyClear().right;
            data[39] = layout.getKeyClear().bottom;

            data[40] = layout.getKey10().left;
            data[41] = layout.getKey10().top;
            data[42] = layout.getKey10().right;
            data[43] = layout.getKey10().bottom;

            data[44] = layout.getKeyConfirm().left;
            data[45] = layout.getKeyConfirm().top;
            data[46] = layout.getKeyConfirm().right;
            data[47] = layout.getKeyConfirm().bottom;

            int rlt;
            if (layout.getKeyCancel() != null) {
                data[48] = layout.getKeyCancel().left;
                data[49] = layout.getKeyCancel().top;
                data[50] = layout.getKeyCancel().right;
                data[51] = layout.getKeyCancel().bottom;

                // The mode number depends only on whether Cancel was supplied, and the array
                // length passed always matches that choice.
                rlt = Ddi.ddi_enter_pinMode(6, data);
                LogUtils.debug("setBlindPinPadLayout--mode6 result:{}", rlt);
            } else {
                rlt = Ddi.ddi_enter_pinMode(5, data);
                LogUtils.debug("setBlindPinPadLayout--mode5 result:{}", rlt);
            }
            if (rlt != 0) {
                return null;
            } else {
                LogUtils.debug("setBlindPinPadLayout===C");
            }
            // Uses the same random-mode mapping and failure handling as setPinpadLayout.
            try {
                if (null != mKeyboardMode) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setBlindPinPadLayout===D");
            byte[] rbuf = new byte[10];
            rlt = Ddi.ddi_pin_getPinRandom(rbuf);
            if (rlt != 0) {
                return null;
            } else {
                LogUtils.debug("setBlindPinPadLayout===E");
            }
            mIsHaveSetPinpadLayout = true;
            return rbuf;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only stores the listener, and null clears it.
     */
    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener listener) {
        onHoverListener = listener;
    }

    /**
     * Takes effect at the next layout call, not the current one. Null is ignored, so once set, the
     * mode cannot go back to the state where the random-mode call is skipped.
     */
    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum mode) {
        if (null == mode) {
            return;
        }
        mKeyboardMode = mode;
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode) {
        if (null == mode) {
            return;
        }
        mMaskMode = mode;
    }

    /**
     * Unlike the other keyboard setters, this one also pushes the mode at once: CLEAR sends 0 and
     * any other value sends 1. The field is updated before the native call, so it keeps the new
     * value even if that call throws and the error is only printed.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum mode) {
        if (null == mode) {
            return;
        }
        mClearMode = mode;
        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(mClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode) {
        if (null == mode) {
            return;
        }
        mViewMode = mode;
    }

    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }
        mCipherMode = cipherMode;
    }

    /**
     * A null vector is ignored, leaving the previous one in place.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }
        mIv = iv;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmModeEnum) {
        if (dukptAlgorithmModeEnum != null) {
            this.dukptAlgorithmModeEnum = dukptAlgorithmModeEnum;
        }
    }

    /**
     * Stores the argument as given, including null.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyType) {
        this.dukptAESGenerateKeyTypeEnum = dukptAESGenerateKeyType;
    }

    /**
     * Delegates with no checks and returns whatever Tr34Process builds.
     */
    @Override
    public byte[] tr34BindCertRequest() {
        LogUtils.debug("tr34BindCertRequest----");
        return Tr34Process.buildBindRequest();
    }

    /**
     * A null or empty response returns -2 without calling Tr34Process; otherwise its result is
     * passed through unchanged.
     */
    @Override
    public int tr34BindCertResponse(byte[] bindRspData) {
        LogUtils.debug("tr34BindCertResponse----");
        if (bindRspData == null || bindRspData.length <= 0) {
            return -2;
        }
        return Tr34Process.processBindResponse(bindRspData);
    }

    @Override
    public String tr34GetVersion() {
        LogUtils.debug("tr34GetVersion----");
        return Tr34Process.getVersion();
    }

    /**
     * Accepts keyNums from 0 to 127 inclusive; for example, -1 or 128 returns null without calling
     * Tr34Process. The log labels the value randomLen.
     */
    @Override
    public byte[] tr34RemoteKeyLoadRequest(int keyNums) {
        LogUtils.debug("tr34RemoteKeyLoadRequest----randomLen:{}", keyNums);
        if (keyNums < 0 || keyNums > 127 ) {
            return null;
        }
        return Tr34Process.buildKeyTokenRequest(keyNums);
    }

    /**
     * The index array and the response must both be non-null and non-empty, or the method returns
     * null. The log line runs before the checks and prints "null" for a null index array.
     */
    @Override
    public byte[] tr34RemoteKeyLoadResponse(int[] destKeyIdxs, byte[] keyRsp) {
        LogUtils.debug("tr34RemoteKeyLoadResponse----keyIdxArray:{}", Arrays.toString(destKeyIdxs));
        if (destKeyIdxs == null || destKeyIdxs.length <= 0) {
            return null;
        }

        if (keyRsp == null || keyRsp.length <= 0) {
            return null;
        }

        return Tr34Process.processKeyTokenResponse(destKeyIdxs, keyRsp);
    }

    /**
     * Uses the same 0 to 127 bound as tr34RemoteKeyLoadRequest, returning null outside it.
     */
    @Override
    public byte[] tr34UnbindCertRequest(int keyNums) {
        LogUtils.debug("tr34UnbindCertRequest----randomLen:{}", keyNums);
        if (keyNums < 0 || keyNums > 127 ) {
            return null;
        }
        return Tr34Process.buildUnbindRequest(keyNums);
    }

    /**
     * A null or empty response returns -2 before Tr34Process is reached.
     */
    @Override
    public int tr34UnbindCertResponse(byte[] unbindRspData) {
        LogUtils.debug("tr34UnbindCertResponse----");
        if (unbindRspData == null || unbindRspData.length <= 0) {
            return -2;
        }

        return Tr34Process.processUnbindResponse(unbindRspData);
    }

    /**
     * Null returns -1 and keeps the previous type; otherwise the type is stored and 0 is returned.
     * The stored type only matters for the next setManualInputCardNoLayout call.
     */
    @Override
    public int setManualEntryTypeMode(P2PEManualEntryTypeEnum type) {
        if (type == null) {
            return -1;
        }
        manualEntryTypeEnum = type;

        return 0;
    }

    /**
     * Builds the same 60-int key map as setPinpadLayout but picks the native mode from
     * manualEntryTypeEnum. The random mode, buffer fetch, null returns and layout flag then behave
     * exactly as in setPinpadLayout.
     */
    @Override
    public byte[] setManualInputCardNoLayout(PinpadLayoutEntity layout) {
        try {
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                //外置pin
                return null;
            }

            if (null == layout) {
                return null;
            }
            int[] data = new int[60];
            LogUtils.debug("setManualInputCardNoLayout===A");
            data[0] = layout.getKey1().left;
            data[1] = layout.getKey1().top;
            data[2] = layout.getKey1().right;
            data[3] = layout.getKey1().bottom;

            data[4] = layout.getKey2().left;
            data[5] = layout.getKey2().top;
            data[6] = layout.getKey2().right;
            data[7] = layout.getKey2().bottom;

            data[8] = layout.getKey3().left;
            data[9] = layout.getKey3().top;
            data[10] = layout.getKey3().right;
            data[11] = layout.getKey3().bottom;

            data[12] = layout.getKeyCancel().left;
            data[13] = layout.getKeyCancel().top;
            data[14] = layout.getKeyCancel().right;
            data[15] = layout.getKeyCancel().bottom;

            data[16] = layout.getKey4().left;
            data[17] = layout.getKey4().top;
            data[18] = layout.getKey4().right;
            data[19] = layout.getKey4().bottom;

            data[20] = layout.getKey5().left;
            data[21] = layout.getKey5().top;
            data[22] = layout.getKey5().right;
            data[23] = layout.getKey5().bottom;

            data[24] = layout.getKey6().left;
            data[25] = layout.getKey6().top;
            data[26] = layout.getKey6().right;
            data[27] = layout.getKey6().bottom;

            data[28] = layout.getKeyClear().left;
            data[29] = layout.getKeyClear().top;
            data[30] = layout.getKeyClear().right;
            data[31] = layout.getKeyClear().bottom;

            data[32] = layout.getKey7().left;
            data[33] = layout.getKey7().top;
            data[34] = layout.getKey7().right;
            data[35] = layout.getKey7().bottom;

            data[36] = layout.getKey8().left;
            data[37] = layout.getKey8().top;
            data[38] = layout.getKey8().right;
            data[39] = layout.getKey8().bottom;

            data[40] = layout.getKey9().left;
            data[41] = layout.getKey9().top;
            data[42] = layout.getKey9().right;
            data[43] = layout.getKey9().bottom;

            data[44] = -1;
            data[45] = -1;
            data[46] = -1;
            data[47] = -1;

            data[48] = layout.getKey10().left;
            data[49] = layout.getKey10().top;
            data[50] = layout.getKey10().right;
            data[51] = layout.getKey10().bottom;

            data[52] = -1;
            data[53] = -1;
            data[54] = -1;
            data[55] = -1;

            data[56] = layout.getKeyConfirm().left;
            data[57] = layout.getKeyConfirm().top;
            data[58] = layout.getKeyConfirm().right;
            data[59] = layout.getKeyConfirm().bottom;

            LogUtils.debug("setManualInputCardNoLayout===B");
            // Entry mode: 8 card number, 9 CVV, 10 expiry date
            int ddiFlag = Manual_Type_CardNumber;
            // Example: after setManualEntryTypeMode(CVV) the flag becomes 9, and after EXPIRE_DATE
            // it becomes 10. Any other type keeps the default of 8.
            if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE){
                ddiFlag = Manual_Type_Expiredate;
            } else if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV){
                ddiFlag = Manual_Type_Cvv;
            }
            LogUtils.debug("setManualInputCardNoLayout===B type:{}", ddiFlag);
            int rlt = Ddi.ddi_enter_pinMode(ddiFlag, data);
            if (rlt != 0) {
                return null;
            } else {
                LogUtils.debug("setManualInputCardNoLayout===C");
            }
            try {
                if (null != mKeyboardMode) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setManualInputCardNoLayout===D");
            byte[] rbuf = new byte[10];
            rlt = Ddi.ddi_pin_getPinRandom(rbuf);
            if (rlt != 0) {
                return null;
            } else {
                LogUtils.debug("setManualInputCardNoLayout===E");
            }
            // The same flag is set by every layout method, so it cannot show which kind of layout
            // succeeded last.
            mIsHaveSetPinpadLayout = true;
            return rbuf;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Loads keys into the pin pad by packing arguments into byte buffers of tag-length-value fields,
     * or by calling the key store directly, and handing them to the Ddi layer. A KeyBean table kept
     * through DBUtils records which master keys and work keys exist. Each operation checks its inputs
     * first and returns a negative code for bad arguments. It then opens a device or the inner key
     * store, issues one command, closes it and maps the result to 0 or a negative code. The instance
     * fields hold settings shared across calls: the algorithm and cipher mode, the CBC vector mIv, the
     * pin pad type that sends some writes to mExternalPinPad, and the flag that picks between the two
     * master key paths.
     *
     * Settings default to DES, ECB, no IV and a null pin pad type, which every check treats as not
     * EXTERNAL. The methods shown only read these fields, except mIv, which writeAesWkey may replace.
     */

    /**
     * Loads an initial key and its KSN through command 30, sub-code 2. Returns -2 for null
     * arguments or a keyType above 19, -7999 when the device cannot be opened, and otherwise 0 or
     * -1 from the command result.
     */
    @Override
    public int usInjectCipherKey(int keyType, DukptKeyTypeEnum ipekFlag, DukptAESGenerateKeyTypeEnum aesGkFlag, byte[] ipekKey, byte[] ksnKey) {
        if (keyType > 19 || ipekFlag == null || aesGkFlag == null || ipekKey == null || ksnKey == null) {
            LogUtils.error("Parameters error");
            return -2;
        } else {
            // indexes 0..9 belong to group 0, indexes 10..19 to group 1
            int tawKeyIdx;
            // Example: keyType 13 becomes group 1 with index 3, while keyType 4 stays index 4 in
            // group 0.
            if (keyType < 10) {
                tawKeyIdx = keyType;
                keyType = 0;
            } else {
                tawKeyIdx = keyType - 10;
                keyType = 1;
            }
            int[] ddiPinPadHandle = new int[10];
            int ret = 0;
            ret = Ddi.ddi_pinpad_opendevice(0, ddiPinPadHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, ddiPinPadHandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
            } else {
                // The fixed fields take 19 bytes before the IPEK and 3 bytes before the KSN, so
                // the 64 extra bytes leave room for an IPEK of up to 42 bytes.
                byte[] ddiBuffer = new byte[ksnKey.length + 64];
                // Each field is a one-byte tag, a two-byte length (0, 1 for single-byte values)
                // and the value. Tags 16 to 19 carry the group, the index, the AES generation flag
                // and the key kind.
                ddiBuffer[0] = (byte) 16;
                ddiBuffer[1] = (byte) 0;
                ddiBuffer[2] = (byte) 1;
                ddiBuffer[3] = (byte) keyType;
                ddiBuffer[4] = (byte) 17;
                ddiBuffer[5] = (byte) 0;
                ddiBuffer[6] = (byte) 1;
                ddiBuffer[7] = (byte) tawKeyIdx;
                ddiBuffer[8] = (byte) 18;
                ddiBuffer[9] = (byte) 0;
                ddiBuffer[10] = (byte) 1;
                ddiBuffer[11] = (byte) aesGkFlag.getValue();
                ddiBuffer[12] = (byte) 19;
                ddiBuffer[13] = (byte) 0;
                ddiBuffer[14] = (byte) 1;
                // IPEK is sent as 1; every other DukptKeyTypeEnum value is sent as 2.
                ddiBuffer[15] = (byte) (ipekFlag == DukptKeyTypeEnum.IPEK ? 1 : 2);
                ddiBuffer[16] = (byte) 20;
                ddiBuffer[17] = (byte) 0;
                ddiBuffer[18] = (byte) ipekKey.length;
                System.arraycopy(ipekKey, 0, ddiBuffer, 19, ipekKey.length);
                // ddiBufferLen now points just past the IPEK; for example, a 16-byte IPEK puts tag
                // 21 at offset 35.
                int ddiBufferLen = 19 + ipekKey.length;
                ddiBuffer[ddiBufferLen++] = (byte) 21;
                // Unlike the IPEK, the KSN length fills both length bytes from
                // short2ByteArrayHigh. With a 16-byte IPEK and a 10-byte KSN the total sent is 35
                // + 3 + 10 = 48.
                byte[] ksnlen = ByteUtils.short2ByteArrayHigh((short) ksnKey.length);
                ddiBuffer[ddiBufferLen++] = ksnlen[0];
                ddiBuffer[ddiBufferLen++] = ksnlen[1];
                System.arraycopy(ksnKey, 0, ddiBuffer, ddiBufferLen, ksnKey.length);
                ddiBufferLen += ksnKey.length;
                LogUtils.debug("DataLen:{}", ddiBufferLen);
                byte[] getReturn = new byte[128];
                int[] actRcvBufLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(ddiPinPadHandle[0], 30, 2, ddiBufferLen, ddiBuffer, actRcvBufLen, getReturn);
                LogUtils.debug("deal cmd ret:{} outLen:{}", ret, actRcvBufLen[0]);
                // The device is closed whether or not the command succeeded, and the reply in
                // getReturn is never examined.
                Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                return ret == 0 ? 0 : -1;
            }
            // Reached only when opening the device failed.
            return -7999;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String usInjectRsaPK(byte[] rsaPk) {
        // Sends the public key under tag 1 with command 30, sub-code 1, then parses the TLV reply.
        // It returns the values of tags 2 and 3 joined by the 0x1C file-separator character. It
        // returns null for empty input, a failed open or a nonzero command result.
        if (rsaPk == null || rsaPk.length == 0) {
            LogUtils.error("pk data is null");
            return null;
        } else {
            LogUtils.debug("usInjectRsaPK pk.length:{}", rsaPk.length);
            int[] ddiPinPadHandle = new int[10];
            int ret = 0;
            ret = Ddi.ddi_pinpad_opendevice(0, ddiPinPadHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, ddiPinPadHandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return null;
            } else {
                // Three header bytes come before the key: tag 1 and a two-byte length. A 270-byte
                // key therefore gives a 273-byte buffer, and all of it is sent.
                byte[] ddiBuffer = new byte[rsaPk.length + 3];
                byte[] rsaPkLen = ByteUtils.short2ByteArrayHigh((short) rsaPk.length);
                int ddiBufferOffset = 0;
                ddiBuffer[ddiBufferOffset++] = (byte) 1;
                ddiBuffer[ddiBufferOffset++] = rsaPkLen[0];
                ddiBuffer[ddiBufferOffset++] = rsaPkLen[1];
                System.arraycopy(rsaPk, 0, ddiBuffer, ddiBufferOffset, rsaPk.length);
                ddiBufferOffset = ddiBufferOffset + rsaPk.length;
                LogUtils.debug("DataLen:{} data:{}", ddiBufferOffset, ByteUtils.byteArray2HexString(ddiBuffer));
                byte[] getReturn = new byte[512];
                int[] actRcvBufLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(ddiPinPadHandle[0], 30, 1, ddiBufferOffset, ddiBuffer, actRcvBufLen, getReturn);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{} outLen:{}", ret, actRcvBufLen[0]);
                // The device is closed on both outcomes before the reply is parsed from getReturn.
                Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                if (ret == 0) {
                    // Only the actRcvBufLen[0] bytes the command reported are parsed, not the
                    // whole 512-byte buffer.
                    byte[] outData = Arrays.copyOfRange(getReturn, 0, actRcvBufLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> parseData = PinPadUtils.parseDealCmdTlvData(outData);
                    return parseData.get((byte) 2) + "\u001C" + parseData.get((byte) 3);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writeAesWkey(int mKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, byte[] wKey, int wKeyLen) {
        // Writes a work key encrypted under master key mKeyIdx through command 21, sub-code 2. It
        // records the slot in the master's KeyBean only when the command succeeds. Returns -2 for
        // a missing key or negative index, -7008 for a bad length, -7002 for an index at or above
        // MKEY_EXTERNAL_MAX_INDEX, and -7001 for an unknown master. Returns -1 for any other
        // failure, including a thrown Exception, NoSuchMethodError or UnsatisfiedLinkError.
        try {
            if (wKey != null && wKey.length > 0 && mKeyIdx >= 0) {
                // wKeyLen must be a positive multiple of 8 no longer than wKey. For example, 16
                // passes, 12 fails the modulus test, and 24 fails against a 16-byte array.
                if (wKeyLen > 7 && wKeyLen % 8 <= 0 && wKeyLen <= wKey.length) {
                    if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                        return -7002;
                    } else {
                        LogUtils.debug("writeWKey keyLen {},keyType {}", wKeyLen, workKeyTypeEnum);
                        int wKeyIdx;
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        // No database row exists for this master key. With the newer interface the
                        // key store is probed, and if the key is present a row mapping the index
                        // to itself is added so later calls find it.
                        if (keyBean == null) {
                            if (!mIsSupportNewInterface) {
                                dbUtils.close();
                                return -7001;
                            }

                            int chkRet = -1;
                            Ddi.ddi_innerkey_open();
                            chkRet = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                            Ddi.ddi_innerkey_close();
                            if (chkRet == 0) {
                                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                                // Real index equals the logical index here, matching how writeMKey
                                // records keys on its newer path.
                                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                                dbUtils.addKey(keyBean);
                            } else {
                                dbUtils.close();
                                return -7001;
                            }
                        }
                        int ret;
                        Ddi.ddi_innerkey_open();
                        // Four slots per master keep the work keys of different masters apart:
                        // MACKEY +0, PINKEY +1, TDKEY +2, any other type +3. Master 5 uses slots
                        // 20 to 23, so its PINKEY lands at 21.
                        if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                            wKeyIdx = mKeyIdx * 4 + 0;
                            // Setting the real index changes only the in-memory bean; it reaches
                            // the database only through addKey after a successful command.
                            keyBean.setTakRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tak,idx {}", wKeyIdx);
                        } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                            wKeyIdx = mKeyIdx * 4 + 1;
                            keyBean.setTpkRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tpk,idx {}", wKeyIdx);
                        } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                            wKeyIdx = mKeyIdx * 4 + 2;
                            keyBean.setTdkRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tdk,idx {}", wKeyIdx);
                        } else {
                            wKeyIdx = mKeyIdx * 4 + 3;
                            keyBean.setTekRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tek,idx {}", wKeyIdx);
                        }
                        Ddi.ddi_innerkey_close();
                        int[] ddiPinPadHandle = new int[10];
                        ret = Ddi.ddi_pinpad_opendevice(0, ddiPinPadHandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        if (ret != 0) {
                            dbUtils.close();
                            return -1;
                        } else {
                            // The fields around the key take 42 bytes, or 53 with the IV, which
                            // bounds wKeyLen at 459 bytes in CBC mode.
                            byte[] ddiBuffer = new byte[512];
                            int ddiBufferOffset = 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;//0x01
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            // Tag 1 carries the master's real index from its KeyBean rather than
                            // mKeyIdx, since the older writeMKey path stores masters at a remapped
                            // index.
                            ddiBuffer[ddiBufferOffset++] = (byte) keyBean.getmKeyRealIndex();
                            ddiBuffer[ddiBufferOffset++] = (byte) 2;//0x02
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 5;// 0x05
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            // Tag 5 carries the mode: 1 for CBC, 0 for every other mode.
                            if (mCipherMode == CipherModeEnum.CBC) {
                                ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            } else {
                                ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            }
                            ddiBuffer[ddiBufferOffset++] = (byte) 6;//0x06
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            ddiBuffer[ddiBufferOffset++] = (byte) wKeyIdx;
                            ddiBuffer[ddiBufferOffset++] = (byte) 7;//0x07
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            // Tag 8 is the only field here whose length comes from
                            // short2ByteArrayHigh. Only the first wKeyLen bytes of wKey are
                            // copied, so a longer array is accepted.
                            ddiBuffer[ddiBufferOffset++] = (byte) 8;//0x08
                            byte[] wKeyLenBuffer = ByteUtils.short2ByteArrayHigh((short) wKeyLen);
                            ddiBuffer[ddiBufferOffset++] = wKeyLenBuffer[0];
                            ddiBuffer[ddiBufferOffset++] = wKeyLenBuffer[1];
                            System.arraycopy(wKey, 0, ddiBuffer, ddiBufferOffset, wKeyLen);
                            ddiBufferOffset = ddiBufferOffset + wKeyLen;
                            if (mCipherMode == CipherModeEnum.CBC) {
                                // A missing or short IV is replaced by eight zero bytes and kept
                                // in mIv, so later CBC calls and writeBseedKey and writeGkmKey see
                                // it too.
                                if (mIv == null || mIv.length < 8) {
                                    mIv = new byte[8];
                                    Arrays.fill(mIv, (byte) 0);
                                }
                                ddiBuffer[ddiBufferOffset++] = (byte) 9;
                                ddiBuffer[ddiBufferOffset++] = (byte) 0;
                                ddiBuffer[ddiBufferOffset++] = (byte) 8;
                                System.arraycopy(mIv, 0, ddiBuffer, ddiBufferOffset, 8);
                                ddiBufferOffset = ddiBufferOffset + 8;
                            }
                            byte[] keycheckValue = new byte[16];
                            Arrays.fill(keycheckValue, (byte) 0);
                            // Tag 10 always sends 16 zero bytes as the check value field.
                            ddiBuffer[ddiBufferOffset++] = (byte) 10;
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) keycheckValue.length;
                            System.arraycopy(keycheckValue, 0, ddiBuffer, ddiBufferOffset, keycheckValue.length);
                            ddiBufferOffset = ddiBufferOffset + keycheckValue.length;
                            LogUtils.debug("wk Len:{}", ddiBufferOffset);
                            byte[] getReturn = new byte[256];
                            int[] actRcvBufLen = new int[1];
                            // For a 16-byte key without CBC, the length passed here is 42 + 16 =
                            // 58.
                            ret = Ddi.ddi_pinpad_deal_cmd(ddiPinPadHandle[0], 21, 2, ddiBufferOffset, ddiBuffer, actRcvBufLen, getReturn);
                            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(getReturn));
                            if (ret == 0) {
                                // Only after success is the bean, now carrying the new slot index,
                                // saved.
                                dbUtils.addKey(keyBean);
                                dbUtils.close();
                                ret = Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                                return 0;
                            } else {
                                dbUtils.close();
                                Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                                return -1;
                            }
                        }
                    }
                } else {
                    return -7008;
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Checks the seed key and its decrypting master index, then passes the decrypting index,
     * target index, key bytes and the shared mIv to NetsKeyUtil.writeBseedKey and returns its
     * result. keyDataLen is only checked; the whole keyData array is passed on. Other results are
     * -2, -7002, -7008, -5 for an external pin pad, or -1 when an error is thrown.
     */
    @Override
    public int writeBseedKey(int keyIdx, byte[] keyData,  int keyDataLen, int decMKey) {
        try {
            if (keyData != null && keyData.length > 0 && keyIdx >= 0 && decMKey>=0) {
                // Equal indexes are rejected along with indexes at or above
                // MKEY_EXTERNAL_MAX_INDEX.
                if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKey >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || keyIdx == decMKey) {
                    return -7002;
                } else {
                    if (keyDataLen > 7 && keyDataLen % 8 <= 0 && keyDataLen <= keyData.length) {
                        LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}", keyIdx, keyDataLen, decMKey);
                        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                            return -5;
                        } else {
                            // mIv is passed as it stands; no zero-vector default is applied here,
                            // unlike in writeAesWkey.
                            return NetsKeyUtil.writeBseedKey(decMKey, keyIdx, keyData, mIv);
                        }
                    } else {
                        return -7008;
                    }
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Uses the same checks and return codes as writeBseedKey and ends in NetsKeyUtil.writeGkmKey,
     * with the decrypting index first and the shared mIv last.
     */
    @Override
    public int writeGkmKey(int keyIdx, byte[] keyData, int keyDataLen, int decMKey) {
        try {
            if (keyData != null && keyData.length > 0 && keyIdx >= 0 && decMKey>=0) {
                if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKey >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || keyIdx == decMKey) {
                    return -7002;
                } else {
                    if (keyDataLen > 7 && keyDataLen % 8 <= 0 && keyDataLen <= keyData.length) {
                        LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}", keyIdx, keyDataLen, decMKey);
                        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                            return -5;
                        } else {
                            return NetsKeyUtil.writeGkmKey(decMKey, keyIdx, keyData, mIv);
                        }
                    } else {
                        return -7008;
                    }
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes a key-encryption key at kekIdx, decrypted by master decMKeyIdx. After the shared
     * checks it finds the master's real index in the database, probing the key store if needed,
     * and calls NetsKeyUtil.writeKek. On success it records kekIdx as a row mapping to itself.
     * Returns -2, -7002, -7008, -5 for an external pin pad, -7001 for an unknown master and -1 on
     * other failures.
     */
    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData != null && keyData.length > 0 && kekIdx >= 0 && decMKeyIdx >=0) {
                if (kekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == decMKeyIdx) {
                    return -7002;
                } else {
                    if (keyDataLen > 7 && keyDataLen % 8 <= 0 && keyDataLen <= keyData.length) {
                        LogUtils.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}", kekIdx, keyDataLen, decMKeyIdx, algorithmEnum);
                        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                            return -5;
                        } else {
                            DBUtils dbUtils = new DBUtils();
                            int decMKRealIdx;
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
                            if (keyBean == null) {
                                if (!mIsSupportNewInterface) {
                                    dbUtils.close();
                                    return -7001;
                                }
                                int chkRet = -1;
                                Ddi.ddi_innerkey_open();
                                chkRet = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                                Ddi.ddi_innerkey_close();
                                if (chkRet == 0) {
                                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                                    keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                                    dbUtils.addKey(keyBean);
                                } else {
                                    dbUtils.close();
                                    return -7001;
                                }
                            }
                            // This check matters only when the row already existed, because the
                            // missing-row branch above has already returned when the flag is
                            // false.
                            if (!mIsSupportNewInterface) {
                                LogUtils.error("不支持新接口");
                                dbUtils.close();
                                return -1;
                            }
                            // NetsKeyUtil receives the real index, so a master stored at a
                            // remapped index by the older writeMKey path is still found.
                            decMKRealIdx = keyBean.getmKeyRealIndex();
                            if (NetsKeyUtil.writeKek(kekIdx, keyData, keyDataLen, decMKRealIdx, algorithmEnum) == 0) {
                                // Recording the KEK as a row lets queryBymKeyIndex find it later,
                                // so it can serve as the master for writeAesWkey or another
                                // writeKek call.
                                KeyBean kekBean = new KeyBean(kekIdx, kekIdx, 0);
                                dbUtils.addKey(kekBean);
                                dbUtils.close();
                                return 0;
                            }
                            dbUtils.close();
                            return -1;
                        }
                    } else {
                        return -7008;
                    }
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen) {
        // Writes a plain master key. Returns -2 for missing data or negative arguments, -7002 for
        // an index at or above MKEY_EXTERNAL_MAX_INDEX, and -7008 unless keyDataLen is a multiple
        // of 8 between 8 and keyData.length. It then sends the key to the external pin pad, or to
        // the built-in key store on one of two paths, and adds a database row after a built-in
        // success.
        if (keyData != null && keyData.length > 0 && mKeyIdx >= 0 && keyDataLen >= 0) {
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            } else {
                // Example with a 24-byte array: lengths 8, 16 and 24 pass, 20 fails the modulus
                // test, and 32 exceeds the array.
                if (keyDataLen > keyData.length || keyDataLen < 8 || keyDataLen % 8 > 0) {
                    return -7008;
                }
                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    // Only the first keyDataLen bytes go to the external pin pad. Its result is
                    // returned unchanged and no database row is written.
                    int result = mExternalPinPad.writeMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
                    LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, result);
                    return result;
                } else {
                    try {
                        if (!mIsSupportNewInterface) {
                            // The older path has no SM4 branch and fails at once.
                            if (mAlgMode == AlgorithmModeEnum.SM4) {
                                return -1;
                            } else {
                                // An 8-byte key is type 0 and any longer key is type 1.
                                // getRealIndex maps type and index to the stored slot, which the
                                // row then keeps as the real index.
                                int keyType = keyDataLen == 8 ? 0 : 1;
                                int ret = Ddi.ddi_innerkey_open();
                                if (ret != 0) {
                                    LogUtils.debug("ddi_innerkey_open {}", ret);
                                    return -1;
                                }
                                int mKeyRealIdx = PinPadUtils.getRealIndex(0, keyType, mKeyIdx);
                                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, mKeyRealIdx);
                                // Only the first keyDataLen bytes of keyData are injected.
                                ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, Arrays.copyOf(keyData, keyDataLen));
                                Ddi.ddi_innerkey_close();
                                if (ret == 0) {
                                    DBUtils dbUtils = new DBUtils();
                                    KeyBean keyBean = new KeyBean(mKeyIdx, mKeyRealIdx, 0);
                                    dbUtils.addKey(keyBean);
                                    dbUtils.close();
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        } else {
                            int ret = Ddi.ddi_innerkey_open();
                            LogUtils.debug("open result:{}", ret);
                            if (ret != 0) {
                                LogUtils.debug("ddi_innerkey_open {}", ret);
                                return -1;
                            }
                            // The newer path stores the key at mKeyIdx itself. It passes
                            // keyDataLen explicitly, along with the algorithm code from
                            // getAlgrithmValue for mAlgMode and that length.
                            ret = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode, keyDataLen), mKeyIdx, keyData, keyDataLen);
                            LogUtils.debug("inject mk result:{}", ret);
                            Ddi.ddi_innerkey_close();
                            if (ret == 0) {
                                DBUtils dbUtils = new DBUtils();
                                // Logical and real index are equal on this path, matching the rows
                                // writeAesWkey and writeKek add themselves after probing.
                                KeyBean keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                                dbUtils.addKey(keyBean);
                                dbUtils.close();
                                return 0;
                            } else {
                                return -1;
                            }
                        }
                    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
            }
        } else {
            return -2;
        }
    }

    /*
     * Writes master and work keys into a PIN pad and records each successful write in a key database.
     * Every method first checks its arguments and returns a negative code at the first failed check.
     * If the pad type is EXTERNAL, the call goes to mExternalPinPad; otherwise native Ddi calls drive
     * the built-in key store. A KeyBean row in DBUtils maps a logical master-key index to a real slot
     * and stores its four work-key slots. The fields mAlgMode, mCipherMode, mIv and
     * mIsSupportNewInterface are shared by all writes and choose which native call runs and how it
     * decrypts. Any exception, missing native method or failed native link becomes -1.
     *
     * None of the configuration fields is assigned in this class, so the write methods use the values
     * they hold when called.
     */

    /**
     * Decrypts a master-key ciphertext with the key at mKekIdx and stores the result at mKeyIdx.
     * Returns 0 on success, -1 on any native or unexpected failure, and -2, -7001, -7002 or -7008
     * for the checks below.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] mKeyCipherText, int mKeyLen, int mKekIdx) {

        // Null or empty ciphertext and negative indexes are rejected before the range and length
        // checks, so they always give -2.
        if (mKeyIdx < 0 || mKekIdx < 0 || mKeyCipherText == null || mKeyCipherText.length <= 0) {
            return -2;
        }

        // The same upper bound applies to both the target index and the KEK index.
        if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || mKekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        // The length must be a positive multiple of 8 and no longer than the buffer. For example,
        // 16 with a 24-byte buffer passes and only the first 16 bytes are used, while 12 or 32
        // returns -7008.
        if (mKeyLen < 8 || (mKeyLen % 8 > 0) || mKeyLen > mKeyCipherText.length) {
            return -7008;
        }

        try {

            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(mKeyCipherText));

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // Arrays.copyOf trims the ciphertext to mKeyLen bytes, so trailing buffer bytes
                // never reach the external pad.
                return mExternalPinPad.writeMasterKey(
                        mKeyIdx,
                        Arrays.copyOf(mKeyCipherText, mKeyLen),
                        mKekIdx,
                        mAlgMode);
            } else {

                int result;

                DBUtils mDbUtils = new DBUtils();
                // The KEK must already be known. A null row means it was never recorded through
                // this class.
                KeyBean mKeyBean = mDbUtils.queryBymKeyIndex(mKekIdx);

                if (mKeyBean == null) {

                    // The legacy interface has no way to check the native store, so an unrecorded
                    // KEK is a hard -7001.
                    if (!mIsSupportNewInterface) {
                        mDbUtils.close();
                        return -7001;
                    }

                    // The store is opened and closed around the check, so the open further down is
                    // a separate session.
                    Ddi.ddi_innerkey_open();
                    int nRet = Ddi.ddi_innerkey_ioctl_key_check(0, mKekIdx);
                    Ddi.ddi_innerkey_close();

                    if (nRet != 0) {
                        mDbUtils.close();
                        return -7001;
                    }

                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKekIdx);

                    // Adopts the natively present KEK with a real index equal to its logical index
                    // and a TMS flag of 0, then saves it so later calls find it directly.
                    mKeyBean = new KeyBean(
                            mKekIdx,
                            mKekIdx,
                            0);

                    mDbUtils.addKey(mKeyBean);
                }

                if (!mIsSupportNewInterface) {

                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        // Returns -1 here without closing mDbUtils.
                        return -1;
                    }

                    byte[] mKeyPlainText = new byte[mKeyLen];
                    // The flag is 0 for an 8-byte single-length key and 1 for any longer length;
                    // getRealIndex uses it to choose the slot.
                    int mKeyFlag = (mKeyLen == 8 ? 0 : 1);

                    LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", mKekIdx, mKeyBean.getmKeyRealIndex());

                    Ddi.ddi_innerkey_open();
                    // The first argument is 1 only when the KEK row has isTmsKey == 1; any other
                    // stored value gives 0.
                    result = Ddi.ddi_innerkey_decrypt(
                            (mKeyBean.getIsTmsKey() == 1) ? 1 : 0,
                            mKeyBean.getmKeyRealIndex(),
                            mKeyLen,
                            mKeyCipherText,
                            mKeyPlainText);

                    if (result == 0) {

                        // The real slot comes from the key-length flag and the logical index, so
                        // the same mKeyIdx can map to different slots for 8-byte and 16-byte keys.
                        int mKeyRealIdx = PinPadUtils.getRealIndex(0, mKeyFlag, mKeyIdx);
                        LogUtils.debug("writeMKey mKeyRealIdx {}", mKeyRealIdx);

                        // This ioctl gets only the slot number. The plaintext buffer filled above
                        // is not passed to it.
                        result = Ddi.ddi_innerkey_ioctl_tkey_inject(0, mKeyRealIdx);
                        if (result == 0) {
                            // A row is added only when both the decrypt and the inject return 0,
                            // so a failed write leaves the database unchanged.
                            mDbUtils.addKey(new KeyBean(mKeyIdx, mKeyRealIdx, 0));
                        }
                    }

                    Ddi.ddi_innerkey_close();
                    mDbUtils.close();

                } else {

                    // On the new path, the native call takes both the KEK's real slot and the
                    // target logical index mKeyIdx. That is why the row saved below maps mKeyIdx
                    // to itself.
                    byte[] mKeyPlainText = new byte[mKeyLen];

                    // One-element array that the SM4 native call can write an output flag into. It
                    // is not read afterwards.
                    int[] mKeyFlag = new int[1];
                    // Starts at -1 so an algorithm with no case in the switch falls through to a
                    // failure result.
                    result = -1;

                    Ddi.ddi_innerkey_open();

                    switch (mAlgMode) {

                        case DES:

                            result = Ddi.ddi_innerkey_des_decrypt(
                                    0,
                                    mKeyBean.getmKeyRealIndex(),
                                    mKeyIdx,
                                    getCipherValue(mCipherMode),
                                    this.mIv,
                                    mKeyCipherText,
                                    mKeyLen,
                                    mKeyPlainText);

                            break;

                        case SM4:

                            result = Ddi.ddi_innerkey_nes_sm4_decrypt(
                                    0,
                                    mKeyBean.getmKeyRealIndex(),
                                    mKeyIdx,
                                    getCipherValue(mCipherMode),
                                    this.mIv,
                                    mKeyCipherText,
                                    mKeyLen,
                                    mKeyPlainText,
                                    mKeyFlag);

                            break;

                        case AES:

                            result = Ddi.ddi_innerkey_aes_decrypt(
                                    0,
                                    mKeyBean.getmKeyRealIndex(),
                                    mKeyIdx,
                                    getCipherValue(mCipherMode),
                                    this.mIv,
                                    mKeyCipherText,
                                    mKeyLen,
                                    mKeyPlainText);

                            break;

                        default:
                            break;

                    }

                    LogUtils.debug(mAlgMode + " 注入密文密钥 result:{}", result);

                    // mDbUtils is closed only in the success branch of the new path.
                    if (result == 0) {
                        mDbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                        mDbUtils.close();
                    }

                    Ddi.ddi_innerkey_close();
                }

                // Any nonzero native result becomes -1, so callers never see native error codes
                // from the built-in path.
                return (result == 0) ? 0 : -1;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Opens pinpad device 0, loads an encrypted master key at tmkIdx under kekIdx with the given
     * mode and offlineMode flags, then closes the device again. There is no argument checking and
     * no database record.
     */
    @Override
    public int writeMkeyBySecretData(int kekIdx, AlgorithmModeEnum algorithm, int tmkIdx, int mode, int offlineMode, byte[] cipherMKey, int mkLen) {
        int[] devHandle = new int[1];
        int iRet = Ddi.ddi_pinpad_opendevice(0, devHandle);
        if (iRet != 0) {
            return -1;
        }
        // Only SM4 changes the algorithm byte, to 3; every other algorithm value sends 0.
        int algorithmType = 0;
        switch (algorithm) {
            case SM4:
                algorithmType = 3;
                break;
        }
        iRet = Ddi.ddi_pinpad_loadmkdata(devHandle[0], tmkIdx, (byte) algorithmType, kekIdx, mode, offlineMode, mkLen, cipherMKey);
        Ddi.ddi_pinpad_closedevice(0, devHandle);
        // Negative native results become -1, while 0 and positive values are returned unchanged.
        return iRet < 0 ? -1 : iRet;
    }

    /**
     * Updates master key mkIdx from a ciphertext protected by the key at dekIdx. It uses the
     * shared algorithm, cipher mode and IV, and does not look up the database.
     */
    @Override
    public int writeMkeyByTek(int mkIdx, byte[] mkCipherText, int mkLen, int dekIdx) {

        if (mkIdx < 0 || dekIdx < 0 || mkCipherText == null || mkCipherText.length <= 0) {
            return -2;
        }

        // dekIdx must be between 0 and 9; any larger value returns -7002, as does an out-of-range
        // mkIdx.
        if (mkIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || dekIdx > 9) {
            return -7002;
        }

        if (mkLen < 8 || (mkLen % 8 > 0) || mkLen > mkCipherText.length) {
            return -7008;
        }

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // The external pad gets only the target index and the trimmed ciphertext. dekIdx
                // and the algorithm settings are not passed.
                return mExternalPinPad.writeEncMasterKey(mkIdx,
                        Arrays.copyOf(mkCipherText, mkLen));
            } else {

                Ddi.ddi_innerkey_open();
                int mOutputLen = mkLen;
                // A MAC length of 0 is passed, and a buffer of mkLen bytes is given for the
                // output.
                byte mMacLen=0;
                byte[] mMac = new byte[mOutputLen];
                // The algorithm code depends on both mAlgMode and the key length, so the same mode
                // can send a different value for 8-byte and 16-byte keys.
                int iRet = Ddi.ddi_innerkey_update_mk_cipher(
                        getAlgrithmValue(mAlgMode, mOutputLen),
                        (byte) dekIdx,
                        (byte) mkIdx,
                        getCipherValue(mCipherMode),
                        mIv,
                        mkCipherText,
                        mkLen,
                        mMacLen,
                        mMac
                        );
                Ddi.ddi_innerkey_close();

                // A row mapping mkIdx to itself with a TMS flag of 0 is added only when the native
                // update returns 0.
                if (iRet == 0){
                    DBUtils mDbUtils = new DBUtils();
                    mDbUtils.addKey(new KeyBean(mkIdx, mkIdx, 0));
                    mDbUtils.close();
                    return 0;
                }

                return -1;
            }

        }  catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes one manually entered key component through SecureKeyEntryUtil and records it under
     * mKeyIndex. It returns the component, or null for an external pad or when no component is
     * produced.
     */
    @Override
    public byte[] writeSecureEntryKey() {

        byte[] component;

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        } else {

            component = SecureKeyEntryUtil.processKeyComponent(0);

            if (component != null) {

                // With the default fields this is getRealIndex(0, 16, 0): the halved component
                // length is used as the flag argument.
                int realIndex = PinPadUtils.getRealIndex(0, (mKeyComponentLen / 2), mKeyIndex);

                DBUtils dbUtils = new DBUtils();
                dbUtils.addKey(new KeyBean(mKeyIndex, realIndex, 0));
                dbUtils.close();
            }
        }
        return component;
    }

    /**
     * Decrypts a work key with master key mKeyIdx and stores it in one of that master key's four
     * work slots, chosen by wKeyType. The length is checked before the index here, unlike
     * writeMKey.
     */
    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] wKeyCipherText, int wKeyLen) {

        if (mKeyIdx < 0 || wKeyCipherText == null || wKeyCipherText.length <= 0) {
            return -2;
        }

        if (wKeyLen < 8 || (wKeyLen % 8 > 0) || wKeyLen > wKeyCipherText.length) {
            return -7008;
        }

        if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        try {

            LogUtils.debug("writeWKey keyData {},keyType {}", ByteUtils.byteArray2HexStringWithSpace(wKeyCipherText), wKeyType);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {

                // The external pad gets the key type and algorithm, and its result is returned as
                // is, with no conversion to -1.
                int result = mExternalPinPad.writeWorkKey(
                        mKeyIdx,
                        wKeyType,
                        Arrays.copyOf(wKeyCipherText, wKeyLen),
                        mAlgMode);

                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;

            } else {

                int result;

                DBUtils mDbUtils = new DBUtils();
                // The row found here is the parent master key. Its work-slot fields are updated in
                // memory and saved only after a successful inject or update.
                KeyBean mKeyBean = mDbUtils.queryBymKeyIndex(mKeyIdx);

                if (mKeyBean == null) {

                    if (!mIsSupportNewInterface) {
                        mDbUtils.close();
                        return -7001;
                    }

                    Ddi.ddi_innerkey_open();
                    int nRet = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();

                    if (nRet != 0) {
                        mDbUtils.close();
                        return -7001;
                    }

                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);

                    mKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    mDbUtils.addKey(mKeyBean);
                }

                LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, mKeyBean.getmKeyRealIndex());

                if (!mIsSupportNewInterface) {

                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        // Returns -1 here without closing mDbUtils.
                        return -1;
                    }

                    byte[] wKeyPlainText = new byte[wKeyLen];
                    Ddi.ddi_innerkey_open();

                    result = Ddi.ddi_innerkey_decrypt(
                            (mKeyBean.getIsTmsKey() == 1) ? 1 : 0,
                            mKeyBean.getmKeyRealIndex(),
                            wKeyLen,
                            wKeyCipherText,
                            wKeyPlainText);

                    if (result == 0) {

                        int realIndex = (wKeyLen == 8) ? 0 : 1;        //0-des; 1-3des(double)
                        // The base slot is computed in key class 1 from mKeyIdx * 4. The type
                        // branches then add 0 for MAC, 1 for PIN, 2 for TD, and 3 for any other
                        // type.
                        realIndex = PinPadUtils.getRealIndex(1, realIndex, mKeyIdx * 4);

                        // each master key owns four work key slots: tak, tpk, tdk, tek
                        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                            mKeyBean.setTakRealIndex(realIndex);
                            LogUtils.debug("wKey is tak,idx {}", realIndex);
                        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                            realIndex++;
                            mKeyBean.setTpkRealIndex(realIndex);
                            LogUtils.debug("wKey is tpk,idx {}", realIndex);
                        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                            realIndex += 2;
                            mKeyBean.setTdkRealIndex(realIndex);
                            LogUtils.debug("wKey is tdk,idx {}", realIndex);
                        } else {
                            realIndex += 3;
                            mKeyBean.setTekRealIndex(realIndex);
                            LogUtils.debug("wKey is tek,idx {}", realIndex);
                        }

                        LogUtils.debug("loadWKey realwKeyIdx {}", realIndex);

                        // A master key marked as TMS gets the decrypted plaintext injected
                        // directly; other keys use the ioctl inject, which gets only the slot
                        // number.
                        result = (mKeyBean.getIsTmsKey() == 1) ?
                                Ddi.ddi_innerkey_inject(
                                        1,
                                        realIndex,
                                        wKeyPlainText) :
                                Ddi.ddi_innerkey_ioctl_tkey_inject(1, realIndex);

                        if (result == 0) {
                            mDbUtils.addKey(mKeyBean);
                        }
                    }

                    Ddi.ddi_innerkey_close();
                    mDbUtils.close();

                } else {

                    Ddi.ddi_innerkey_open();

                    // Each master key owns four consecutive slots. For example, mKeyIdx 3 with
                    // PINKEY gives 3 * 4 + 1 = 13.
                    int realwKeyIdx = mKeyIdx * 4;

                    if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                        mKeyBean.setTakRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                        realwKeyIdx++;
                        mKeyBean.setTpkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                        realwKeyIdx += 2;
                        mKeyBean.setTdkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                    } else {
                        realwKeyIdx += 3;
                        mKeyBean.setTekRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                    }

                    // A 16-byte buffer is passed with its length for the native call to fill; it
                    // is logged afterwards.
                    byte[] checkValue = new byte[16];

                    LogUtils.debug("ddi_innerkey_update_wk getCipherValue(mCipherMode):{}",
                            getCipherValue(mCipherMode));
                    LogUtils.debug("ddi_innerkey_update_wk mCipherMode:{}", mCipherMode);
                    LogUtils.debug("ddi_innerkey_update_wk IV:{}", ByteUtils.byteArray2HexString(mIv));
                    LogUtils.debug("ddi_innerkey_update_wk checkValue:{}",
                            ByteUtils.byteArray2HexString(checkValue));
                    LogUtils.debug("ddi_innerkey_update_wk checkValue.length:{}", checkValue.length);
                    LogUtils.debug("ddi_innerkey_update_wk mAlgMode:{}", mAlgMode);
                    LogUtils.debug("ddi_innerkey_update_wk getAlgrithmValue:{}",
                            getAlgrithmValue(mAlgMode, wKeyLen));

                    // The ciphertext is decrypted under the master key's real slot and written to
                    // realwKeyIdx in a single native call.
                    result = Ddi.ddi_innerkey_update_wk(
                            getAlgrithmValue(mAlgMode, wKeyLen),
                            mKeyBean.getmKeyRealIndex(),
                            realwKeyIdx,
                            getCipherValue(mCipherMode),
                            mIv,
                            wKeyCipherText,
                            wKeyLen,
                            checkValue,
                            checkValue.length);

                    LogUtils.debug("ddi_innerkey_update_wk result:{}", result);
                    LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));

                    Ddi.ddi_innerkey_close();

                    // The new path returns here in both cases, so the final return below is
                    // reached only from the legacy path.
                    if (result == 0) {
                        mDbUtils.addKey(mKeyBean);
                        mDbUtils.close();
                        return 0;
                    } else {
                        mDbUtils.close();
                        return -1;
                    }

                }

                return (result == 0) ? 0 : -1;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes a work key under master key mkIdx, decrypting it with the key at dekIdx through
     * NetsKeyUtil. It only works when the new interface is enabled and ignores the pad type.
     */
    @Override
    public int writeWKeyByKek(int dekIdx, byte[] wKeyCipherText, int wKeyLen, int mkIdx, WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {

        if (mkIdx < 0 || dekIdx < 0 || wKeyCipherText == null || wKeyCipherText.length <= 0) {
            return -2;
        }

        if (wKeyLen < 8 || (wKeyLen % 8 > 0) || wKeyLen > wKeyCipherText.length) {
            return -7008;
        }

        if (mkIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        // The decrypting key index must differ from the master key index; equal values return
        // -7002.
        if (dekIdx == mkIdx) {
            return -7002;
        }

        LogUtils.debug("writeWKeyByKek, kekIdx:{} keyData:{} keyDataLen:{} tmkIndex:{} keyType:{} " +
                        "algorithmEnum:{}",
                dekIdx, ByteUtils.byteArray2HexString(wKeyCipherText), wKeyLen, mkIdx, wKeyType, algorithmEnum);

        try {
            int result;

            DBUtils mDbUtils = new DBUtils();
            KeyBean mKeyBean = mDbUtils.queryBymKeyIndex(mkIdx);

            if (mKeyBean == null) {

                if (!mIsSupportNewInterface) {
                    mDbUtils.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                int nRet = Ddi.ddi_innerkey_ioctl_key_check(0, mkIdx);
                Ddi.ddi_innerkey_close();

                if (nRet != 0) {
                    mDbUtils.close();
                    return -7001;
                }

                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mkIdx);

                mKeyBean = new KeyBean(mkIdx, mkIdx, 0);
                mDbUtils.addKey(mKeyBean);
            }

            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mkIdx, mKeyBean.getmKeyRealIndex());

            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                // Returns -1 here, closing mDbUtils as the -7001 returns above do.
                mDbUtils.close();
                return -1;
            }

            // Slots follow the same rule as writeWKey: mkIdx * 4 plus 0 for MAC, 1 for PIN, 2 for
            // TD, 3 otherwise.
            int realwKeyIdx = mkIdx * 4;

            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                mKeyBean.setTakRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realwKeyIdx += 1;
                mKeyBean.setTpkRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realwKeyIdx += 2;
                mKeyBean.setTdkRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tdk,idx {}",realwKeyIdx);
            } else {
                realwKeyIdx += 3;
                mKeyBean.setTekRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tek,idx {}",realwKeyIdx);
            }

            // NetsKeyUtil gets the computed real slot rather than mkIdx, so the database row and
            // the native slot match.
            result = NetsKeyUtil.writeWKeyByKek(dekIdx, wKeyCipherText, wKeyLen, realwKeyIdx, algorithmEnum);
            if (result == 0) {
                mDbUtils.addKey(mKeyBean);
                mDbUtils.close();
                return 0;
            } else {
                mDbUtils.close();
                return -1;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Package-private enum of six event kinds, each with its own documented constant.
     */
    enum LocalEvent {
        /**
         * 正常事件
         */
        NORMAL,
        /**
         * 确认事件
         */
        CONFIRM,
        /**
         * 取消事件
         */
        CANCEL,
        /**
         * 清除事件
         */
        CLEAR,
        /**
         * 超时事件
         */
        TIMEOUT,
        /**
         * 错误事件
         */
        ERROR

    }
}
