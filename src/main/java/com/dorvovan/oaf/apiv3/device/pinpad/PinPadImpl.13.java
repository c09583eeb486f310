/*
 * Loads keys into the pin pad by packing arguments into byte buffers of tag-length-value fields,
 * or by calling the key store directly, and handing them to the Ddi layer. A KeyBean table kept
 * through DBUtils records which master keys and work keys exist. Each operation checks its inputs
 * first and returns a negative code for bad arguments. It then opens a device or the inner key
 * store, issues one command, closes it and maps the result to 0 or a negative code. The instance
 * fields hold settings shared across calls: the algorithm and cipher mode, the CBC vector mIv, the
 * pin pad type that sends some writes to mExternalPinPad, and the flag that picks between the two
 * master key paths.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

/**
 * Settings default to DES, ECB, no IV and a null pin pad type, which every check treats as not
 * EXTERNAL. The methods shown only read these fields, except mIv, which writeAesWkey may replace.
 */
class PinPadImpl implements PinPad {

    /**
     * When false, writeMKey takes the older path that injects at an index from
     * PinPadUtils.getRealIndex. writeAesWkey and writeKek then refuse with -7001 any master index
     * not already in the database instead of probing the key store for it.
     */
    private boolean mIsSupportNewInterface = false;

    /**
     * Read by writeMKey: the older path rejects SM4, and the newer path passes the mode with the
     * key length to getAlgrithmValue.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * Only CBC changes behaviour: writeAesWkey then sets the mode value in tag 5 to 1 and appends
     * the IV in tag 9.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    /**
     * Only compared against EXTERNAL; any other value, including null, uses the built-in key
     * store.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * Used only by writeMKey, and only when the pin pad type is EXTERNAL.
     */
    private ExternalPinPad mExternalPinPad;

    /**
     * CBC initialization vector shared by writeAesWkey, writeBseedKey and writeGkmKey.
     * writeAesWkey replaces a null or shorter-than-8 value with eight zero bytes and sends only
     * its first 8 bytes.
     */
    private byte[] mIv;

