/*
 * Implements the PinPad interface on top of native Ddi device calls. When mPinPadTypeEnum is
 * EXTERNAL, key checks go to an external pinpad object instead. The RSA methods open pinpad device
 * 0 on every call, accept key slots 0 to 9 only, and copy just the reported length out of a
 * 4096-byte buffer. Free text entry polls the keypad on a Timer and collects bytes in mBuffer.
 * Secure manager password entry and manual card entry wrap an internal OnInputPinListener around
 * the caller's listener to post-process the result. Exceptions and native link errors become a
 * null, false or negative code rather than being thrown.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {

    /**
     * Must be true before manualInput will start; while it is false, manualInput always returns
     * -2.
     */
    private boolean mIsHaveSetPinpadLayout;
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
            if (keyIdx < 0 || keyIdx > 9){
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
            if (keyIdx <0 || keyIdx > 9|| keyTypeEnum == null|| calcModeEnum == null|| data == null){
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

    /**
     * Created fresh by each inputText call; together with mOnInputPinListener it is what
     * isInputting treats as an active internal entry.
     */
    private Timer mTimer;
    private OnInputPinListener mOnInputPinListener;
    private OnPinPadInputListener mExOnInputPinListener;
    /**
     * Gates the inner-key-store fallback in isKeyExist(int). While it is false, a master key
     * missing from the database is reported as absent without asking the device.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Holds the bytes typed during inputText; key code -2 clears it, and the enter key hands its
     * contents to the listener.
     */
    private AutoIncreaseBuffer mBuffer;
    private ImportMkey mImportMkey;
    /**
     * Defaults to DES. Only the SM4 choice changes behaviour here: loadKeyByCom reads it when it
     * builds ImportMkey.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private ExternalPinPad mExternalPinPad;

    /**
     * Passed to the P2PE card-data step in manualInput; it stays CARD_NUMBER unless it is changed
     * elsewhere in this class.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

    /**
     * EXTERNAL sends key checks to mExternalPinPad and makes the keypad entry methods refuse to
     * start.
     */
    private PinPadTypeEnum mPinPadTypeEnum;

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
                    return false;
                }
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
            final ManagerPwdInputMode mManagermPwdInputMode = managerPwdInputMode;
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
                        retCode = SecureKeyEntryUtil.processManagerPassword(mManagermPwdInputMode);
                        Ddi.ddi_pin_input_cancel();
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                    }
                    listener.onInputPasswordResult(retCode);
                }

                @Override
                public void onSendKey(byte b) {
                    listener.onSendKey(b);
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
                public void onSendKey(byte b) {
                    listener.onSendKey(b);
                }
            });
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Internal callback that sits between the low-level entry routines and each public listener: a
     * final result code once, and one key code per echoed keypress.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }

}
