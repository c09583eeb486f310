/*
 * Encrypts and decrypts data with stored work keys and handles DUKPT key injection, KSN reads,
 * encryption, decryption and deletion, mostly through native Ddi calls. Callers pass logical key
 * indices, which become hardware indices in one of two ways. Work-key calls look up a KeyBean in
 * the DBUtils store and take the real index for the requested key type. DUKPT calls split the
 * index into a group and a slot. The algorithm, cipher mode, IV, DUKPT algorithm, AES
 * key-generation type and interface-support fields are shared state read by the injection and
 * DUKPT methods, so they must be set before those calls. Each native session is opened and closed
 * within one method, and the DUKPT methods report failure as null or a negative code.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrHkey;
import java.util.Arrays;

class PinPadImpl implements PinPad {

    /**
     * Gates every DUKPT method except dukptDeleteKey. While it is false, those methods return null
     * or -1 without touching the device.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Only EXTERNAL is tested, in desByWKey, to route the call to mExternalPinPad. Any other
     * value, including null, uses the internal key store.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * mAlgMode and mCipherMode decide the flag bytes that dukptCipherKeyInject sends. They also
     * fix the IV length it expects: 16 bytes for AES or SM4, 8 bytes otherwise.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * In ECB mode, or while this is null, dukptCipherKeyInject replaces it with a new zeroed array
     * of the block size, and that array then stays in this field for later calls.
     */
    private byte[] mIv;
    /**
     * AES sends DUKPT work through DukptUtils or N5SDukptUtils, and any other value uses the
     * native Ddi dukpt calls. It also sets the KSN length used in dukptKeyInject.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * The AES paths of inject and encrypt need this to be non-null, and so does dukptDecryptV2;
     * while it is null they fail.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private ExternalPinPad mExternalPinPad;

    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum WorkKeyTypeEnum, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum CalcModeEnum) {
        // External pin pads receive the call before any argument checks, so the null and length
        // checks below never apply to them.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, WorkKeyTypeEnum, data, dataLen, keyMode, CalcModeEnum);
        }
        byte[] output;
        // KEY_ALL is handed to the overload without a key mode, also before the argument checks
        // run.
        if (keyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(mKeyIdx, WorkKeyTypeEnum, data, dataLen, CalcModeEnum);
        }
        if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null || CalcModeEnum == null) {
            return null;
        }
        // A dataLen larger than the array is refused. A smaller one uses only the first dataLen
        // bytes.
        if (dataLen > data.length) {
            return null;
        }
        // 对于DES而言，补位后数据的长度必须为8的倍数
        byte[] tmpData = new byte[(dataLen + 7) / 8 * 8];
        // tmpData is dataLen rounded up to a multiple of 8 and zero-filled past the copied bytes.
        // For example, dataLen 13 gives 16 bytes with three trailing zeros. dataLen 0 gives an
        // empty buffer, so the loop never runs, ret stays -1 and null is returned.
        System.arraycopy(data, 0, tmpData, 0, dataLen);
        DBUtils dbUtils = new DBUtils();
        // The caller's index names a row in the key store. The store is closed right after the
        // lookup, and a missing row yields null.
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }
        // The output is the same size as the padded input, so a successful result is always a
        // multiple of 8 bytes long.
        output = new byte[tmpData.length];
        int realIdx;
        // Any key type other than MACKEY, TDKEY or PINKEY, including null, falls through to the
        // TEK real index.
        if (WorkKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        } else if (WorkKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        } else if (WorkKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            realIdx = keyBean.getTpkRealIndex();
        } else {
            realIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("realIdx {}", realIdx);

        // The inner-key session opened here is closed after the loop, whether every block
        // succeeded or not.
        Ddi.ddi_innerkey_open();
        int ret = -1;
        // process the data in blocks of at most 512 bytes
        for (int i = 0; i < (tmpData.length + 511) / 512; i++) {

            // Blocks are at most 512 bytes. For example, 1200 padded bytes give (1200+511)/512 = 3
            // blocks of 512, 512 and 176 bytes, and each result is written back at offset i*512.
            int dataLen1 = 512;
            if (i * 512 + 512 > tmpData.length) {
                dataLen1 = tmpData.length - i * 512;
            }
            byte[] tmpData1 = Arrays.copyOfRange(tmpData, i * 512, i * 512 + dataLen1);

            StrHkey hkey = new StrHkey();
            hkey.setIndata(tmpData1);
            hkey.setLen(dataLen1);
            // KEY_FIRST sends half 0 and any other mode that reaches here sends 1; the area is
            // always 1.
            hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            hkey.setArea(1);
            hkey.setIndex(realIdx);

            if (CalcModeEnum == com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum.ENCRYPT) {
                ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            if (ret == 0) {
                System.arraycopy(hkey.getOutdata(), 0, output, i * 512, dataLen1);
            } else {
                // The first failing block stops the loop with its non-zero ret, so the partly
                // filled output is dropped and null is returned.
                break;
            }
        }

        Ddi.ddi_innerkey_close();

        if (ret == 0) {
            return output;
        } else {
            return null;
        }
    }

    /**
     * 注入DUKPT密钥
     *
     * @param mKeyIdx         DUKPT密钥索引<br/>
     * @param decKey          解密主密钥索引<br/>
     * @param WorkKeyTypeEnum 解密密钥类型 <br/>
     * @param keyTypeEnum     DUKPT密钥类型<br/>
     * @param CalcModeEnum    数据运算模式<br/>
     * @param key             DUKPT密钥 <b>注：</b>数据长度必须为16或24<br>
     * @param ksn             ksn <b>注：</b>不足10字节时左补0xFF <br>
     * @return 0-成功 非0-失败
     */
    @Override
    public int dukptCipherKeyInject(int mKeyIdx, int decKey, WorkKeyTypeEnum WorkKeyTypeEnum, DukptKeyTypeEnum keyTypeEnum,
                                    CalcModeEnum CalcModeEnum, byte[] key, byte[] ksn) {
        // Return codes: -2 for bad arguments or a wrong IV length; -1 for no new interface, a
        // failed command or a caught error; -7002 for an index above 100; -7001 for a missing
        // decryption-key row; -7999 for an unsupported cipher mode or a failed device open; 0 for
        // success.
        if (mKeyIdx < 0 || keyTypeEnum == null || decKey < 0 || key == null || ksn == null || CalcModeEnum == null) {
            return -2;
        }
        try {
            int length = key.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}",
                    mKeyIdx, decKey, keyTypeEnum, length);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}",
                    WorkKeyTypeEnum, CalcModeEnum, ByteUtils.byteArray2HexString(ksn));
            // only 16 or 24 byte dukpt keys can be injected
            if (length != 16 && length != 24) {
                LogUtils.debug("Key length error");
                return -2;
            }
            // new interface only
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > 100) {
                return -7002;
            }
            // algorithm flags
            byte[] algFlags = new byte[4];
            Arrays.fill(algFlags, (byte) 0);
            // Flag byte 3 comes from mAlgMode: AES gives 0x04, SM4 gives 0x03, anything else 0x00.
            // Byte 1 always stays zero.
            if (mAlgMode == AlgorithmModeEnum.AES) {
                algFlags[3] = (byte) 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                algFlags[3] = (byte) 0x03;
            } else {
                algFlags[3] = (byte) 0x00;
            }
            // Byte 0 combines mCipherMode with the calculation mode: ECB encrypt gives 0x00, ECB
            // decrypt 0x80, CBC encrypt 0x40 and CBC decrypt 0xC0.
            if (mCipherMode == CipherModeEnum.ECB) {
                if (CalcModeEnum == com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum.DECRYPT) {
                    algFlags[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (CalcModeEnum == com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum.ENCRYPT) {
                    algFlags[0] = (byte) 0x40;
                } else {
                    algFlags[0] = (byte) 0xC0;
                }
            } else {
                // 暂时不支持其他模式
                LogUtils.debug("CipherModeEnum " + mCipherMode + " is not support");
                return -7999;
            }
            // With a work key type, byte 2 becomes 0x01 and decKey is treated as a key-store row,
            // then replaced by that row's real index for the type. Without a type, decKey goes to
            // the device unchanged.
            if (WorkKeyTypeEnum != null) {
                algFlags[2] = (byte) 0x01;

                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(decKey);
                dbUtils.close();
                if (null == keyBean) {
                    return -7001;
                }
                int realIdx;
                if (WorkKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (WorkKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (WorkKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                decKey = realIdx;
                LogUtils.debug("realIdx {}", realIdx);
            }
            byte[] realIdx = ByteUtils.intToBytes2(decKey);
            // IV length: 16 for AES/SM4, 8 for DES
            if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if ((mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) && mIv.length != 16) {
                    return -2;
                } else if (mAlgMode == AlgorithmModeEnum.DES && mIv.length != 8) {
                    return -2;
                }
            }
            // dukpt group index
            int dukptGroupIdx;
            int dukptKeyIdx;
            // Indices 0 to 9 map to group 0 at the same slot, and larger ones to group 1 at slot
            // mKeyIdx-10. For example, 15 gives group 1 slot 5, and 100 gives group 1 slot 90.
            if (mKeyIdx < 10) {
                dukptGroupIdx = 0;
                dukptKeyIdx = mKeyIdx;
            } else {
                dukptGroupIdx = 1;
                dukptKeyIdx = mKeyIdx - 10;
            }
            byte[] dukptKsn = new byte[10];// 10-byte ksn

            // A KSN of 10 bytes or more contributes its first 10 bytes. A shorter one is
            // right-aligned after 0xFF fill; for example, 8 bytes give two 0xFF bytes followed by
            // the 8 KSN bytes.
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, dukptKsn, 0, 10);
            } else {
                Arrays.fill(dukptKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, dukptKsn, 10 - ksn.length, ksn.length);
            }
            // 密钥lenLabel加密标记位和密钥信息
            byte[] paddingData = new byte[10 + length + 5];
            // Layout: type byte (0x00 for BDK, otherwise 0x01), group, slot, key length, key, KSN
            // length, KSN. That is 4 + length + 1 + 10 bytes, so a 16-byte key gives 31 bytes.
            paddingData[0] = keyTypeEnum == DukptKeyTypeEnum.BDK ? (byte)0x00 : (byte)0x01;//keyIndex
            paddingData[1] = (byte) dukptGroupIdx;
            paddingData[2] = (byte) dukptKeyIdx;
            paddingData[3] = (byte) length;
            System.arraycopy(key, 0, paddingData, 4, length);
            paddingData[4 + length] = (byte) dukptKsn.length;
            System.arraycopy(dukptKsn, 0, paddingData, 5 + length, dukptKsn.length);

            int[] devhandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

            if (ret == 0) {
                byte[] data = new byte[512];
                int offset = 0;
                // The request holds four entries, each made of a leading byte 0x01 to 0x04, a zero
                // byte, a one-byte length and the value: flags, decryption-key index, IV, then the
                // key block. With AES CBC and a 16-byte key this is 7 + (3 + index bytes) + 19 +
                // 34 bytes, well inside the 512-byte buffer.
                data[offset++] = (byte) 0x01;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) algFlags.length;
                System.arraycopy(algFlags, 0, data, offset, algFlags.length);
                offset += algFlags.length;
                data[offset++] = (byte) 0x02;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) realIdx.length;
                System.arraycopy(realIdx, 0, data, offset, realIdx.length);
                offset += realIdx.length;
                data[offset++] = (byte) 0x03;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) mIv.length;
                System.arraycopy(mIv, 0, data, offset, mIv.length);
                offset += mIv.length;
                data[offset++] = (byte) 0x04;
                data[offset++] = (byte) 0x00;
                data[offset++] = (byte) paddingData.length;
                System.arraycopy(paddingData, 0, data, offset, paddingData.length);
                offset += paddingData.length;
                LogUtils.debug("DataLen:{}", offset);

                // The response bytes are never read; only the return code decides the outcome.
                byte[] respData = new byte[128];
                int[] respLen = new int[1];
                ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 15, 1, offset, data, respLen, respData);
                LogUtils.debug("deal cmd ret:{}", ret);

                // The device is closed before ret is checked, so it is released whether the
                // command succeeded or failed.
                Ddi.ddi_pinpad_closedevice(0, devhandle);
                if (ret != 0) {
                    return -1;
                }
            } else {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] dukptCurrentKsn(int mKeyIdx) {
        try {
            LogUtils.debug("dukptCurrentKsn mKeyIdx:{}", mKeyIdx);
            if (mKeyIdx < 0) {
                return null;
            }
            // new interface only
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (mKeyIdx > 100) {
                return null;
            }
            // AES KSNs come from the utility classes, split by isN5SModel(). The shown code never
            // calls setters on these fields, so whatever value they already hold passes through
            // unchecked.
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptCurrentKsn(mKeyIdx);
                } else {
                    return DukptUtils.dukptCurrentKsn(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                // dukpt group index
                int dukptGroupIdx;
                int dukptKeyIdx;
                if (mKeyIdx < 10) {
                    dukptGroupIdx = 0;
                    dukptKeyIdx = mKeyIdx;
                } else {
                    dukptGroupIdx = 1;
                    dukptKeyIdx = mKeyIdx - 10;
                }

                // The native call reports the KSN length in ksn_len[0]. The 24-byte buffer is
                // copied down to that length, so the returned array holds only the bytes the
                // device filled.
                byte[] ksn_buf = new byte[24];
                int[] ksn_len = new int[1];
                Ddi.ddi_dukpt_open();
                LogUtils.debug("dukptCurrentKsn groupIdx:{} keyIdx:{}", dukptGroupIdx, dukptKeyIdx);
                int ret = Ddi.ddi_dukpt_getksn(dukptGroupIdx, dukptKeyIdx, ksn_len, ksn_buf);
                LogUtils.debug("dukptCurrentKsn result:{} ksnLen:{}", ret, ksn_len[0]);
                // The dukpt session is closed before ret is tested, so it is released on both
                // success and failure.
                Ddi.ddi_dukpt_close();
                if (ret == 0) {
                    byte[] ksn = new byte[ksn_len[0]];
                    System.arraycopy(ksn_buf, 0, ksn, 0, ksn_len[0]);
                    LogUtils.debug("dukptCurrentKsn ksn:{}", ByteUtils.byteArray2HexString(ksn));
                    return ksn;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum DesAlgorithmModeEnum, DukptKeyModeEnum keyMode,
                               DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, byte[] data, int dataLen, byte[] ksn) {
        try {
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, keyMode,
                    generateKeyTypeEnum);
            // The AES key-generation type is taken as an argument and must be non-null.
            // dukptAlgorithmModeEnum is not consulted, and the call always goes to
            // DukptUtils.dukptDecrypt.
            if (mKeyIdx < 0 || mKeyIdx > 100 || data == null || data.length == 0 ||
                    data.length < dataLen || keyMode == null || generateKeyTypeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            return DukptUtils.dukptDecrypt(mKeyIdx, DesAlgorithmModeEnum, keyMode, data, dataLen, ksn, generateKeyTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] dukptDecryptV2(int mKeyIdx, DesAlgorithmModeEnum DesAlgorithmModeEnum, DukptKeyModeEnum keyMode,
                                 byte[] data, int dataLen, byte[] ksn) {
        try {
            // Same checks as dukptDecrypt, except the key-generation type comes from
            // dukptAESGenerateKeyTypeEnum and the call goes to DukptUtils.dukptDecrypt2.
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, keyMode,
                    dukptAESGenerateKeyTypeEnum);
            if (mKeyIdx < 0 || mKeyIdx > 100 || data == null || data.length == 0 ||
                    data.length < dataLen || keyMode == null || dukptAESGenerateKeyTypeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            return DukptUtils.dukptDecrypt2(mKeyIdx, DesAlgorithmModeEnum, keyMode, data, dataLen, ksn,
                    dukptAESGenerateKeyTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int dukptDeleteKey(boolean keyAll, int mKeyIdx) {
        try {
            LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{}", keyAll, mKeyIdx);
            // Only the index range is checked here; mIsSupportNewInterface is not tested. Any
            // non-zero DukptUtils result is folded into -1.
            if (mKeyIdx < 0 || mKeyIdx > 100) {
                return -2;
            }
            int ret = DukptUtils.dukptDeleteKey(keyAll, mKeyIdx);
            LogUtils.debug("dukptDeleteKey result:{}", ret);
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
            return -1;
        }
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        // Defaults to ECB mode and a null KSN.
        return dukptEncrypt(mKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] ksn) {
        if (mKeyIdx < 0 || mKeyIdx > 100 || data == null || data.length == 0 ||
                data.length < dataLen || keyMode == null || desAlgorithmModeEnum == null) {
            return null;
        }
        try {
            // new interface only
            if (!mIsSupportNewInterface) {
                return null;
            }
            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum,
                    dukptAESGenerateKeyTypeEnum);
            // The AES path needs a key-generation type and delegates by device model. Only the
            // non-AES path below uses the native calls directly.
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desAlgorithmModeEnum, ksn, dukptAESGenerateKeyTypeEnum);
                } else {
                    return DukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desAlgorithmModeEnum, ksn, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                // dukpt group index
                int dukptGroupIdx;
                int dukptKeyIdx;
                if (mKeyIdx < 10) {
                    dukptGroupIdx = 0;
                    dukptKeyIdx = mKeyIdx;
                } else {
                    dukptGroupIdx = 1;
                    dukptKeyIdx = mKeyIdx - 10;
                }
                byte[] output;
                // Input is zero-padded to a multiple of 8, the same way as in desByWKey. For
                // example, dataLen 20 gives 24-byte input and output buffers.
                byte[] tmpData = new byte[(dataLen + 7) / 8 * 8];
                output = new byte[(dataLen + 7) / 8 * 8];
                System.arraycopy(data, 0, tmpData, 0, dataLen);
                Ddi.ddi_dukpt_open();
                // ECB sends mode 0 and any other mode 1. REQUEST key mode sends 0 and any other
                // mode 1. The KSN is passed as given and is null when called from the short
                // overload.
                int ret = Ddi.ddi_dukpt_encrypt(dukptGroupIdx, dukptKeyIdx, (byte) (DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum) ? 0 : 1), ksn,
                        DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1, tmpData, tmpData.length, output);
                LogUtils.debug("ddi_dukpt_encrypt result:{}", ret);
                Ddi.ddi_dukpt_close();
                return ret == 0 ? output : null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyTypeEnum, byte[] key, int keyLen, byte[] ksn) {
        // key.length must be at least keyLen, because only the first keyLen bytes are injected.
        if (mKeyIdx < 0 || null == keyTypeEnum || key == null || key.length == 0 ||
                key.length < keyLen || ksn == null) {
            return -2;
        }

        try {
            // new interface only
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > 100) {
                return -7002;
            }
            // dukpt group index
            int dukptGroupIdx;
            int dukptKeyIdx;
            if (mKeyIdx < 10) {
                dukptGroupIdx = 0;
                dukptKeyIdx = mKeyIdx;
            } else {
                dukptGroupIdx = 1;
                dukptKeyIdx = mKeyIdx - 10;
            }
            // 10-DES,12-AES ksn length param
            int ksn_len = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksn_len = 12;
            }
            byte[] ksnData = new byte[ksn_len];
            // ksnData is filled the same way as in dukptCipherKeyInject, with 0xFF on the left
            // when short, but only the native path reads it. The AES utility calls receive the
            // caller's raw ksn.
            if (ksn.length >= ksn_len) {
                System.arraycopy(ksn, 0, ksnData, 0, ksn_len);
            } else {
                Arrays.fill(ksnData, (byte) 0xFF);
                System.arraycopy(ksn, 0, ksnData, ksn_len - ksn.length, ksn.length);
            }
            int ret;
            LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                //For N5S
                if (isN5SModel()) {
                    LogUtils.debug("====N5S dukpt key inject====");
                    // The N5S branch returns here and skips the shared log line below, but maps
                    // its result the same way.
                    ret = N5SDukptUtils.dukptKeyInject(dukptGroupIdx, dukptKeyIdx, keyTypeEnum, key, keyLen, ksn, dukptAESGenerateKeyTypeEnum);
                    LogUtils.debug("dukpt key inject return:{}", ret);
                    return ret == 0 ? 0 : -1;
                } else {
                    ret = DukptUtils.dukptKeyInject(dukptGroupIdx, dukptKeyIdx, keyTypeEnum, key, keyLen, ksn, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                Ddi.ddi_dukpt_open();
                // BDK sends key type 2 and any other type sends 1. The key is trimmed to keyLen
                // bytes, and lengths are passed as bytes.
                ret = Ddi.ddi_dukpt_inject((byte) dukptGroupIdx, (byte) dukptKeyIdx, (DukptKeyTypeEnum.BDK.equals(keyTypeEnum)) ? 2 : 1,
                        Arrays.copyOfRange(key, 0, keyLen), (byte) keyLen, ksnData, (byte) ksnData.length);
                Ddi.ddi_dukpt_close();
            }
            LogUtils.debug("dukpt key inject return:{}", ret);
            // Every non-zero result from either path is reported as -1.
            return ret == 0 ? 0 : -1;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