    /**
     * Loads an initial key and its KSN through command 30, sub-code 2. Returns -2 for null
     * arguments or a keyType above 19, -7999 when the device cannot be opened, and otherwise 0 or
     * -1 from the command result.
     */
    @Override
    public int usInjectCipherKey(int keyType, DukptKeyTypeEnum ipekFlag, DukptAESGenerateKeyTypeEnum aesGkFlag, byte[] ipekKey, byte[] ksnKey) {
        if (keyType > 19 || ipekFlag == null || aesGkFlag == null || ipekKey == null || ksnKey == null) {
            LogUtils.error("Parameters error");
            return -2;
        } else {
            // indexes 0..9 belong to group 0, indexes 10..19 to group 1
            int tawKeyIdx;
            // Example: keyType 13 becomes group 1 with index 3, while keyType 4 stays index 4 in
            // group 0.
            if (keyType < 10) {
                tawKeyIdx = keyType;
                keyType = 0;
            } else {
                tawKeyIdx = keyType - 10;
                keyType = 1;
            }
            int[] ddiPinPadHandle = new int[10];
            int ret = 0;
            ret = Ddi.ddi_pinpad_opendevice(0, ddiPinPadHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, ddiPinPadHandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
            } else {
                // The fixed fields take 19 bytes before the IPEK and 3 bytes before the KSN, so
                // the 64 extra bytes leave room for an IPEK of up to 42 bytes.
                byte[] ddiBuffer = new byte[ksnKey.length + 64];
                // Each field is a one-byte tag, a two-byte length (0, 1 for single-byte values)
                // and the value. Tags 16 to 19 carry the group, the index, the AES generation flag
                // and the key kind.
                ddiBuffer[0] = (byte) 16;
                ddiBuffer[1] = (byte) 0;
                ddiBuffer[2] = (byte) 1;
                ddiBuffer[3] = (byte) keyType;
                ddiBuffer[4] = (byte) 17;
                ddiBuffer[5] = (byte) 0;
                ddiBuffer[6] = (byte) 1;
                ddiBuffer[7] = (byte) tawKeyIdx;
                ddiBuffer[8] = (byte) 18;
                ddiBuffer[9] = (byte) 0;
                ddiBuffer[10] = (byte) 1;
                ddiBuffer[11] = (byte) aesGkFlag.getValue();
                ddiBuffer[12] = (byte) 19;
                ddiBuffer[13] = (byte) 0;
                ddiBuffer[14] = (byte) 1;
                // IPEK is sent as 1; every other DukptKeyTypeEnum value is sent as 2.
                ddiBuffer[15] = (byte) (ipekFlag == DukptKeyTypeEnum.IPEK ? 1 : 2);
                ddiBuffer[16] = (byte) 20;
                ddiBuffer[17] = (byte) 0;
                ddiBuffer[18] = (byte) ipekKey.length;
                System.arraycopy(ipekKey, 0, ddiBuffer, 19, ipekKey.length);
                // ddiBufferLen now points just past the IPEK; for example, a 16-byte IPEK puts tag
                // 21 at offset 35.
                int ddiBufferLen = 19 + ipekKey.length;
                ddiBuffer[ddiBufferLen++] = (byte) 21;
                // Unlike the IPEK, the KSN length fills both length bytes from
                // short2ByteArrayHigh. With a 16-byte IPEK and a 10-byte KSN the total sent is 35
                // + 3 + 10 = 48.
                byte[] ksnlen = ByteUtils.short2ByteArrayHigh((short) ksnKey.length);
                ddiBuffer[ddiBufferLen++] = ksnlen[0];
                ddiBuffer[ddiBufferLen++] = ksnlen[1];
                System.arraycopy(ksnKey, 0, ddiBuffer, ddiBufferLen, ksnKey.length);
                ddiBufferLen += ksnKey.length;
                LogUtils.debug("DataLen:{}", ddiBufferLen);
                byte[] getReturn = new byte[128];
                int[] actRcvBufLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(ddiPinPadHandle[0], 30, 2, ddiBufferLen, ddiBuffer, actRcvBufLen, getReturn);
                LogUtils.debug("deal cmd ret:{} outLen:{}", ret, actRcvBufLen[0]);
                // The device is closed whether or not the command succeeded, and the reply in
                // getReturn is never examined.
                Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                return ret == 0 ? 0 : -1;
            }
            // Reached only when opening the device failed.
            return -7999;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String usInjectRsaPK(byte[] rsaPk) {
        // Sends the public key under tag 1 with command 30, sub-code 1, then parses the TLV reply.
        // It returns the values of tags 2 and 3 joined by the 0x1C file-separator character. It
        // returns null for empty input, a failed open or a nonzero command result.
        if (rsaPk == null || rsaPk.length == 0) {
            LogUtils.error("pk data is null");
            return null;
        } else {
            LogUtils.debug("usInjectRsaPK pk.length:{}", rsaPk.length);
            int[] ddiPinPadHandle = new int[10];
            int ret = 0;
            ret = Ddi.ddi_pinpad_opendevice(0, ddiPinPadHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, ddiPinPadHandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return null;
            } else {
                // Three header bytes come before the key: tag 1 and a two-byte length. A 270-byte
                // key therefore gives a 273-byte buffer, and all of it is sent.
                byte[] ddiBuffer = new byte[rsaPk.length + 3];
                byte[] rsaPkLen = ByteUtils.short2ByteArrayHigh((short) rsaPk.length);
                int ddiBufferOffset = 0;
                ddiBuffer[ddiBufferOffset++] = (byte) 1;
                ddiBuffer[ddiBufferOffset++] = rsaPkLen[0];
                ddiBuffer[ddiBufferOffset++] = rsaPkLen[1];
                System.arraycopy(rsaPk, 0, ddiBuffer, ddiBufferOffset, rsaPk.length);
                ddiBufferOffset = ddiBufferOffset + rsaPk.length;
                LogUtils.debug("DataLen:{} data:{}", ddiBufferOffset, ByteUtils.byteArray2HexString(ddiBuffer));
                byte[] getReturn = new byte[512];
                int[] actRcvBufLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(ddiPinPadHandle[0], 30, 1, ddiBufferOffset, ddiBuffer, actRcvBufLen, getReturn);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{} outLen:{}", ret, actRcvBufLen[0]);
                // The device is closed on both outcomes before the reply is parsed from getReturn.
                Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                if (ret == 0) {
                    // Only the actRcvBufLen[0] bytes the command reported are parsed, not the
                    // whole 512-byte buffer.
                    byte[] outData = Arrays.copyOfRange(getReturn, 0, actRcvBufLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> parseData = PinPadUtils.parseDealCmdTlvData(outData);
                    return parseData.get((byte) 2) + "\u001C" + parseData.get((byte) 3);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writeAesWkey(int mKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, byte[] wKey, int wKeyLen) {
        // Writes a work key encrypted under master key mKeyIdx through command 21, sub-code 2. It
        // records the slot in the master's KeyBean only when the command succeeds. Returns -2 for
        // a missing key or negative index, -7008 for a bad length, -7002 for an index at or above
        // MKEY_EXTERNAL_MAX_INDEX, and -7001 for an unknown master. Returns -1 for any other
        // failure, including a thrown Exception, NoSuchMethodError or UnsatisfiedLinkError.
        try {
            if (wKey != null && wKey.length > 0 && mKeyIdx >= 0) {
                // wKeyLen must be a positive multiple of 8 no longer than wKey. For example, 16
                // passes, 12 fails the modulus test, and 24 fails against a 16-byte array.
                if (wKeyLen > 7 && wKeyLen % 8 <= 0 && wKeyLen <= wKey.length) {
                    if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                        return -7002;
                    } else {
                        LogUtils.debug("writeWKey keyLen {},keyType {}", wKeyLen, workKeyTypeEnum);
                        int wKeyIdx;
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        // No database row exists for this master key. With the newer interface the
                        // key store is probed, and if the key is present a row mapping the index
                        // to itself is added so later calls find it.
                        if (keyBean == null) {
                            if (!mIsSupportNewInterface) {
                                dbUtils.close();
                                return -7001;
                            }

                            int chkRet = -1;
                            Ddi.ddi_innerkey_open();
                            chkRet = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                            Ddi.ddi_innerkey_close();
                            if (chkRet == 0) {
                                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                                // Real index equals the logical index here, matching how writeMKey
                                // records keys on its newer path.
                                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                                dbUtils.addKey(keyBean);
                            } else {
                                dbUtils.close();
                                return -7001;
                            }
                        }
                        int ret;
                        Ddi.ddi_innerkey_open();
                        // Four slots per master keep the work keys of different masters apart:
                        // MACKEY +0, PINKEY +1, TDKEY +2, any other type +3. Master 5 uses slots
                        // 20 to 23, so its PINKEY lands at 21.
                        if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                            wKeyIdx = mKeyIdx * 4 + 0;
                            // Setting the real index changes only the in-memory bean; it reaches
                            // the database only through addKey after a successful command.
                            keyBean.setTakRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tak,idx {}", wKeyIdx);
                        } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                            wKeyIdx = mKeyIdx * 4 + 1;
                            keyBean.setTpkRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tpk,idx {}", wKeyIdx);
                        } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                            wKeyIdx = mKeyIdx * 4 + 2;
                            keyBean.setTdkRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tdk,idx {}", wKeyIdx);
                        } else {
                            wKeyIdx = mKeyIdx * 4 + 3;
                            keyBean.setTekRealIndex(wKeyIdx);
                            LogUtils.debug("wKey is tek,idx {}", wKeyIdx);
                        }
                        int[] ddiPinPadHandle = new int[10];
                        ret = Ddi.ddi_pinpad_opendevice(0, ddiPinPadHandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        if (ret != 0) {
                            dbUtils.close();
                            return -1;
                        } else {
                            // The fields around the key take 42 bytes, or 53 with the IV, which
                            // bounds wKeyLen at 459 bytes in CBC mode.
                            byte[] ddiBuffer = new byte[512];
                            int ddiBufferOffset = 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;//0x01
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            // Tag 1 carries the master's real index from its KeyBean rather than
                            // mKeyIdx, since the older writeMKey path stores masters at a remapped
                            // index.
                            ddiBuffer[ddiBufferOffset++] = (byte) keyBean.getmKeyRealIndex();
                            ddiBuffer[ddiBufferOffset++] = (byte) 2;//0x02
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 5;// 0x05
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            // Tag 5 carries the mode: 1 for CBC, 0 for every other mode.
                            if (mCipherMode == CipherModeEnum.CBC) {
                                ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            } else {
                                ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            }
                            ddiBuffer[ddiBufferOffset++] = (byte) 6;//0x06
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            ddiBuffer[ddiBufferOffset++] = (byte) wKeyIdx;
                            ddiBuffer[ddiBufferOffset++] = (byte) 7;//0x07
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) 1;
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            // Tag 8 is the only field here whose length comes from
                            // short2ByteArrayHigh. Only the first wKeyLen bytes of wKey are
                            // copied, so a longer array is accepted.
                            ddiBuffer[ddiBufferOffset++] = (byte) 8;//0x08
                            byte[] wKeyLenBuffer = ByteUtils.short2ByteArrayHigh((short) wKeyLen);
                            ddiBuffer[ddiBufferOffset++] = wKeyLenBuffer[0];
                            ddiBuffer[ddiBufferOffset++] = wKeyLenBuffer[1];
                            System.arraycopy(wKey, 0, ddiBuffer, ddiBufferOffset, wKeyLen);
                            ddiBufferOffset = ddiBufferOffset + wKeyLen;
                            if (mCipherMode == CipherModeEnum.CBC) {
                                // A missing or short IV is replaced by eight zero bytes and kept
                                // in mIv, so later CBC calls and writeBseedKey and writeGkmKey see
                                // it too.
                                if (mIv == null || mIv.length < 8) {
                                    mIv = new byte[8];
                                    Arrays.fill(mIv, (byte) 0);
                                }
                                ddiBuffer[ddiBufferOffset++] = (byte) 9;
                                ddiBuffer[ddiBufferOffset++] = (byte) 0;
                                ddiBuffer[ddiBufferOffset++] = (byte) 8;
                                System.arraycopy(mIv, 0, ddiBuffer, ddiBufferOffset, 8);
                                ddiBufferOffset = ddiBufferOffset + 8;
                            }
                            byte[] keycheckValue = new byte[16];
                            Arrays.fill(keycheckValue, (byte) 0);
                            // Tag 10 always sends 16 zero bytes as the check value field.
                            ddiBuffer[ddiBufferOffset++] = (byte) 10;
                            ddiBuffer[ddiBufferOffset++] = (byte) 0;
                            ddiBuffer[ddiBufferOffset++] = (byte) keycheckValue.length;
                            System.arraycopy(keycheckValue, 0, ddiBuffer, ddiBufferOffset, keycheckValue.length);
                            ddiBufferOffset = ddiBufferOffset + keycheckValue.length;
                            LogUtils.debug("wk Len:{}", ddiBufferOffset);
                            byte[] getReturn = new byte[256];
                            int[] actRcvBufLen = new int[1];
                            // For a 16-byte key without CBC, the length passed here is 42 + 16 =
                            // 58.
                            ret = Ddi.ddi_pinpad_deal_cmd(ddiPinPadHandle[0], 21, 2, ddiBufferOffset, ddiBuffer, actRcvBufLen, getReturn);
                            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(getReturn));
                            if (ret == 0) {
                                // Only after success is the bean, now carrying the new slot index,
                                // saved.
                                dbUtils.addKey(keyBean);
                                dbUtils.close();
                                ret = Ddi.ddi_pinpad_closedevice(0, ddiPinPadHandle);
                                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                                return 0;
                            } else {
                                dbUtils.close();
                                return -1;
                            }
                        }
                    }
                } else {
                    return -7008;
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Checks the seed key and its decrypting master index, then passes the decrypting index,
     * target index, key bytes and the shared mIv to NetsKeyUtil.writeBseedKey and returns its
     * result. keyDataLen is only checked; the whole keyData array is passed on. Other results are
     * -2, -7002, -7008, -5 for an external pin pad, or -1 when an error is thrown.
     */
    @Override
    public int writeBseedKey(int keyIdx, byte[] keyData,  int keyDataLen, int decMKey) {
        try {
            if (keyData != null && keyData.length > 0 && keyIdx >= 0 && decMKey>=0) {
                // Equal indexes are rejected along with indexes at or above
                // MKEY_EXTERNAL_MAX_INDEX.
                if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKey >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || keyIdx == decMKey) {
                    return -7002;
                } else {
                    if (keyDataLen > 7 && keyDataLen % 8 <= 0 && keyDataLen <= keyData.length) {
                        LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}", keyIdx, keyDataLen, decMKey);
                        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                            return -5;
                        } else {
                            // mIv is passed as it stands; no zero-vector default is applied here,
                            // unlike in writeAesWkey.
                            return NetsKeyUtil.writeBseedKey(decMKey, keyIdx, keyData, mIv);
                        }
                    } else {
                        return -7008;
                    }
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * Uses the same checks and return codes as writeBseedKey and ends in NetsKeyUtil.writeGkmKey,
     * with the decrypting index first and the shared mIv last.
     */
    @Override
    public int writeGkmKey(int keyIdx, byte[] keyData, int keyDataLen, int decMKey) {
        try {
            if (keyData != null && keyData.length > 0 && keyIdx >= 0 && decMKey>=0) {
                if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKey >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || keyIdx == decMKey) {
                    return -7002;
                } else {
                    if (keyDataLen > 7 && keyDataLen % 8 <= 0 && keyDataLen <= keyData.length) {
                        LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}", keyIdx, keyDataLen, decMKey);
                        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                            return -5;
                        } else {
                            return NetsKeyUtil.writeGkmKey(decMKey, keyIdx, keyData, mIv);
                        }
                    } else {
                        return -7008;
                    }
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Writes a key-encryption key at kekIdx, decrypted by master decMKeyIdx. After the shared
     * checks it finds the master's real index in the database, probing the key store if needed,
     * and calls NetsKeyUtil.writeKek. On success it records kekIdx as a row mapping to itself.
     * Returns -2, -7002, -7008, -5 for an external pin pad, -7001 for an unknown master and -1 on
     * other failures.
     */
    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData != null && keyData.length > 0 && kekIdx >= 0 && decMKeyIdx >=0) {
                if (kekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == decMKeyIdx) {
                    return -7002;
                } else {
                    if (keyDataLen > 7 && keyDataLen % 8 <= 0 && keyDataLen <= keyData.length) {
                        LogUtils.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}", kekIdx, keyDataLen, decMKeyIdx, algorithmEnum);
                        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                            return -5;
                        } else {
                            DBUtils dbUtils = new DBUtils();
                            int decMKRealIdx;
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
                            if (keyBean == null) {
                                if (!mIsSupportNewInterface) {
                                    dbUtils.close();
                                    return -7001;
                                }
                                int chkRet = -1;
                                Ddi.ddi_innerkey_open();
                                chkRet = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                                Ddi.ddi_innerkey_close();
                                if (chkRet == 0) {
                                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                                    keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                                    dbUtils.addKey(keyBean);
                                } else {
                                    dbUtils.close();
                                    return -7001;
                                }
                            }
                            // This check matters only when the row already existed, because the
                            // missing-row branch above has already returned when the flag is
                            // false.
                            if (!mIsSupportNewInterface) {
                                LogUtils.error("不支持新接口");
                                return -1;
                            }
                            // NetsKeyUtil receives the real index, so a master stored at a
                            // remapped index by the older writeMKey path is still found.
                            decMKRealIdx = keyBean.getmKeyRealIndex();
                            if (NetsKeyUtil.writeKek(kekIdx, keyData, keyDataLen, decMKRealIdx, algorithmEnum) == 0) {
                                // Recording the KEK as a row lets queryBymKeyIndex find it later,
                                // so it can serve as the master for writeAesWkey or another
                                // writeKek call.
                                KeyBean kekBean = new KeyBean(kekIdx, kekIdx, 0);
                                dbUtils.addKey(kekBean);
                                dbUtils.close();
                                return 0;
                            }
                            return -1;
                        }
                    } else {
                        return -7008;
                    }
                }
            } else {
                return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen) {
        // Writes a plain master key. Returns -2 for missing data or negative arguments, -7002 for
        // an index at or above MKEY_EXTERNAL_MAX_INDEX, and -7008 unless keyDataLen is a multiple
        // of 8 between 8 and keyData.length. It then sends the key to the external pin pad, or to
        // the built-in key store on one of two paths, and adds a database row after a built-in
        // success.
        if (keyData != null && keyData.length > 0 && mKeyIdx >= 0 && keyDataLen >= 0) {
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            } else {
                // Example with a 24-byte array: lengths 8, 16 and 24 pass, 20 fails the modulus
                // test, and 32 exceeds the array.
                if (keyDataLen > keyData.length || keyDataLen < 8 || keyDataLen % 8 > 0) {
                    return -7008;
                }
                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    // Only the first keyDataLen bytes go to the external pin pad. Its result is
                    // returned unchanged and no database row is written.
                    int result = mExternalPinPad.writeMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
                    LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, result);
                    return result;
                } else {
                    try {
                        if (!mIsSupportNewInterface) {
                            // The older path has no SM4 branch and fails at once.
                            if (mAlgMode == AlgorithmModeEnum.SM4) {
                                return -1;
                            } else {
                                // An 8-byte key is type 0 and any longer key is type 1.
                                // getRealIndex maps type and index to the stored slot, which the
                                // row then keeps as the real index.
                                int keyType = keyDataLen == 8 ? 0 : 1;
                                int ret = Ddi.ddi_innerkey_open();
                                if (ret != 0) {
                                    LogUtils.debug("ddi_innerkey_open {}", ret);
                                    return -1;
                                }
                                int mKeyRealIdx = PinPadUtils.getRealIndex(0, keyType, mKeyIdx);
                                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, mKeyRealIdx);
                                // Here the whole keyData array is passed rather than its first
                                // keyDataLen bytes.
                                ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, keyData);
                                Ddi.ddi_innerkey_close();
                                if (ret == 0) {
                                    DBUtils dbUtils = new DBUtils();
                                    KeyBean keyBean = new KeyBean(mKeyIdx, mKeyRealIdx, 0);
                                    dbUtils.addKey(keyBean);
                                    dbUtils.close();
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        } else {
                            int ret = Ddi.ddi_innerkey_open();
                            LogUtils.debug("open result:{}", ret);
                            if (ret != 0) {
                                LogUtils.debug("ddi_innerkey_open {}", ret);
                                return -1;
                            }
                            // The newer path stores the key at mKeyIdx itself. It passes
                            // keyDataLen explicitly, along with the algorithm code from
                            // getAlgrithmValue for mAlgMode and that length.
                            ret = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode, keyDataLen), mKeyIdx, keyData, keyDataLen);
                            LogUtils.debug("inject mk result:{}", ret);
                            Ddi.ddi_innerkey_close();
                            if (ret == 0) {
                                DBUtils dbUtils = new DBUtils();
                                // Logical and real index are equal on this path, matching the rows
                                // writeAesWkey and writeKek add themselves after probing.
                                KeyBean keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                                dbUtils.addKey(keyBean);
                                dbUtils.close();
                                return 0;
                            } else {
                                return -1;
                            }
                        }
                    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
            }
        } else {
            return -2;
        }
    }

}
