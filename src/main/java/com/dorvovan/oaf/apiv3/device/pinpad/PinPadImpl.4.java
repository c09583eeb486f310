/*
 * Implements PinPad operations on the built-in key store and PIN pad through native Ddi and
 * GeneralDdi calls, and hands work to ExternalPinPad when the pad type is EXTERNAL. Key records
 * are looked up in the database by logical index to find the real hardware slots for the master
 * key and each work key. The cipher mode and IV fields are shared state that steers both SM4
 * routines and the EPS PIN block request. The EPS methods run in order: EpsInputOnlinePin collects
 * a PIN and gives the caller's listener an open device handle, EpsCalPinBlock uses that handle to
 * get the block, and EpsClosePinpad closes it and cancels input.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;
import java.util.Arrays;

class PinPadImpl implements PinPad {

    /**
     * Gates the SM4 routines and the EPS PIN flow; while false they return null or an error
     * instead of calling the native key store.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Checked during EPS PIN entry: in DUKPT mode a missing key record is allowed, while other
     * modes need one.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * Chooses ECB or CBC in both SM4 routines, and sets the mode byte in the EpsCalPinBlock
     * request.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * EXTERNAL sends SM4 and MAC work to mExternalPinPad; any other value uses the built-in native
     * calls.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * Starting chaining value for CBC. The SM4 routines pass it as given, and EpsCalPinBlock adds
     * it to the request only when it is non-empty.
     */
    private byte[] mIv;
    private ExternalPinPad mExternalPinPad;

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
                    || mKeyId > 9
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
                        return null;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyId);
                    keyInfoBean = new KeyBean(mKeyId, mKeyId, 0);
                    dbUtils.addKey(keyInfoBean);
                } else {
                    dbUtils.close();
                    return null;
                }
                dbUtils.close();
            }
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
     * wkType. Padding and 512-byte chunking follow sm4ByMKey. Returns null on any failure.
     */
    private byte[] sm4ByWKey(int wkType, WorkKeyTypeEnum wKeyTypeEnum, byte[] data, int length, CalcModeEnum calcModeEnum) {
        // The external pad is used before any of the checks below, so those checks apply only to
        // the built-in key store.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(wkType, wKeyTypeEnum, data, length, calcModeEnum);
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
        KeyBean keyInfoBean = dbUtils.queryBymKeyIndex(wkType);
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
                    // The next chunk's IV is taken from the last 16 bytes of this chunk's output,
                    // both for encryption and for decryption.
                    iv = Arrays.copyOfRange(pcEncData, readLen - 16, readLen);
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

        byte[] kekData = new byte[512];
        kekData[0] = 0x01;
        kekData[1] = 0x00;
        kekData[2] = 0x01;
        kekData[3] = 0x01;
        kekData[4] = 0x02;
        kekData[5] = 0x00;
        kekData[6] = 0x02;
        kekData[7] = 0x00;
        // Only the low 8 bits of the real TPK slot fit in this byte.
        kekData[8] = (byte) pcEntIdx;
        kekData[9] = 0x03;
        kekData[10] = 0x00;
        kekData[11] = (byte) 0x01;
        kekData[12] = mCipherMode == CipherModeEnum.CBC ? (byte) 1 : 0;
        // offset counts the bytes in use and becomes the request length, e.g. ECB gives 13 + 3 + 6
        // = 22, and CBC with a 16-byte IV gives 13 + 3 + 16 + 3 + 6 = 41.
        int offset = 13;
        // In CBC with a non-empty IV, a field is inserted: marker 0x04, then the IV length as two
        // bytes from ByteUtils.short2ByteArrayHigh, then the IV bytes.
        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
            kekData[offset++] = 0x04;
            byte[] kekLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
            kekData[offset++] = kekLen[0];
            kekData[offset++] = kekLen[1];
            System.arraycopy(mIv, 0, kekData, offset, mIv.length);
            offset = offset + mIv.length;
        }
        kekData[offset++] = 0x05;
        kekData[offset++] = 0x00;
        kekData[offset++] = 0x06;

        // Copies exactly the first 6 bytes of pan into the request.
        System.arraycopy(pan, 0, kekData, offset, 6);
        offset = offset + 6;

        LogUtils.debug("kekLen:{} data:{}", offset, ByteUtils.byteArray2HexString(kekData));
        byte[] retData = new byte[128];
        int[] retLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x0B, 0x01, offset, kekData, retLen, retData);
        if (ret != 0) {
            ret = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
            return null;
        }

        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(retData));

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
}
