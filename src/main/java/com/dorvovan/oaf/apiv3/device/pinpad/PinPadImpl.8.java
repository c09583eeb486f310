/*
 * Implements the PinPad interface over the native Ddi pinpad driver, with an optional
 * ExternalPinPad for external devices. initExternalPinPadComm and initPinPad set up state that
 * later calls consult: the pinpad type, the communication device and the keyboard defaults. Each
 * key injection method opens the device, builds a buffer of records (one tag byte, two length
 * bytes, then the value), sends it through ddi_pinpad_deal_cmd with first argument 31 and a
 * sub-command number, then closes the device. The TR-31 injection path also records master and
 * real key indices through DBUtils as KeyBean entries.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import app.pinpad.comm.CommDevice;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

/**
 * Holds per-instance state only; every native call opens and closes its own device handle, so no
 * handle survives between calls.
 */
class PinPadImpl implements PinPad {
    // external pinpad reader obj
    private ExternalPinPad mExternalPinPad;
    // pinpad type, internal or external
    private PinPadTypeEnum mPinPadTypeEnum;
    //设定PINPAD布局
    private boolean mIsHaveSetPinpadLayout;
    /**
     * Defaults to DES and is read by the injection methods. AES changes one value byte in
     * injectKBPK, DES or AES enables the usage query and database record in injectTr31Key, and
     * DUKPT switches the slot numbering.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * Kept so that a later initPinPad(EXTERNAL) can rebuild the external reader over the same
     * device when no reader exists yet.
     */
    private CommDevice mCommInterface = null;
    /**
     * Set by initPinPadSecureKeyEntry to 16, 32 or 48, depending on the requested entry length.
     */
    private int mKeyComponentLen = 32;
    /**
     * Key index last accepted by initPinPadSecureKeyEntry; the injectTr31Key parameter of the same
     * name hides this field inside those methods.
     */
    private int mKeyIndex = 0;
    /**
     * initPinPad resets these three to RANDOM, CLEAR and INVISIBLE.
     */
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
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
    public int initPinPad(PinPadTypeEnum e_mode) {
        // A null type is rejected with -2 before any state changes.
        if (null == e_mode) {
            return -2;
        }
        // Every init resets the layout flag and keyboard modes, so custom settings must be applied
        // again afterwards.
        mIsHaveSetPinpadLayout = false;
        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;
        this.mPinPadTypeEnum = e_mode;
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
        // Both the array length and keyLen must lie in 8..32 and keyIndex in 0..9; anything else
        // gives -2 without opening the device.
        if (keyData == null || keyData.length < 8 || keyData.length > 32 ||
                keyLen > 32 || keyLen < 8 || keyIndex < 0 || keyIndex > 9) {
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
    public int injectTr31Key(int keyIndex, int mKeyIndex, byte[] keyData, byte[] kcv) {
        // Empty key data or a negative index gives -2.
        if (keyData == null || keyData.length <= 0 ||
                keyIndex < 0 || mKeyIndex < 0) {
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
                                (byte) ByteUtils.hexString2ByteArray(tmpKeyUsage)[0];
                        LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                    } else {
                        LogUtils.debug("Query key usage failed");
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
                if (mKeyIndex < 10) {
                    pCmdData[nOffset++] = 0x00;
                } else {
                    pCmdData[nOffset++] = 0x01;
                }
            } else {
                pCmdData[nOffset++] = 0;
            }
            // The stored record for this master index is loaded so that only the matching
            // real-index field is updated; a missing one starts as KeyBean(mKeyIndex, mKeyIndex,
            // 0).
            DBUtils dbHelper = new DBUtils();
            KeyBean keyBean = dbHelper.queryBymKeyIndex(mKeyIndex);
            if (keyBean == null) {
                keyBean = new KeyBean(mKeyIndex, mKeyIndex, 0);
            }
            pCmdData[nOffset++] = 0x12;
            pCmdData[nOffset++] = 0x00;
            pCmdData[nOffset++] = 0x01;
            boolean needAddKey = false;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIndex < 10) {
                    pCmdData[nOffset++] = (byte) mKeyIndex;
                } else {
                    pCmdData[nOffset++] = (byte) (mKeyIndex - 10);
                }
            } else {
                // For DES or AES the slot comes from master index n and the queried usage: 0x00
                // keeps n, 0x03 gives 4n+2, 0x0E gives 4n+1, and 0x05..0x0D give 4n. For example,
                // n = 5 with usage 0x03 gives slot 22, stored as the TDK real index.
                if (keyUsage == 0) {
                    needAddKey = true;
                    keyBean.setmKeyIndex(mKeyIndex);
                    keyBean.setmKeyRealIndex(mKeyIndex);
                    LogUtils.debug("KeyUsage is tmk,idx {}", mKeyIndex);
                } else if (keyUsage == 0x03) {
                    needAddKey = true;
                    // The parameter itself is rewritten, so the slot byte written below is the
                    // derived value and not the caller's index.
                    mKeyIndex *= 4;
                    mKeyIndex += 2;
                    keyBean.setTdkRealIndex(mKeyIndex);
                    LogUtils.debug("KeyUsage is tdk,idx {}", mKeyIndex);
                } else if (keyUsage == 0x0E) {
                    needAddKey = true;
                    mKeyIndex *= 4;
                    mKeyIndex += 1;
                    keyBean.setTpkRealIndex(mKeyIndex);
                    LogUtils.debug("KeyUsage is tpk,idx {}", mKeyIndex);
                } else if (keyUsage == 0x05 ||
                        keyUsage == 0x06 ||
                        keyUsage == 0x07 ||
                        keyUsage == 0x08 ||
                        keyUsage == 0x09 ||
                        keyUsage == 0x0A ||
                        keyUsage == 0x0B ||
                        keyUsage == 0x0C ||
                        keyUsage == 0x0D) {
                    needAddKey = true;
                    mKeyIndex *= 4;
                    mKeyIndex += 0;
                    keyBean.setTakRealIndex(mKeyIndex);
                    LogUtils.debug("KeyUsage is tak,idx {}", mKeyIndex);
                }
                // Any other usage leaves needAddKey false and sends the master index unchanged.
                pCmdData[nOffset++] = (byte) mKeyIndex;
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
    public int injectTr31Key(int keyIndex, int mKeyIndex, byte[] keyData, byte[] kcv, byte[] mData) {
        if (keyData == null || keyData.length <= 0 ||
                keyIndex < 0 || mKeyIndex < 0) {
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
                if (mKeyIndex < 10) {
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
                if (mKeyIndex < 10) {
                    pCmdData[nOffset++] = (byte) mKeyIndex;
                } else {
                    pCmdData[nOffset++] = (byte) (mKeyIndex - 10);
                }
            } else {
                pCmdData[nOffset++] = (byte) mKeyIndex;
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
                    dbHelper.addKey(new KeyBean(mKeyIndex, mKeyIndex, 0));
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

}
