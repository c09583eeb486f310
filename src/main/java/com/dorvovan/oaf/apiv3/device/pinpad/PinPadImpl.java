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

import app.pinpad.comm.CommDevice;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

class PinPadImpl implements PinPad {

    /**
     * Callback for PIN entry: `onSendKey` receives each key byte as it is pressed, and
     * `onInputResult` receives the final result code.
     */
    interface OnInputPinListener {
        void onInputResult(int result);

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
    private PinPadTypeEnum mPinPadTypeEnum;

    private boolean mIsSupportNewInterface = false;
    private ImportMkey mImportMkey;

    private AutoIncreaseBuffer mBuffer;
    private PinKeyboardClearModeEnum mClearMode;
    private OnPinPadInputListener mExOnInputPinListener;
    private ExternalPinPad mExternalPinPad;
    private boolean mIsHaveSetPinpadLayout;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private OnInputPinListener mOnInputPinListener;
    private OnSignatureListener mOnSignatureListener;
    private SoundManager mSoundManager;
    private Timer mTimer;
    private PinKeyboardViewModeEnum mViewMode;
    private PinControl mPinControl = null;
    /**
     * The default algorithm is DES, and the default cipher mode below is ECB;
     * `mCipherMode.ordinal()` is passed straight to the native AES calls as the mode byte.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private CommDevice mCommInterface = null;
    private OnHoverListener onHoverListener = null;
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;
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
    PinPadImpl(Context context) {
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
        int i = 0;
        //calcorithmMode
        switch (algorithmMode) {
            case DES:
                i = 0;
                break;
            case AES:
                i = 4;
                break;
            case SM4:
                i = 3;
                break;
            default:
                return -2;
        }

        if (pinAlgorithmMode != null) {
            switch (pinAlgorithmMode) {
                case ISO9564FMT1:
                    i |= (1 << 8);
                    break;
                case ISO9564FMT2:
                    i |= (2 << 8);
                    break;
                case ISO9564FMT3:
                    i |= (3 << 8);
                    break;
                case ISO9564FMT4:
                    i |= (4 << 8);
                    break;
                default:
                    break;
            }
        }

        i |= (int) 0x80000000;

        // `cardNo` must be non-null here. The masked log line above accepts null, but `getBytes`
        // does not; the bytes use the platform default charset.
        byte[] cardNoByte = cardNo.getBytes();
        int[] len = new int[1];
        // `len[0]` tells the native call how much room `pinBlock` has, so the caller sizes that
        // array before the call.
        len[0] = pinBlock.length;
        ret = GeneralDdi.ddi_pinpad_getpinblock(phDevice[0], i, keyType, keyIndex, cardNoByte.length, cardNoByte, len, pinBlock);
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

        int i = 0;
        //calcorithmMode
        switch (algorithmMode) {
            case DES:
                i = 0;
                break;
            case AES:
                i = 4;
                break;
            case SM4:
                i = 3;
                break;
            default:
                return -2;
        }

        if (pinAlgorithmMode != null) {
            switch (pinAlgorithmMode) {
                case ISO9564FMT1:
                    i |= (1 << 8);
                    break;
                case ISO9564FMT2:
                    i |= (2 << 8);
                    break;
                case ISO9564FMT3:
                    i |= (3 << 8);
                    break;
                case ISO9564FMT4:
                    i |= (4 << 8);
                    break;
                default:
                    break;
            }
        }

        i |= (int) 0x80000000;

        int[] len = new int[1];
        len[0] = pinBlock.length;
        try {
            // This goes through `Ddi` rather than `GeneralDdi`, and a `NoSuchMethodError` from
            // firmware without this entry point is caught and only printed.
            ret = Ddi.ddi_pinpad_getpinblock(phDevice[0], i, keyType, keyIndex, 0, null, len, pinBlock);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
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
                    return null;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                mDBUtil.addKey(keyBean);
                mDBUtil.close();
            }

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

}
