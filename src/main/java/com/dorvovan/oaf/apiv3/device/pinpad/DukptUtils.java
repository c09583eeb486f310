/*
 * Turns DUKPT key operations into native GeneralDdi/Ddi calls on the device's secure key store:
 * key injection, reading and advancing the KSN, key deletion, MAC, data encryption and decryption,
 * and PIN block calculation. Every method is static and stateless, and follows the same pattern.
 * It maps caller enums to native codes, splits the key index into an instance byte and an index
 * byte, and picks the DES or AES algorithm type from the generate-key type. It then brackets the
 * single native call with ddi_dukpt_open and ddi_dukpt_close using the same mode value, except the
 * P2PE PIN path, which calls Ddi directly. Results come back either as the native status code or
 * as an output array, with null meaning failure.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;

import java.util.Arrays;

public class DukptUtils {
    /**
     * Card-type flags occupy the top bits of the PIN mode word. They are ORed into the mode in
     * dukptCalculatePin, so they must not overlap the PIN-format bits or the generate-key value.
     * PAN_8 is zero, so ORing it leaves the mode unchanged. PAN_ALL is the int sign bit, so a mode
     * carrying it is negative.
     */
    private static final int DUKPT_MODE_CARD_TYPE_PAN_8 = 0x00000000;
    private static final int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;
    static final int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;
    /**
     * PIN-format codes sit in bits 8 to 10 (0x000 to 0x400). They start from a zero mode word in
     * the PIN methods and are selected from PinAlgorithmModeEnum; FMT0 or null yields 0.
     */
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0x00000000;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 0x00000100;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 0x00000200;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 0x00000300;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 0x00000400;

    private static final int AES_DUKPT_MODE_KEY_TYPE_2TDEA = 0;
    private static final int AES_DUKPT_MODE_KEY_TYPE_3TDEA = 1;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES128 = 2;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES192 = 3;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES256 = 4;

    /**
     * KSN byte lengths. Only AES_DUKPT_NORMAL_KSN_LEN is compared, in dukptKeyInject: a KSN of
     * exactly 12 bytes selects AES normal, and any other length for an AES key selects
     * compatibility mode.
     */
    private static final int DES_DUKPT_KSN_LEN = 10;
    private static final int AES_DUKPT_NORMAL_KSN_LEN = 12;
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;

    /**
     * Algorithm-type codes are passed as algtype to every native call. TDEA generate types map to
     * DES; the AES types map to NORMAL, or to COMPATIBILITY only when an AES key is injected with
     * a non-12-byte KSN.
     */
    private static final int DUKPT_ALGTYPE_DES = 0;
    private static final int DUKPT_ALGTYPE_AES_NORMAL = 1;
    private static final int DUKPT_ALGTYPE_AES_COMPATIBILITY = 2;// AES DUKPT兼容模式(10字节KSN)

    private static final int DUKPT_ALGOID_TYPE_IPEK = 1;
    private static final int DUKPT_ALGOID_TYPE_BDK = 2;

    private static final int IPEK_TYPE = 1;
    private static final int BDK_TYPE = 2;

    private static final int OTHER_PIN = 1;

    /**
     * For TDEA keys, these request/response codes become r_mode in the MAC, encrypt and decrypt
     * calls. Any key mode other than REQUEST maps to RESPONSE.
     */
    private static final int DES_REQUEST_MODE = 0;
    private static final int DES_RESPONSE_MODE = 1;

    private static final byte DUKPT_CALC_MODE_ECB = 0;
    private static final int DUKPT_CALC_MODE_CBC = 1;

    /**
     * Values sent as mac_algorithm to ddi_dukpt_calculate_mac. ECB (3) is the fallback for any
     * MacAlgorithmModeEnum not matched explicitly.
     */
    private static final byte ECB1 = 0;
    private static final int ECB2 = 1;
    private static final int ECB3 = 2;
    private static final int CBC = 4;
    private static final int X9_19 = 5;
    private static final byte X98 = 0;
    private static final int ECB = 3;
    private static final int AES_CMAC = 6;

    /**
     * AES key-usage codes are passed as r_mode for AES keys. The encrypt and decrypt paths use
     * DATA_ENC for REQUEST and DATA_BOTH for every other key mode.
     */
    private static final byte AES_USAGE_MESS_AUTH_GENER = 2;
    private static final byte AES_USAGE_MESS_AUTH_VERIF = 3;
    private static final byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 4;
    private static final byte AES_USAGE_DATA_ENC = 5;
    private static final byte AES_USAGE_DATA_BOTH = 7;

    /**
     * Dukpt Sec key inject
     *
     * @param group      - key group
     * @param keyIdx     - key index to be inject
     * @param dukptKeyTypeEnum    - the input key type
     * @param key        - the key value inputted
     * @param keyLen     - key value length
     * @param ksn        - the key serial number
     * @param dukptAesGenerateKeyTypeEnum - the key generate type
     * @return 0 - success other - failed
     */

    static int dukptKeyInject(int group, int keyIdx, DukptKeyTypeEnum dukptKeyTypeEnum, byte[] key,
                              int keyLen, byte[] ksn, DukptAESGenerateKeyTypeEnum dukptAesGenerateKeyTypeEnum) {
        // Open, inject and close always use mode 0. The return value is the raw native status, and
        // native exceptions are not caught here, so they reach the caller.
        LogUtils.debug("AES dukpt key inject");
        int mode = 0;

        // Any key type other than BDK is treated as an IPEK.
        byte algoid = DUKPT_ALGOID_TYPE_IPEK;
        if (dukptKeyTypeEnum == DukptKeyTypeEnum.BDK) {
            algoid = DUKPT_ALGOID_TYPE_BDK;
        }
        // algtype follows the KSN length as well as the key type. For example, an
        // AES128 key with a 12-byte KSN gives AES_NORMAL, while the same key with a 10-byte KSN
        // gives AES_COMPATIBILITY.
        int algtype;
        byte real_key_type = (byte) dukptAesGenerateKeyTypeEnum.getValue();
        if (dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else {
            if (ksn.length == AES_DUKPT_NORMAL_KSN_LEN) {
                algtype = DUKPT_ALGTYPE_AES_NORMAL;//正常的AES
            } else {
                algtype = DUKPT_ALGTYPE_AES_COMPATIBILITY;//为AES DUKPT兼容的mode
            }
        }

        GeneralDdi.ddi_dukpt_open(mode);

        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}", mode, algtype, group, keyIdx, algoid, real_key_type);

        // Key and KSN lengths are narrowed to a byte, so only their low 8 bits reach the native
        // side. The group and index are passed as given, without the instance split used
        // elsewhere.
        int ret = GeneralDdi.ddi_dukpt_inject_key(mode, algtype, (byte) group, (byte) keyIdx, algoid, real_key_type, (byte) (keyLen), (byte) ksn.length, key, ksn);
        GeneralDdi.ddi_dukpt_close(mode);
        return ret;
    }

    /* 获取当前ksn
     *
     * @param keyIdx KSN 所绑定的密钥索引
     * @param aesGenerate 密钥类型
     *
     * @return null -- 失败；
     * 其他 -- 当前ksn的值
     */
    static byte[] dukptCurrentKsn(int keyIdx, DukptAESGenerateKeyTypeEnum aesGenerate) {
        // Reads the current KSN bound to a key slot. The native call fills a 16-byte scratch
        // buffer and reports the real length in ksnLen[0]. On status 0 the first ksnLen[0] bytes
        // are returned; any nonzero status yields null.
        byte instance;
        byte index;

        int[] ksnLen = new int[1];
        byte[] ksn = new byte[16];

        // Key indexes are split into two banks of ten: 0 to 9 go to instance 0, and 10 and up go
        // to instance 1 with 10 subtracted. For example, keyIdx 13 becomes instance 1, index 3.
        // The same split is repeated in every slot-based method below.
        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }
        // Only TDEA generate types switch to DES. Every AES type, including keys injected in
        // compatibility mode, is queried as AES_NORMAL here.
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;
        int mode = 0;
        if (aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {

            algtype = DUKPT_ALGTYPE_DES;
        }
        GeneralDdi.ddi_dukpt_open(mode);
        int result = GeneralDdi.ddi_dukpt_get_ksn(mode, algtype, instance, index, ksnLen, ksn);
        LogUtils.debug("ddi_dukpt_get_ksn result:{} ksnLen:{}", result, ksnLen[0]);
        GeneralDdi.ddi_dukpt_close(mode);
        if (result == 0) {
            return Arrays.copyOfRange(ksn, 0, ksnLen[0]);
        }
        return null;
    }

    /**
     * dukpt ksn increase
     *
     * @param keyIdx 密钥索引号
     * @param generateKeyType 密钥类型
     */
    static void dukptKsnIncrease(int keyIdx, DukptAESGenerateKeyTypeEnum generateKeyType) {
        // Advances the KSN of a slot by exactly 1 through ddi_dukpt_add_ksn, using mode 0 for
        // open, add and close. The native status is ignored and the method returns nothing.
        byte instance;
        byte index;

        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }
        try {
            int algtype = DUKPT_ALGTYPE_AES_NORMAL;
            if (generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                    generateKeyType == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
                algtype = DUKPT_ALGTYPE_DES;
            }
            GeneralDdi.ddi_dukpt_open(0);
            GeneralDdi.ddi_dukpt_add_ksn(0, algtype, instance, index, 1);
            GeneralDdi.ddi_dukpt_close(0);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * dukpt 删除密钥
     *
     * @param keyIdx the key index delete
     * @return int
     */
    static int dukptDeleteKey(boolean isDeleteAllKey, int keyIdx) {
        // Returns the native delete status, or -1 if a native call throws before a status is
        // obtained.
        LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{} ", isDeleteAllKey, keyIdx);
        byte instance;
        byte index;
        int isDeleteAll;
        int ret = -1;

        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }
        try {
            // The same 0/1 flag is used as the open/close mode and as the delete-all argument.
            // When it is 1, instance and index are still computed and passed, even though all keys
            // are targeted.
            isDeleteAll = isDeleteAllKey ? 1 : 0;
            GeneralDdi.ddi_dukpt_open(isDeleteAll);
            ret = GeneralDdi.ddi_dukpt_delete_key(isDeleteAll, instance, index);
            GeneralDdi.ddi_dukpt_close(isDeleteAll);
            LogUtils.debug("ddi_dukpt_delete_key result:{}", ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
        }

        return ret;
    }

    /**
     * 使用DUKPT算法计算MAC
     *
     * @param keyIdx the key index
     * @param keyMode       Dukpt key mode
     * @param data          the input data
     * @param macMode       mac algorithm mode
     * @param aesGenerate   AES generate type
     * @return byte[] null -- 失败； 其他 -- mac值
     */
    static byte[] dukptCalculateMac(int keyIdx, DukptKeyModeEnum keyMode, byte[] data,
                                    MacAlgorithmModeEnum macMode, DukptAESGenerateKeyTypeEnum aesGenerate) {
        // Computes a MAC for a DUKPT slot. The mode passed to open, calculate and close is the
        // generate-key type's value, and algtype selects DES or AES. The MAC buffer is allocated
        // here and returned only on status 0; otherwise the method returns null.
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}", keyIdx, keyMode, macMode, aesGenerate);

        byte instance;
        byte index;
        byte r_mode;//request of response mode
        byte mac_algorithm;//mac algorithm
        int mode = aesGenerate.getValue();
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;
        byte[] mac;
        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }

        // CBC, X919 and AES_CMAC map to their native codes; every other MacAlgorithmModeEnum falls
        // back to ECB (3).
        switch (macMode) {
            case CBC:
                mac_algorithm = CBC;
                break;
            case X919:
                mac_algorithm = X9_19;
                break;
            case AES_CMAC:
                mac_algorithm = AES_CMAC;
                break;
            default:
                mac_algorithm = ECB;
                break;
        }

        if (aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? (byte) DES_REQUEST_MODE :
                    (byte) DES_RESPONSE_MODE;
            // TDEA MACs use an 8-byte output buffer, and AES MACs use a 16-byte one. The buffer is
            // returned whole; the native call reports no length here.
            mac = new byte[8];
        } else {
            mac = new byte[16];
            // REQUEST generates, RESPONSE verifies, and BOTH or any other mode uses the both-ways
            // usage code.
            switch (keyMode) {
                case REQUEST:
                    r_mode = AES_USAGE_MESS_AUTH_GENER;
                    break;
                case RESPONSE:
                    r_mode = AES_USAGE_MESS_AUTH_VERIF;
                    break;
                case BOTH:
                default:
                    r_mode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
                    break;

            }
        }

        GeneralDdi.ddi_dukpt_open(mode);

        LogUtils.debug("mode:{} algtype:{} keyIdx:{} mac_algorithm:{} request_mode:{}", mode, algtype, index, mac_algorithm, r_mode);

        int result = GeneralDdi.ddi_dukpt_calculate_mac(mode, algtype, instance, index, mac_algorithm, r_mode, data.length, data, mac);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", result);
        if (result == 0) {
            return mac;
        }
        return null;
    }

    /**
     * 使用DUKPT算法加密数据
     *
     * @param keyIdx The key index.
     * @param keyMode       Dukpt key mode.
     * @param data          The input data.
     * @param length        The set length.
     * @param desMode       Encrypt mode.
     * @param iv            Initial vector for cbc mode.
     * @param dukptAesGenerateKeyTypeEnum AES generate key type
     * @return The output data. Null will be return if error occurs.
     */
    static byte[] dukptEncrypt(int keyIdx, DukptKeyModeEnum keyMode, byte[] data, int length,
                               DesAlgorithmModeEnum desMode, byte[] iv, DukptAESGenerateKeyTypeEnum dukptAesGenerateKeyTypeEnum) {
        // Encrypts data under a DUKPT slot. The first length bytes of data are copied into a
        // zero-filled buffer rounded up to 16 bytes, that buffer is processed in ECB or CBC, and
        // the full padded output is returned on status 0. The native outLen is only logged.
        byte[] out;
        int outLen[] = new int[1];
        byte[] input;
        byte instance;
        byte index;
        int mode = dukptAesGenerateKeyTypeEnum.getValue();
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;
        byte r_mode;//request of response mode
        int calc_mode;//0:ecb 1:cbc

        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }
        // The IV is hex-logged unconditionally, including in ECB mode, so a null IV depends on how
        // ByteUtils.byteArray2HexString handles null.
        LogUtils.debug("AES encrypt iv:{}",ByteUtils.byteArray2HexString(iv));
        // Only DesAlgorithmModeEnum.ECB gives calc_mode 0; every other mode is sent as CBC (1).
        calc_mode = DesAlgorithmModeEnum.ECB.equals(desMode) ? DUKPT_CALC_MODE_ECB : DUKPT_CALC_MODE_CBC;

        // Rounding up to a multiple of 16: length 20 gives 32, length 16 stays 16, and length 0
        // gives an empty buffer. The padding is 16 bytes even for TDEA keys. The data array must
        // hold at least length bytes, or arraycopy throws.
        int inputDataSize = ((length + 15) / 16) * 16;
        out = new byte[inputDataSize];
        input = new byte[inputDataSize];
        System.arraycopy(data, 0, input, 0, length);
        if (dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? (byte) DES_REQUEST_MODE :
                    (byte) DES_RESPONSE_MODE;
        } else {
            // For AES keys, REQUEST uses AES_USAGE_DATA_ENC, and any
            // other key mode uses AES_USAGE_DATA_BOTH.
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH;
        }
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}", mode, algtype, instance, index, r_mode, calc_mode);

        int result = GeneralDdi.ddi_dukpt_calculate_data(mode, algtype, instance, index, r_mode, (byte) calc_mode, iv, input.length, input, outLen, out);

        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", result, outLen[0]);
        if (result == 0) {
            return out;
        }
        return null;
    }

    /**
     * 使用DUKPT算法解密数据
     *
     * @param keyIdx The key index.
     * @param desMode       Decrypt mode.
     * @param keyMode       Dukpt key mode.
     * @param data          The data need to be decrypted.
     * @param length        The data length.
     * @param iv            The initial vector for CBC mode.
     * @return The output data. Null will be return if error occurs.
     */
    static byte[] dukptDecrypt(int keyIdx, DesAlgorithmModeEnum desMode, DukptKeyModeEnum keyMode,
                               byte[] data, int length, byte[] iv, DukptAESGenerateKeyTypeEnum dukptAesGenerateKeyTypeEnum) {
        // Decrypts through ddi_dukpt_decrypt. Unlike the other methods, the open/close mode here
        // comes from the cipher mode rather than the generate-key type: ECB gives 0, and anything
        // else gives 1. That same value is passed to the native decrypt as its mode byte.
        byte[] out;
        byte[] input;
        int mode = DesAlgorithmModeEnum.ECB.equals(desMode) ? DUKPT_CALC_MODE_ECB : DUKPT_CALC_MODE_CBC;
        byte r_mode;//request of response mode
        byte instance;
        byte index;
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;

        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }

        LogUtils.debug("dukptDecrypt iv:{}", ByteUtils.byteArray2HexString(iv));

        if (dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? (byte) DES_REQUEST_MODE :
                    (byte) DES_RESPONSE_MODE;
            // TDEA input is zero-padded to a multiple of 8 (length 13 gives 16), and AES input to
            // a multiple of 16 (length 13 gives 16, length 17 gives 32). The whole padded output
            // buffer is returned.
            int inputDataSize = ((length + 7) / 8) * 8;
            out = new byte[inputDataSize];
            input = new byte[inputDataSize];
        } else {
            // The usage codes match dukptEncrypt: DATA_ENC for REQUEST, and DATA_BOTH otherwise.
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH;
            //aes数据按16字节对齐
            int inputDataSize = ((length + 15) / 16) * 16;
            out = new byte[inputDataSize];
            input = new byte[inputDataSize];
        }

        System.arraycopy(data, 0, input, 0, length);
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{}", mode, algtype, instance, index, r_mode);
        // The buffer handed over is the padded input, not data, and its padded length is passed
        // rather than the caller's length.
        int result = GeneralDdi.ddi_dukpt_decrypt(instance, index, (byte) mode, iv, r_mode, input, input.length, out);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_decrypt result:{}", result);
        if (result == 0) {
            return out;
        }
        return null;
    }

    static byte[] dukptDecrypt2(int keyIdx, DesAlgorithmModeEnum desMode, DukptKeyModeEnum keyMode,
                               byte[] data, int length, byte[] iv, DukptAESGenerateKeyTypeEnum dukptAesGenerateKeyTypeEnum) {
        // Decrypts through ddi_dukpt_decrypt2, mirroring dukptEncrypt step for step. The mode
        // comes from the generate-key type, ECB or CBC is sent as calc_mode, input is zero-padded
        // to 16 bytes for both TDEA and AES, and the padded output is returned on status 0.
        byte[] out;
        int outLen[] = new int[1];
        byte[] input;
        byte instance;
        byte index;
        int mode = dukptAesGenerateKeyTypeEnum.getValue();
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;
        byte r_mode;//request of response mode
        int calc_mode;//0:ecb 1:cbc

        if (keyIdx < 10) {
            instance = 0x00;
            index = (byte) (keyIdx);
        } else {
            instance = 0x01;
            index = (byte) (keyIdx - 10);
        }
        LogUtils.debug("AES encrypt iv:{}",ByteUtils.byteArray2HexString(iv));
        calc_mode = DesAlgorithmModeEnum.ECB.equals(desMode) ? DUKPT_CALC_MODE_ECB : DUKPT_CALC_MODE_CBC;

        // For example, length 24 pads to 32, with bytes 24 to 31 left as zero in the input buffer.
        int inputDataSize = ((length + 15) / 16) * 16;
        out = new byte[inputDataSize];
        input = new byte[inputDataSize];
        System.arraycopy(data, 0, input, 0, length);
        if (dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                dukptAesGenerateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? (byte) DES_REQUEST_MODE :
                    (byte) DES_RESPONSE_MODE;
        } else {
            r_mode = DukptKeyModeEnum.REQUEST.equals(keyMode) ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH;
        }
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}", mode, algtype, instance, index, r_mode, calc_mode);

        // The out buffer is sized to the padded input, so it assumes the native side writes no
        // more than input.length bytes. outLen is only logged and not used to trim the result.
        int result = GeneralDdi.ddi_dukpt_decrypt2(mode, algtype, instance, index, r_mode, (byte) calc_mode, iv, input.length, input, outLen, out);

        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", result, outLen[0]);
        if (result == 0) {
            return out;
        }
        return null;
    }

    /**
     * 使用DUKPT算法计算输入pin与卡号计算pinblock
     *
     * @param group the key group
     * @param index the key index
     * @param pinAlgorithmModeEnum    pin algorithm mode
     * @param algorithmMode    algorithm mode:des ,aes
     * @param aesGenerate  AES generate type
     * @param cardNo       card no
     * @param pinBlock     the output pinBlock
     * @return int
     */
    static int dukptCalculatePin(int group, int index, PinAlgorithmModeEnum pinAlgorithmModeEnum,
                                 DukptAESGenerateKeyTypeEnum aesGenerate, DukptAlgorithmModeEnum algorithmMode, byte[] cardNo, byte[] pinBlock) {
        // Builds a PIN block from the card number. The mode word is the bitwise OR of the
        // PIN-format bits, the generate-key value and a card-type flag. group and
        // index are passed straight through as bytes, with no bank
        // split. The caller's pinBlock buffer is filled in place, and the native status is
        // returned.
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);
        int[] pinBlockSize = new int[1];
        int ret = -1;

        byte pin_algorithm;
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;

        // pin_algorithm is always 0 for this call.
        pin_algorithm = 0;

        int mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;

        // A null format enum leaves PINBLOCK0, the same result as the default branch.
        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
                default:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
                    break;
            }
        }

        // 卡号为8字节时使用PAN_8，否则使用完整卡号
        if (cardNo.length == 8) {
            // An 8-byte card number adds PAN_8 (zero, so the mode is unchanged). Any other length
            // adds PAN_ALL, which sets the sign bit. For example, ISO9564FMT2 with a 10-byte
            // cardNo gives 0x200, ORed with the generate-key value, ORed with 0x80000000. A null
            // cardNo throws here.
            mode |= aesGenerate.getValue() | DUKPT_MODE_CARD_TYPE_PAN_8;
        } else {
            mode |= aesGenerate.getValue() | DUKPT_MODE_CARD_TYPE_PAN_ALL;
        }

        if (aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        }
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}", mode, algtype, group, index, pin_algorithm);
        LogUtils.debug("cardnolen:{}", cardNo.length);
        GeneralDdi.ddi_dukpt_open(mode);
        // The open and close mode is the full composed mode word, including the format and
        // card-type bits. pinBlockSize receives the native length but is only logged; the caller
        // must size pinBlock in advance.
        ret = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, algtype, (byte) group, (byte) index, pin_algorithm,
                cardNo.length, cardNo, pinBlockSize, pinBlock);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, pinBlockSize[0]);
        return ret;
    }

    static int dukptCalculatePinP2PE(int group, int index, PinAlgorithmModeEnum pinAlgorithmModeEnum,
                                 DukptAESGenerateKeyTypeEnum aesGenerate, DukptAlgorithmModeEnum algorithmMode, byte[] pinBlock) {
        // A variant without a card number that calls Ddi.ddi_dukpt_calculate_pinblock directly,
        // without open or close. It passes a zero length and a null card array, and always adds
        // PAN_8, which leaves the mode unchanged. The mode word is otherwise built exactly as in
        // dukptCalculatePin.
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);
        int[] pinBlockSize = new int[1];
        int ret = -1;

        int pin_algorithm;
        int algtype = DUKPT_ALGTYPE_AES_NORMAL;

        pin_algorithm = 0;

        int mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;

        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
                default:
                    mode = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
                    break;
            }
        }

        mode |= aesGenerate.getValue() | DUKPT_MODE_CARD_TYPE_PAN_8;

        if (aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA ||
                aesGenerate == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        }
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}", mode, algtype, group, index, pin_algorithm);

        LogUtils.debug("==========SRED PINBLOCK==========");
        // If the native call throws an Exception or NoSuchMethodError, the error is printed and -1
        // is returned. An UnsatisfiedLinkError is not caught here, unlike in dukptKsnIncrease.
        try {
            ret = Ddi.ddi_dukpt_calculate_pinblock(mode, algtype, (byte) group, (byte) index, (byte) pin_algorithm,
                    0, null, pinBlockSize, pinBlock);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
        }
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, pinBlockSize[0]);
        return ret;
    }

}
