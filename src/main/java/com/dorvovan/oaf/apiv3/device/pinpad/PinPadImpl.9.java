/*
 * Implements the PinPad operations on top of the native Ddi driver: TR-31 key injection under a
 * master key, manual card number entry, and offline and online PIN entry. Key injection builds
 * tag-length-value command buffers and sends them through ddi_pinpad_deal_cmd. It then uses
 * DBUtils and KeyBean to record which physical slot each logical key index was written to. Online
 * PIN entry later reads that record to find the TPK slot, so a key must be injected before a PIN
 * can be encrypted under it. The fields mAlgMode, dukptAlgorithmModeEnum,
 * dukptAESGenerateKeyTypeEnum and mIsSupportNewInterface are shared by all calls and decide which
 * algorithm branch each call takes.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Package-private. An instance keeps its algorithm settings between calls, so its current mode
 * applies to every later injection and PIN request.
 */
class PinPadImpl implements PinPad {

    /**
     * When false, online PIN blocks come from ddi_pin_getonlinepinblock, and only DES mode yields
     * a block. When true, the inner-key path with calculatePinBlock or DukptUtils is used.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Decides whether injection first queries the key usage (DES and AES only) and how a logical
     * index maps to a slot. DUKPT instead splits indices into two groups of ten.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * Read only when mAlgMode is DUKPT and the new interface is enabled; it chooses the AES or DES
     * DUKPT PIN calculation.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Null until set. The DES DUKPT PIN path replaces null with DUKPT_MODE_KEY_TYPE_2TDEA and
     * keeps that value for later calls, while the AES DUKPT path fails if it is still null.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Used only when mPinPadTypeEnum is EXTERNAL, for offline PIN entry.
     */
    private ExternalPinPad mExternalPinPad;
    /**
     * EXTERNAL sends offline PIN entry to mExternalPinPad and makes inputCardNumber reject the
     * call.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * Must be true before inputCardNumber will start entry.
     */
    private boolean mIsHaveSetPinpadLayout;

    /**
     * Internal callback for the PIN and card-number entry routines. onInputResult carries the
     * driver's completion code (0 on success) and onSendKey carries each key press; the public
     * methods forward or translate these for their own listeners.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte key);
    }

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
                    return -1;
                } else {
                    // The response is parsed as TLV, and tag 0x21 holds the usage as a hex string
                    // whose first byte is taken. A missing or empty tag aborts with -1.
                    if (len[0] >= 4) {
                        byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        String tmpKeyUsage = (String) PinPadUtils.parseDealCmdTlvData(outData).get((byte) 0x21);
                        if (tmpKeyUsage != null) {
                            if (tmpKeyUsage.length() > 0) {

                                LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                                byte[] tdata = ByteUtils.hexString2ByteArray(tmpKeyUsage);
                                keyUsage = tdata[0];

                                LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                            } else {
                                LogUtils.debug("Query key usage failed");
                                return -1;
                            }

                        } else {
                            LogUtils.debug("Query key usage failed");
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
                if (keyUsage == 0x00) {
                    // tmk
                    keyBean.setmKeyIndex(keyIndex);
                    keyBean.setmKeyRealIndex(keyIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tmk,idx {}", keyIndex);
                } else if (keyUsage == 0x0E) {
                    // tpk
                    int tpkIndex = keyIndex * 4 + 1;
                    realIndex = tpkIndex;
                    keyBean.setTpkRealIndex(tpkIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tpk,idx {}", tpkIndex);
                } else if (keyUsage == 0x03) {
                    // tdk
                    int tdkIndex = keyIndex * 4 + 2;
                    realIndex = tdkIndex;
                    keyBean.setTdkRealIndex(tdkIndex);
                    isSaveKey = true;
                    LogUtils.debug("KeyUsage is tdk,idx {}", tdkIndex);
                } else if (keyUsage == 0x05 || keyUsage == 0x06 || keyUsage == 0x07 || keyUsage == 0x08 ||
                        keyUsage == 0x09 || keyUsage == 0x0A || keyUsage == 0x0B || keyUsage == 0x0C ||
                        keyUsage == 0x0D) {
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
                    String tmpTagValue = (String) PinPadUtils.parseDealCmdTlvData(outData).get((byte) 0x16);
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

                                LogUtils.debug("inputCardNumber cardno:{}", ByteUtils.byteArray2HexString(cardno));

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
                                byte[] cardNoBytes = cardNo.getBytes();
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(cardNoBytes));

                                String tmpPanBlock = ByteUtils.asciiByteArray2String(cardNoBytes);
                                // Takes the 12 digits before the last digit of the card number
                                // into bytes 2 to 7 of panBlock, leaving bytes 0 and 1 zero. For
                                // example, "1234567890123456" contributes "456789012345".
                                byte[] t = ByteUtils.hexString2ByteArray(tmpPanBlock.substring(tmpPanBlock.length() - 13, tmpPanBlock.length() - 1));
                                System.arraycopy(t, 0, panBlock, 2, 6);
                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock));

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
                                LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(outPinBlock));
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

}
