/*
 * Drives PIN and key-component entry on a payment terminal keypad and turns the entered PIN into
 * an encrypted PIN block through the native Ddi calls. Each public entry point checks its
 * arguments, starts keypad input through inputPin or inputKeyComponentSecure with a private
 * OnInputPinListener, and does the cryptographic work inside that listener's onInputResult once
 * entry ends. The callback looks up the stored key record through DBUtils by the caller's key
 * index and picks the algorithm from instance fields set elsewhere (mAlgMode, DUKPT settings,
 * cipher mode, IV). It cancels the keypad input session before reporting to the caller's listener.
 * Pads marked EXTERNAL are served by delegating to ExternalPinPad instead.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;

/**
 * The public methods return at once: with the code from starting input, with -2 for bad arguments,
 * or with -1 if a call throws or a native symbol is missing. The PIN block itself arrives later
 * through the listener, and every PIN failure delivers a zero-filled 8-byte array in place of the
 * block.
 */
class PinPadImpl implements PinPad {

    /**
     * Callback between the keypad input routine and each public method. onInputResult gets 0 when
     * entry finished normally and a non-zero code otherwise. onSendKey receives each key press,
     * which the internal paths forward unchanged to the caller's listener.
     */
    interface OnInputPinListener{
        void onInputResult(int retCode);
        void onSendKey(byte key);
    }
    /**
     * Wrapper listener for a pending external entry; set by inputPinExternal and cleared by the
     * wrapper itself after its first result.
     */
    private OnPinPadInputListener mExOnInputPinListener;
    private ExternalPinPad mExternalPinPad;
    /**
     * When false, inputOnlinePin can only make DES blocks through ddi_pin_getonlinepinblock, and
     * the internal inputOnlinePinEps path always fails; when true, the innerkey and pinpad-device
     * calls are used.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Key algorithm shared by all PIN paths; DUKPT removes the need for a stored key record and
     * routes to the DUKPT branches.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * Chooses between the AES and DES DUKPT branches once mAlgMode is DUKPT.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Needed by the AES DUKPT branches, which return -1 while it is null; the P2PE DES DUKPT
     * branch writes a 2TDEA default into it, and that value then stays for later calls.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Read only by the EPS path, where CBC sets the mode flag and lets the IV be sent.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * Sole length handed to keypad entry for a secure key component; 32 until changed.
     */
    private int mKeyComponentLen = 32;
    /**
     * Compared against EXTERNAL to route calls to mExternalPinPad; any other value, null included,
     * takes the internal path.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * Initial vector passed as is to the innerkey PIN block calls and, in CBC mode when non-empty,
     * to the EPS command.
     */
    private byte[] mIv;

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
                            public void onInputResult(int i, byte[] bytes) {
                                // Only an 8-byte result is accepted. It is encrypted again with
                                // the PIN work key at mKeyIdx, with mPinPadTypeEnum set to
                                // INTERNAL for that call and set back to EXTERNAL after it.
                                if (i == 0 && bytes != null && bytes.length == 8) {
                                    mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                                    byte[] pin = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, bytes, bytes.length,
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
                                    listener.onInputResult(i, new byte[8]);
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
                            int kekLen = 0;
                            byte[] kekData = new byte[512];

                            // The command body is a sequence of fields, each a tag, two length
                            // bytes and a value; this first field has tag 1, length 1 and value 1.
                            kekData[kekLen++] = (byte) 0x01;
                            kekData[kekLen++] = 0;
                            kekData[kekLen++] = (byte) 0x01;
                            kekData[kekLen++] = 0x01;

                            // KeyIndex
                            kekData[kekLen++] = (byte) 0x02;
                            // Length 2, then a zero byte and the low 8 bits of tpkIdx.
                            kekData[kekLen++] = 0x00;
                            kekData[kekLen++] = 0x02;
                            kekData[kekLen++] = 0x00;
                            kekData[kekLen++] = (byte) tpkIdx;

                            // Cipher mode: 1 for CBC, 0 otherwise
                            kekData[kekLen++] = 0x03;
                            kekData[kekLen++] = 0x0;
                            kekData[kekLen++] = (byte) 0x01;
                            kekData[kekLen++] = (mCipherMode == CipherModeEnum.CBC) ? (byte) 0x01 : 0x00;

                            // IV
                            if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                                kekData[kekLen++] = 0x04;
                                byte[] ivLenBytes = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                                kekData[kekLen++] = ivLenBytes[0];
                                kekData[kekLen++] = ivLenBytes[1];
                                System.arraycopy(mIv, 0, kekData, kekLen, mIv.length);
                                kekLen += mIv.length;
                            }

                            // Transaction ISN
                            kekData[kekLen++] = 0x05;
                            kekData[kekLen++] = 0x0;
                            kekData[kekLen++] = (byte) 0x06;
                            // kekLen is not advanced past the 6 ISN bytes, which is why kekLen + 6
                            // is the length passed on. In ECB mode that is 16 + 6 = 22 bytes; in
                            // CBC mode with an 8-byte IV, the IV field adds 11, giving 33.
                            System.arraycopy(transactionISN, 0, kekData, kekLen, 6);
                            LogUtils.debug("kekLen:{}", (kekLen+6));
                            int[] outLen = new int[1];
                            byte[] pinBlock = new byte[128];
                            // The response is written into pinBlock, and a fixed slice of it is
                            // taken below.
                            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 11, 1,
                                    (kekLen + 6), kekData, outLen, pinBlock);
                            // A failed command cancels input and reports -7999.
                            if (ret != 0) {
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
            public void onInputResult(int i, byte[] pinBlock) {
                if (i == -6) {
                    i = -7004;
                }

                listener.onInputResult(i, pinBlock);
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte b) {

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
                                int mKeyIndex = 0;
                                byte[] keyComponent;
                                // Component A maps to 1, component B to 2 and any other mode to 3;
                                // processKeyComponent takes that number to choose which result to
                                // build.
                                if (mode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) { /* 只输入第一次 */
                                    mKeyIndex = 1;
                                } else if (mode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) { /* 只输入第二次 */
                                    mKeyIndex = 2;
                                } else { /* 合并结果 */
                                    mKeyIndex = 3;
                                }
                                // A null component counts as failure and is reported as -1
                                // together with the null array.
                                keyComponent = SecureKeyEntryUtil.processKeyComponent(mKeyIndex);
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

}
