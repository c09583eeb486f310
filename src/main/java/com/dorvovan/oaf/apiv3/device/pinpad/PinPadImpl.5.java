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
package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl implements PinPad {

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
                        byte[] panBlock = cardNumber.getBytes();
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
                        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblock));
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
     * and on success it returns an array of nDataLength bytes.
     */
    @Override
    public byte[] accountEncrypt(int nDukptKeyIndex, DukptKeyModeEnum mode, byte[] data, int nDataLength, DesAlgorithmModeEnum desAlgMode, byte[] encodeData) {
        if (nDukptKeyIndex < 0 || nDukptKeyIndex > 100 || data == null) {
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
            byte[] encryData = new byte[nDataLength];
            // The input is zero-padded up to a multiple of 8. For example, 13 bytes give (13 + 7)
            // / 8 * 8 = 16, and 16 bytes stay 16.
            byte[] temp = new byte[(nDataLength + 7) / 8 * 8];
            System.arraycopy(data, 0, temp, 0, nDataLength);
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
     * index must be between 0 and PinPadUtils.MKEY_EXTERNAL_MAX_INDEX inclusive.
     */
    @Override
    public byte[] calHmac(int mWkeyindex, byte[] data) {
        if (data == null || data.length <= 0 || mWkeyindex < 0 || mWkeyindex > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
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
        if (nDukptKeyIndex > 100 || data == null || nDukptKeyIndex < 0 || macAlg == null
                || mode == null) {
            return null;
        }

        int nMkSk = 0;
        int nKeySet = 0;
        // Indexes 0 to 9 select nMkSk 0 with key set equal to the index. Indexes 10 and up select
        // nMkSk 1 with 10 taken off, so 15 gives nMkSk 1 and key set 5.
        if (nDukptKeyIndex < 10) {
            nMkSk = 0;
            nKeySet = nDukptKeyIndex;
        } else {
            nMkSk = 1;
            nKeySet = nDukptKeyIndex - 10;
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
        iRet = Ddi.ddi_dukpt_get_mac((byte) nMkSk, nKeySet, macAlgm, macm, data, data.length, result);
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
            doOnFinishGetPinPress();
            // The internal listener is cleared after it is told, so a second cancel does not
            // report -7004 to it again.
            if (mOnInputPinListener != null) {
                mOnInputPinListener.onInputResult(-7004);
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
            if (mIsSupportNewInterface) {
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
            return false;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * EXTERNAL makes cancelInput also cancel mExternalPinPad.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * IV used only when AUK processing runs in CBC mode.
     */
    private byte[] mIv;
    /**
     * Starts as false, which makes every gated native path return null or false.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Selects single-call CBC or chunked ECB in calcByAuk.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    /**
     * Internal callback for PIN entry. It gives a result code without a PIN block, plus each key
     * press.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte retCode);
    }

    private ExternalPinPad mExternalPinPad;

    /**
     * Cleared by cancelInput after it is told of the cancel.
     */
    private OnInputPinListener mOnInputPinListener;
    private OnPinPadInputListener mExOnInputPinListener;

    /**
     * Main algorithm switch read by the PIN, MAC, AUK and work-key methods. It defaults to DES.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    /**
     * Null until set. The DES DUKPT PIN path fills it with 2TDEA, while the AES DUKPT paths fail
     * when it is null.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    /**
     * Active master-key import. cancelLoadKey cancels it and clears it.
     */
    private ImportMkey mImportMkey;
}
