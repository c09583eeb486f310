/*
 * Drives the built-in keypad by turning on-screen key rectangles into flat integer arrays for the
 * Ddi native layer, and passes TR34 bind, unbind and remote key-load calls through to Tr34Process.
 * The setter methods only record modes in fields. The layout methods read mKeyboardMode and
 * manualEntryTypeEnum later, so those setters must run before the layout call they are meant to
 * affect. Every layout method follows the same order: enter a pin mode with the coordinate array,
 * apply the random mode, then fetch a 10-byte buffer from the native layer, which is returned and
 * marks the layout as set. When mPinPadTypeEnum is EXTERNAL, every layout method returns null
 * without any native call.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libtr34.Tr34Process;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * All configuration lives in mutable instance fields with no locking, so modes set by earlier
 * calls carry into every later layout or entry call on the same instance.
 */
class PinPadImpl
        implements PinPad {

    /**
     * Records the last clear mode, which setPinKeyboardClearMode also pushes to the native layer
     * straight away.
     */
    private PinKeyboardClearModeEnum mClearMode;
    /**
     * Becomes true only after a layout method finishes all of its native steps. A failed attempt
     * leaves the previous value, and no shown code sets it back to false.
     */
    private boolean mIsHaveSetPinpadLayout;
    /**
     * Null until setPinKeyboardMode is called. While it is null, the layout methods skip the
     * random-mode call entirely.
     */
    private PinKeyboardModeEnum mKeyboardMode;
    /**
     * This field and mViewMode are written only by their setters, which ignore null, so a value
     * can be replaced once set but never cleared.
     */
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;

    /**
     * Starts as DES, and setDukptAlgorithmMode ignores null, so this field is never null.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Unlike the other mode fields, its setter stores null as given, so this can go back to null.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    /**
     * Holds the caller's array reference itself, not a copy. A null argument leaves the previous
     * vector in place.
     */
    private byte[] mIv;
    /**
     * Starts as ECB, and setCipherMode ignores null.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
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
     * Compared with EXTERNAL at the start of the layout methods and setPinPadSecureKeyEntryMode.
     * Any other value, including null, lets the internal path run.
     */
    private PinPadTypeEnum mPinPadTypeEnum;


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
            int ddiFlag = 8;
            // Example: after setManualEntryTypeMode(CVV) the flag becomes 9, and after EXPIRE_DATE
            // it becomes 10. Any other type keeps the default of 8.
            if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE){
                ddiFlag = 10;
            } else if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV){
                ddiFlag = 9;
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


}
