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
 */
package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps per-instance state for one pad: the pad type, cipher mode and IV, keyboard display
 * options, and the state of the current input session.
 */
class PinPadImpl implements PinPad {

    /**
     * EXTERNAL sends work-key ciphers to mExternalPinPad; any other value uses the built-in
     * device.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;
    /**
     * Polling timer of the current input session; null when nothing is polling, and set back to
     * null by both finish methods.
     */
    private Timer mTimer;
    private OnInputPinListener mOnInputPinListener;
    /**
     * Calls made by the polling task run on the Timer thread; onSendKey gets each key code, or 8
     * after a backspace and -2 after a full clear, and onInputResult gets 0 or a negative outcome
     * code.
     */
    interface OnInputPinListener{
        void onInputResult(int ret);
        void onSendKey(byte key);
    }
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardViewModeEnum mViewMode;
    private PinKeyboardClearModeEnum mClearMode;

    /**
     * Returns the processed bytes, sized up to the next multiple of 8 of byteLen, or null on bad
     * input, an unknown key index, a device error or any caught exception or linkage error. Only
     * the first byteLen bytes of data are used, and the rest of the last block is zero.
     */
    private byte[] desByWKey(int mKeyIndex, WorkKeyTypeEnum wkte, byte[] data, int byteLen, CalcModeEnum cme) {
        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
            // The external pad always receives KEY_ALL as its key mode, and none of the checks
            // below apply to it.
            return mExternalPinPad.desByWorkKey(mKeyIndex, wkte, data, byteLen, DesKeyModeEnum.KEY_ALL, cme);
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
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIndex);
            dbUtils.close();
            if(keyBean == null){
                return null;
            }

            byte[] desResult = new byte[real_data.length];

            int realIdx;
            if (wkte == WorkKeyTypeEnum.MACKEY) {
                realIdx = keyBean.getTakRealIndex();
            } else if (wkte == WorkKeyTypeEnum.TDKEY) {
                realIdx = keyBean.getTdkRealIndex();
            } else if (wkte == WorkKeyTypeEnum.PINKEY) {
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
                    if (cme == CalcModeEnum.ENCRYPT) {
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

                            byte[] data1 = Arrays.copyOfRange(real_data, desLen, desLen + realRecLen);
                            byte[] desData = new byte[realRecLen];
                            LogUtils.debug("data {}, byteLen {}", ByteUtils.byteArray2HexString(data1), realRecLen);
                            if(cme == CalcModeEnum.ENCRYPT){
                                // Each chunk is processed on its own; in ECB this gives the same
                                // bytes as one pass over the whole buffer, since blocks do not
                                // depend on each other.
                                ret = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 0, null, data1, realRecLen, desData);
                            }else{
                                ret = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 0, null, data1, realRecLen, desData);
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
                            byte[] data1 = Arrays.copyOfRange(real_data, desLen, desLen + realRecLen);
                            byte[] desData = new byte[realRecLen];
                            if(cme == CalcModeEnum.ENCRYPT){
                                ret = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 1, lastCipher, data1, realRecLen, desData);
                            }else{
                                ret = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 1, lastCipher, data1, realRecLen, desData);
                            }
                            if(ret != 0) break;
                            System.arraycopy(desData, 0, desResult, desLen, realRecLen);
                            // the last cipher block chains into the next block's IV
                            if(cme == CalcModeEnum.ENCRYPT){
                                // Encryption chains from the last 8 bytes just produced,
                                // decryption from the last 8 bytes of the input chunk; either way
                                // that is the ciphertext block before the next chunk, so chunked
                                // output matches one CBC pass over the whole buffer.
                                lastCipher = Arrays.copyOfRange(desData, desData.length - 8, desData.length);
                            }else{
                                lastCipher = Arrays.copyOfRange(data1, data1.length - 8, data1.length);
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
     * Set when a custom pin pad layout is in use; it suppresses the PinControl pad and makes the
     * finish step exit pin mode and close the key device, after which it is cleared.
     */
    private boolean mIsHaveSetPinpadLayout;
    private PinControl mPinControl = null;
    private boolean mIsSupportNewInterface = false;
    /**
     * Digits of the current input session, written by the timer thread and replaced with a fresh
     * buffer at every session start.
     */
    private AutoIncreaseBuffer mBuffer;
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
        int[] fpinLen1 = Arrays.copyOf(fpinLen,fpinLen.length );
        Arrays.sort(fpinLen1);

        int minLen = fpinLen1[0];
        int maxLen = fpinLen1[Math.max(0,fpinLen1.length - 1)];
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
        int[] fpinLen1 = Arrays.copyOf(fpinLen, fpinLen.length);
        Arrays.sort(fpinLen1);

        int minLen = fpinLen1[0];
        int maxLen = fpinLen1[Math.max(0, fpinLen1.length - 1)];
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
     * Selects how desByWKey chains blocks on the newer interface; ECB unless set elsewhere.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;

    /**
     * Chooses the allowed lengths in inputCardNumber; CARD_NUMBER by default.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;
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
                String value = prop.getProperty("mode");
                if (!TextUtils.isEmpty(value)) {
                    int mode = Integer.valueOf(value);
                    return mode;
                }
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }
}
