/*
 * Writes master and work keys into a PIN pad and records each successful write in a key database.
 * Every method first checks its arguments and returns a negative code at the first failed check.
 * If the pad type is EXTERNAL, the call goes to mExternalPinPad; otherwise native Ddi calls drive
 * the built-in key store. A KeyBean row in DBUtils maps a logical master-key index to a real slot
 * and stores its four work-key slots. The fields mAlgMode, mCipherMode, mIv and
 * mIsSupportNewInterface are shared by all writes and choose which native call runs and how it
 * decrypts. Any exception, missing native method or failed native link becomes -1.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * None of the configuration fields is assigned in this class, so the write methods use the values
 * they hold when called.
 */
class PinPadImpl implements PinPad {

    /**
     * Only EXTERNAL is tested for; every other value takes the built-in key store path.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;
    /**
     * When false, the legacy path runs: decrypt to a buffer, then inject through ioctl calls, with
     * SM4 rejected. When true, combined native decrypt-and-store calls run, and a key missing from
     * the database is checked for in the native store.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Picks the native decrypt call on the new path and is passed to getAlgrithmValue; on the
     * legacy path, SM4 makes key writes return -1.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * Passed unchanged as the IV argument to every new-path native decrypt and update call.
     */
    private byte[] mIv;

    /**
     * Halved before use: 32 / 2 = 16 becomes the second argument to getRealIndex in
     * writeSecureEntryKey.
     */
    private int mKeyComponentLen = 32;
    /**
     * Logical index that writeSecureEntryKey records the entered component under; it stays 0
     * unless set elsewhere.
     */
    private int mKeyIndex = 0;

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
     * work slots, chosen by mKeyType. The length is checked before the index here, unlike
     * writeMKey.
     */
    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum mKeyType, byte[] mKeyCipherText, int mKeyLen) {

        if (mKeyIdx < 0 || mKeyCipherText == null || mKeyCipherText.length <= 0) {
            return -2;
        }

        if (mKeyLen < 8 || (mKeyLen % 8 > 0) || mKeyLen > mKeyCipherText.length) {
            return -7008;
        }

        if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        try {

            LogUtils.debug("writeWKey keyData {},keyType {}", ByteUtils.byteArray2HexStringWithSpace(mKeyCipherText), mKeyType);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {

                // The external pad gets the key type and algorithm, and its result is returned as
                // is, with no conversion to -1.
                int result = mExternalPinPad.writeWorkKey(
                        mKeyIdx,
                        mKeyType,
                        Arrays.copyOf(mKeyCipherText, mKeyLen),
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

                    byte[] mKeyPlainText = new byte[mKeyLen];
                    Ddi.ddi_innerkey_open();

                    result = Ddi.ddi_innerkey_decrypt(
                            (mKeyBean.getIsTmsKey() == 1) ? 1 : 0,
                            mKeyBean.getmKeyRealIndex(),
                            mKeyLen,
                            mKeyCipherText,
                            mKeyPlainText);

                    if (result == 0) {

                        int realIndex = (mKeyLen == 8) ? 0 : 1;        //0-des; 1-3des(double)
                        // The base slot is computed in key class 1 from mKeyIdx * 4. The type
                        // branches then add 0 for MAC, 1 for PIN, 2 for TD, and 3 for any other
                        // type.
                        realIndex = PinPadUtils.getRealIndex(1, realIndex, mKeyIdx * 4);

                        // each master key owns four work key slots: tak, tpk, tdk, tek
                        if (mKeyType == WorkKeyTypeEnum.MACKEY) {
                            mKeyBean.setTakRealIndex(realIndex);
                            LogUtils.debug("wKey is tak,idx {}", realIndex);
                        } else if (mKeyType == WorkKeyTypeEnum.PINKEY) {
                            realIndex++;
                            mKeyBean.setTpkRealIndex(realIndex);
                            LogUtils.debug("wKey is tpk,idx {}", realIndex);
                        } else if (mKeyType == WorkKeyTypeEnum.TDKEY) {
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
                                        mKeyPlainText) :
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

                    if (mKeyType == WorkKeyTypeEnum.MACKEY) {
                        mKeyBean.setTakRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                    } else if (mKeyType == WorkKeyTypeEnum.PINKEY) {
                        realwKeyIdx++;
                        mKeyBean.setTpkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                    } else if (mKeyType == WorkKeyTypeEnum.TDKEY) {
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
                            getAlgrithmValue(mAlgMode, mKeyLen));

                    // The ciphertext is decrypted under the master key's real slot and written to
                    // realwKeyIdx in a single native call.
                    result = Ddi.ddi_innerkey_update_wk(
                            getAlgrithmValue(mAlgMode, mKeyLen),
                            mKeyBean.getmKeyRealIndex(),
                            realwKeyIdx,
                            getCipherValue(mCipherMode),
                            mIv,
                            mKeyCipherText,
                            mKeyLen,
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
    public int writeWKeyByKek(int dekIdx, byte[] mkCipherText, int mkLen, int mkIdx, WorkKeyTypeEnum mKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {

        if (mkIdx < 0 || dekIdx < 0 || mkCipherText == null || mkCipherText.length <= 0) {
            return -2;
        }

        if (mkLen < 8 || (mkLen % 8 > 0) || mkLen > mkCipherText.length) {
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
                dekIdx, ByteUtils.byteArray2HexString(mkCipherText), mkLen, mkIdx, mKeyType, algorithmEnum);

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
                // Returns -1 here without closing mDbUtils; the -7001 returns above do close it.
                return -1;
            }

            // Slots follow the same rule as writeWKey: mkIdx * 4 plus 0 for MAC, 1 for PIN, 2 for
            // TD, 3 otherwise.
            int realwKeyIdx = mkIdx * 4;

            if (mKeyType == WorkKeyTypeEnum.MACKEY) {
                mKeyBean.setTakRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
            } else if (mKeyType == WorkKeyTypeEnum.PINKEY) {
                realwKeyIdx += 1;
                mKeyBean.setTpkRealIndex(realwKeyIdx);
                LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
            } else if (mKeyType == WorkKeyTypeEnum.TDKEY) {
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
            result = NetsKeyUtil.writeWKeyByKek(dekIdx, mkCipherText, mkLen, realwKeyIdx, algorithmEnum);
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

    interface OnInputPinListener {

        /**
         * 按键事件回调接口
         *
         * @param key 按键键值
         */
        void onSendKey(byte key);

        /**
         * 输入PIN结果接口
         *
         * @param retCode 按键事件处理结果
         */
        void onInputResult(int retCode);
    }
}
