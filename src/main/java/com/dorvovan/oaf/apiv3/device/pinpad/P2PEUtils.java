/*
 * Reads card data from the secure device as ciphertext plus a masked PAN, driven by one shared
 * static P2PEConfiguration that setP2peConfiguration stores and initP2peConfiguration clears. Each
 * read path first turns that configuration into the same set of native parameters: algorithm and
 * key-scheme ordinals, key group and index, AES flag, DUKPT request mode, cipher mode and IV. It
 * then asks the device for one item per call through sredGetCipherData, or through the
 * custom-rules call, and packs the bytes as hex or ASCII strings into a result entity. A
 * configuration must be set before any read; while it is null, or while isUseP2PE is false, every
 * read returns null.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECvvMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEExpiredDateMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.xinguodu.ddiinterface.Ddi;

public class P2PEUtils {

    /**
     * Codes passed as the first argument of ddi_security_sred_read_cipher to pick which card field
     * the device returns. Expiry date and CVV each have a plaintext code and a ciphertext code,
     * and the configured mode decides which one is sent.
     */
    public static int CipherType_Pan = 0;
    public static int CipherType_Track1 = 1;
    public static int CipherType_Track2 = 2;
    public static int CipherType_Track3 = 3;
    public static int CipherType_ExpiredDate_PlainText = 4;
    public static int CipherType_ExpiredDate_CipherText = 5;
    public static int CipherType_Cvv_CipherText = 6;
    public static int CipherType_Cvv_PlainText = 7;

    /**
     * Global switch. When false, isP2PEMode reports false and every read method returns null
     * before it touches the configuration or the device.
     */
    public static boolean isUseP2PE = true;

    /**
     * Shared by all read methods. Holds the object from the last setP2peConfiguration call, or
     * null before any set and after initP2peConfiguration.
     */
    public static P2PEConfiguration p2peConfiguration = null;

    public static P2PEConfiguration getP2peConfiguration() {
        return p2peConfiguration;
    }

    /**
     * After this call every read method returns null until setP2peConfiguration is called again.
     */
    public static void initP2peConfiguration(){
        p2peConfiguration = null; //清空配置
    }

    /**
     * 检查app是否处于白名单
     * @return true:白名单 ；false 非白名单
     */
    public static boolean isAppInWhitelist(){
        // Starts at -1, so if the native call throws an Exception or an Error the method reports
        // false. Only a device result of 0 counts as whitelisted.
        int isWhitelist = -1;
        try {
            isWhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("iswhitelist :{}",isWhitelist);
        return isWhitelist == 0 ? true : false;
    }

    /**
     * 查询是否处于p2pe模式
     * @return true :p2pe模式 false :非p2pe模式
     */
    public static boolean isP2PEMode(){
        // Checked first so that the device is not queried at all while the switch is off.
        if (!isUseP2PE){
            return false;
        }
        boolean isP2PE = false;
        // The -1 default means a throw from the native call yields false. Only a return of 0 from
        // the device means P2PE mode.
        int ret = -1;
        try {
            ret = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PE :{}",ret);
        isP2PE = ret == 0 ? true : false;
        return isP2PE;
    }

    /**
     * Reads a swiped or manually keyed card: masked PAN and PAN ciphertext, and for non-manual
     * entry also the track 1-3 ciphertexts and the expiry date. Returns null if P2PE is off, no
     * configuration is set, the key is missing, the mask read fails, or the PAN or track 2
     * ciphertext is missing or shorter than 8 bytes. Failures on track 1, track 3 or the expiry
     * date only leave those fields unset.
     */
    public static CardInfoEntity processP2PEGetCardData(P2PECardEntryModeEnum entryModeEnum,byte[] panCipherText){
        if(!isUseP2PE){
            return null;
        }

        if(null == p2peConfiguration){
            return null;
        }
        // Logs the raw configuration before derivation. The groupIdx and realKeyIndex lines print
        // fixed 1 and 0; the computed values are logged later under the Common Parameter header.
        LogUtils.debug("algTypeEnum :{}",p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}",p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}",1);
        LogUtils.debug("realKeyIndex :{}",0);
        // Only logged. The request mode actually sent to the device is dukptRequestMode, derived
        // below.
        int requestMode = 0;
        LogUtils.debug("requestMode :{}",requestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}",p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}",p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}",p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}",p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}",p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        //通用参数
        byte aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        // Enum ordinals are sent as-is, here and for aes_dukpt_mode and cipher_mode. Reordering
        // the constants of these enums therefore changes the values the device receives.
        int keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        int groupIdx = 1; /*设组编号*/
        int realKeyIndex = 0;/*密钥索引*/
        // DUKPT keys are addressed by splitting the key index at 10. Indexes below 10 go to group
        // 0 unchanged; 10 and above go to group 1 with 10 subtracted. For example, key index 12
        // becomes group 1, index 2.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            }else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        }else{
            // Other key schemes look the index up in the local key table. The helper is closed
            // right after the query, before the result is checked. The device index comes from the
            // stored TEK real index and always uses group 1.
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (null == keyBean){
                LogUtils.error("P2PE","key not exist");
                return null;
            }
            groupIdx = 1;
            realKeyIndex = keyBean.getTekRealIndex();
        }
        // Set to 1 for any of the three AES sizes and 0 for every other algorithm type.
        int algotrithm = 0;
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
        ){
            algotrithm = 1;
        }

        // Stays 0 for non-DUKPT schemes. For AES DUKPT only two usage modes are mapped, ENC_MODE
        // to 5 and BOTH_MODE to 7, and any other mode leaves 0. For TDES DUKPT the mode's ordinal
        // is sent directly.
        byte dukptRequestMode = 0;
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
            ){
                //AES
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE){
                    dukptRequestMode = 5;
                }else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE){
                    dukptRequestMode = 7;
                }
            }else{
                //TDES
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }

        int cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();

        byte[] iv;
        // Without a configured IV, a zero IV is built whose length follows the algorithm. Sixteen
        // hex digits give 8 bytes for non-AES types, and thirty-two give 16 bytes for AES. A
        // configured IV is passed through without a length check.
        if (p2peConfiguration.getIv() == null){
            String hex = "0000000000000000";
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
            ){
                hex = "00000000000000000000000000000000";
            }
            iv = ByteUtils.hexString2ByteArray(hex);
        }else{
            iv = p2peConfiguration.getIv();
        }

        // Logs the values that will actually be sent to the device, after derivation.
        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}",aes_dukpt_mode);
        LogUtils.debug("keyType :{}",keyType);
        LogUtils.debug("groupIdx :{}",groupIdx);
        LogUtils.debug("realKeyIndex :{}",realKeyIndex);
        LogUtils.debug("algotrithm :{}", (byte) algotrithm);
        LogUtils.debug("dukptRequestMode :{}",dukptRequestMode);
        LogUtils.debug("cipher_mode :{}",cipher_mode);
        LogUtils.debug("iv :{}",ByteUtils.byteArray2HexString(iv));

        // Filled step by step. A failure in any required step discards it and returns null.
        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        //获取MASK
        LogUtils.debug("=======Start get Mask PAN=======");

        // The mask is read before any ciphertext, so a mask failure ends the call without
        // requesting encrypted data.
        int preLen = (int) p2peConfiguration.getPreLenPanMask();
        int sufLen = (int) p2peConfiguration.getSufLenPanMask();
        byte[] maskPan = sredGetMaskPan(preLen,sufLen);
        if (null == maskPan){
            LogUtils.debug("Mask PAN error");
            return null;
        }
        // The mask is kept as ASCII text, unlike the ciphertext fields, which are kept as hex.
        cardInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(maskPan));
        LogUtils.debug("setMaskCardNo:{}",ByteUtils.asciiByteArray2String(maskPan));


        //获取加密的PAN
        LogUtils.debug("=======Start get PAN CipherText=======");
        int cipherType = CipherType_Pan;/*密文类型*/

        // MSR PAN padding is the default. Manual entry switches to the manual PAN padding, so the
        // same PAN request can use a different layout.
        P2PEPaddingConfiguration paddingConfiguration =p2peConfiguration.getMSRPanPaddingConfiguration();
        if (entryModeEnum == P2PECardEntryModeEnum.MODE_MANUAL) {
            paddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();
        }
        byte[] cipherText = sredGetCipherData(cipherType,aes_dukpt_mode,keyType,groupIdx,realKeyIndex,algotrithm,dukptRequestMode,cipher_mode,iv, paddingConfiguration);
        // A PAN ciphertext shorter than 8 bytes is treated like a failed read and drops the mask
        // already stored.
        if (cipherText == null || cipherText.length < 8){
            return null;
        }
        // The card number field holds the ciphertext as a hex string, not the PAN digits.
        cardInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherText));
        LogUtils.debug("CipherText PAN setCardNo:{}", ByteUtils.byteArray2HexString(cipherText));


        // Manual entry stops here. No tracks or expiry date are read and the slot is left null, so
        // callers see only the mask and the PAN ciphertext.
        if(entryModeEnum.equals(P2PECardEntryModeEnum.MODE_MANUAL)){
            LogUtils.debug("=======MODE_MANUAL_STANDARD=======");
            cardInfoEntity.setCardExistslot(null);
            return cardInfoEntity;
        }


        //获取Track1 密文
        cipherType = CipherType_Track1;/*密文类型*/
        LogUtils.debug("=======Start get Track 1 CipherText=======");
        // Track 1 is optional: a null result leaves tk1 unset and the read continues.
        cipherText = sredGetCipherData(cipherType,aes_dukpt_mode,keyType,groupIdx,realKeyIndex,algotrithm,dukptRequestMode,cipher_mode,iv, p2peConfiguration.getMSRTrack1PaddingConfiguration());
        if (cipherText != null){
            cardInfoEntity.setTk1(ByteUtils.byteArray2HexString(cipherText));
            LogUtils.debug("CipherText Track1 setTk1:{}", ByteUtils.byteArray2HexString(cipherText));
        }


        //获取Track2 密文
        cipherType = CipherType_Track2;/*密文类型*/
        LogUtils.debug("=======Start get Track2 CipherText=======");
        cipherText = sredGetCipherData(cipherType,aes_dukpt_mode,keyType,groupIdx,realKeyIndex,algotrithm,dukptRequestMode,cipher_mode,iv, p2peConfiguration.getMSRTrack2PaddingConfiguration());
        // Track 2 is required, like the PAN. A missing result, or one under 8 bytes, throws away
        // everything gathered so far and returns null.
        if (cipherText == null || cipherText.length < 8){
            return null;
        }
        cardInfoEntity.setTk2(ByteUtils.byteArray2HexString(cipherText));
        LogUtils.debug("CipherText Track2 setTk2:{}", ByteUtils.byteArray2HexString(cipherText));


        //获取Track3 密文
        cipherType = CipherType_Track3;/*密文类型*/
        LogUtils.debug("=======Start get Track 3 CipherText=======");
        // Track 3 is optional, like track 1, and has its own MSR padding configuration.
        cipherText = sredGetCipherData(cipherType,aes_dukpt_mode,keyType,groupIdx,realKeyIndex,algotrithm,dukptRequestMode,cipher_mode,iv, p2peConfiguration.getMSRTrack3PaddingConfiguration());
        if (cipherText != null){
            cardInfoEntity.setTk3(ByteUtils.byteArray2HexString(cipherText));
            LogUtils.debug("CipherText Track3 setTk3:{}", ByteUtils.byteArray2HexString(cipherText));
        }

        //获取ExpiredDate
        if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE){
            cipherType = CipherType_ExpiredDate_CipherText;
        }else{
            cipherType = CipherType_ExpiredDate_PlainText;
        }

        LogUtils.debug("=======Start get ExpiredDate CipherText=======");
        // Uses the MSR expiry-date padding configuration, whichever of the two expiry codes was
        // chosen.
        cipherText = sredGetCipherData(cipherType,aes_dukpt_mode,keyType,groupIdx,realKeyIndex,algotrithm,dukptRequestMode,cipher_mode,iv, p2peConfiguration.getMSRExpiredDatePaddingConfiguration());
        if (cipherText != null){
            String expiredDate = (cipherType == CipherType_ExpiredDate_CipherText ? ByteUtils.byteArray2HexString(cipherText):ByteUtils.asciiByteArray2String(cipherText));
            cardInfoEntity.setExpiredDate(expiredDate);
            LogUtils.debug("CipherText ExpiredDate setExpiredDate:{}",  ByteUtils.byteArray2HexString(cipherText));
        }

        // Only reached for non-manual entry, so the result is marked as a swipe, not chip, and not
        // in the card bin.
        cardInfoEntity.setCardExistslot(CardSlotTypeEnum.SWIPE);
        cardInfoEntity.setICC(false);
        cardInfoEntity.setInCardBin(false);
        return cardInfoEntity;
    }

    /**
     * Reads one manually keyed field, chosen by the entry type, as ciphertext or plaintext
     * according to the configured mode. Expiry and CVV return just that field. PAN also reads the
     * masked PAN and returns null if the mask read fails. The null cases for the switch, the
     * configuration and a missing key are the same as on the swipe path.
     */
    public static ManualInputInfoEntity processP2PEGetCardData(P2PEManualEntryTypeEnum manualEntryTypeEnum){
        if(!isUseP2PE){
            return null;
        }

        if(null == p2peConfiguration){
            return null;
        }
        LogUtils.debug("algTypeEnum :{}",p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}",p2peConfiguration.getKeySchemeModeEnum());
        int requestMode = 0;
        LogUtils.debug("groupIdx :{}",1);
        LogUtils.debug("realKeyIndex :{}",0);
        LogUtils.debug("requestMode :{}",requestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}",p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}",p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}",p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}",p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}",p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());

        //通用参数
        byte aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        int keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        int groupIdx = 1; /*设组编号*/
        int realKeyIndex = 0;/*密钥索引*/
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            }else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        }else{
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (null == keyBean){
                LogUtils.error("P2PE","key not exist");
                return null;
            }
            groupIdx = 1;
            realKeyIndex = keyBean.getTekRealIndex();
        }
        int algotrithm = 0;
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
        ){
            algotrithm = 1;
        }

        byte dukptRequestMode = 0;
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
            ){
                //AES
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE){
                    dukptRequestMode = 5;
                }else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE){
                    dukptRequestMode = 7;
                }
            }else{
                //TDES
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }

        int cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();

        byte[] iv;
        if (p2peConfiguration.getIv() == null){
            String hex = "0000000000000000";
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
            ){
                hex = "00000000000000000000000000000000";
            }
            iv = ByteUtils.hexString2ByteArray(hex);
        }else{
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}",aes_dukpt_mode);
        LogUtils.debug("keyType :{}",keyType);
        LogUtils.debug("groupIdx :{}",groupIdx);
        LogUtils.debug("realKeyIndex :{}",realKeyIndex);
        LogUtils.debug("algotrithm :{}", (byte) algotrithm);
        LogUtils.debug("dukptRequestMode :{}",dukptRequestMode);
        LogUtils.debug("cipher_mode :{}",cipher_mode);
        LogUtils.debug("iv :{}",ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("entryModeEnum :{}",manualEntryTypeEnum);
        LogUtils.debug("getExpiredDateMode :{}",p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("getCvvMode :{}",p2peConfiguration.getCvvMode());

        //按输入类型选择密文类型
        int cipherType = 0;
        if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE){
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE){
                cipherType = CipherType_ExpiredDate_CipherText;
            }else{
                cipherType = CipherType_ExpiredDate_PlainText;
            }
        }else if(manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV){
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.CIPHERTEXT_MODE){
                cipherType = CipherType_Cvv_CipherText;
            }else{
                cipherType = CipherType_Cvv_PlainText;
            }
        }else{
            cipherType = CipherType_Pan;
        }
        LogUtils.debug("cipherType :{}",cipherType);
        // The manual PAN padding configuration is used for every entry type here, including expiry
        // and CVV.
        byte[] cipherText = sredGetCipherData(cipherType,aes_dukpt_mode,keyType,groupIdx,realKeyIndex,algotrithm,dukptRequestMode,cipher_mode,iv, p2peConfiguration.getManualPanPaddingConfiguration());
        // Unlike the swipe path, there is no minimum length here; any non-null result is accepted.
        if (cipherText == null){
            LogUtils.debug("=======processP2PEGetCardData encrypt error====");
            return null;
        }
        LogUtils.debug("CipherText :{}",ByteUtils.byteArray2HexString(cipherText));

        ManualInputInfoEntity manualInputInfoEntity = new ManualInputInfoEntity();
        if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE){
            // Plaintext mode decodes the bytes as ASCII; any other mode stores them as hex.
            String expiredDate = (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.PLAINTEXT_MODE) ? ByteUtils.asciiByteArray2String(cipherText) : ByteUtils.byteArray2HexString(cipherText);
            manualInputInfoEntity.setExpiredDate(expiredDate);
            return manualInputInfoEntity;
        }else if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV){
            String cvv = (p2peConfiguration.getCvvMode() == P2PECvvMode.PLAINTEXT_MODE) ? ByteUtils.asciiByteArray2String(cipherText) : ByteUtils.byteArray2HexString(cipherText);
            manualInputInfoEntity.setCvv(cvv);
            return manualInputInfoEntity;
        }else{
            // Only the PAN case continues past this point, on to the mask read. The card number
            // holds the ciphertext as hex.
            manualInputInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherText));
        }



        //获取MASK
        LogUtils.debug("=======Start get Mask PAN=======");

        int preLen = (int) p2peConfiguration.getPreLenPanMask();
        int sufLen = (int) p2peConfiguration.getSufLenPanMask();
        // The mask is read after the PAN ciphertext here, the reverse of the swipe path. A failure
        // discards the ciphertext already obtained.
        byte[] maskPan = sredGetMaskPan(preLen,sufLen);
        if (null == maskPan){
            LogUtils.debug("Mask PAN error");
            return null;
        }
        manualInputInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(maskPan));
        LogUtils.debug("setMaskCardNo:{}",ByteUtils.asciiByteArray2String(maskPan));


        return manualInputInfoEntity;
    }

    /**
     * Stores the reference first and logs only afterwards. An exception while logging, such as one
     * caused by a null argument, is caught, and the new value, even null, stays set. The object is
     * kept, not copied, so later changes to it show up in the next read.
     */
    public static void setP2peConfiguration(P2PEConfiguration p2peConfiguration) {
        try{
            P2PEUtils.p2peConfiguration = p2peConfiguration;

            LogUtils.debug("keySchemeModeEnum :{}",p2peConfiguration.getKeySchemeModeEnum());
            LogUtils.debug("algTypeEnum :{}",p2peConfiguration.getAlgTypeEnum());
            LogUtils.debug("getCalcModeEnum :{}",p2peConfiguration.getCalcModeEnum());
            LogUtils.debug("getDukptKeyModeEnum :{}",p2peConfiguration.getDukptKeyModeEnum());
            LogUtils.debug("getKeyIndex :{}",p2peConfiguration.getKeyIndex());
            LogUtils.debug("expiredDateMode :{}",p2peConfiguration.getExpiredDateMode());
            LogUtils.debug("preLenPanMask :{}",p2peConfiguration.getPreLenPanMask());
            LogUtils.debug("sufLenPanMask :{}",p2peConfiguration.getSufLenPanMask());
            LogUtils.debug("iv :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));

            // Padding blocks are logged only when present. The manual PAN and expiry padding are
            // not logged.
            if(p2peConfiguration.getMSRTrack1PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack1PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if(p2peConfiguration.getMSRTrack2PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack2PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if(p2peConfiguration.getMSRTrack3PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack3PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingCharacter());
            }

            if(p2peConfiguration.getMSRPanPaddingConfiguration() != null) {
                LogUtils.debug("===============getPanPaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingCharacter());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests one ciphertext item from the device. The native call fills p_outdata and writes the
     * length into p_outlen[0]; only a 0 return with a positive length gives a result. Returns null
     * on a device error, empty output, or a thrown Exception. Errors are not caught here, unlike
     * in the status and mask methods.
     */
    static byte[] sredGetCipherData(int cipherType,int aesDukptMode,int keyType,int groupIdx,int realKeyIndex, int algotrithm,int dukptRequestMode,int cipherMode,byte[] iv, P2PEPaddingConfiguration paddingConfiguration){
        // A one-element array used as an out-parameter for the output length.
        int[] p_outlen = new int[1];
        // Fixed 1024-byte output buffer. The result is copied out at the reported length.
        byte[] p_outdata = new byte[1024];

        int leftAppendDataLen;
        byte[] leftAppendData;
        int rightAppendDataLen;
        byte[] rightAppendData;
        int encryptPaddingMode;
        byte encryptPaddingCharacter;

        try {
            // Append data is fetched only when its length is positive; otherwise null is passed. A
            // configured array with length 0 is therefore ignored.
            if (null != paddingConfiguration){
                leftAppendDataLen = paddingConfiguration.getLeftAppendDataLen();
                leftAppendData = null;
                if (leftAppendDataLen > 0){
                    leftAppendData = paddingConfiguration.getLeftAppendData();
                }

                rightAppendDataLen = paddingConfiguration.getRightAppendDataLen();
                rightAppendData = null;
                if (rightAppendDataLen>0){
                    rightAppendData = paddingConfiguration.getRightAppendData();
                }

                // The padding mode goes to the device as the enum ordinal.
                encryptPaddingMode = paddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                encryptPaddingCharacter = paddingConfiguration.getEncryptPaddingCharacter();
            }else {
                // Without a padding configuration: no appended data, padding mode 1 and padding
                // byte 0x00.
                leftAppendDataLen = 0;
                leftAppendData = null;
                rightAppendDataLen = 0;
                rightAppendData = null;
                encryptPaddingMode = 1;
                encryptPaddingCharacter = 0x00;
            }


            LogUtils.debug("======Cipher Parameter{}=======");
            LogUtils.debug("leftAppendDataLen :{}",leftAppendDataLen);
            LogUtils.debug("leftAppendData :{}",ByteUtils.byteArray2HexString(leftAppendData));
            LogUtils.debug("rightAppendDataLen :{}",rightAppendDataLen);
            LogUtils.debug("rightAppendData :{}",ByteUtils.byteArray2HexString(rightAppendData));
            LogUtils.debug("encryptPaddingMode :{}",encryptPaddingMode);
            LogUtils.debug("encryptPaddingCharacter :{}",encryptPaddingCharacter);


            LogUtils.debug("=======Start get CipherText=======");

            // The append lengths come from the configuration, not from the sizes of the arrays
            // passed with them.
            int ret = Ddi.ddi_security_sred_read_cipher(cipherType,aesDukptMode,keyType,groupIdx,realKeyIndex, algotrithm, dukptRequestMode, cipherMode, iv,leftAppendDataLen,leftAppendData,rightAppendDataLen,rightAppendData,encryptPaddingMode,encryptPaddingCharacter,p_outlen,p_outdata);
            LogUtils.debug("ddi_security_sred_read_cipher ret :{}",ret);
            if (ret == 0 && p_outlen[0] > 0){
                LogUtils.debug("p_outlen[0] :{}",p_outlen[0]);
                LogUtils.debug("p_outdata:{}",ByteUtils.byteArray2HexString(p_outdata));
                // The copy trims the buffer, so callers get exactly the reported bytes and not the
                // unused tail.
                byte[] tempData = new byte[p_outlen[0]];
                System.arraycopy(p_outdata,0,tempData,0,p_outlen[0]);
                LogUtils.debug("CipherText{}",ByteUtils.byteArray2HexString(tempData));
                return tempData;
            }else{
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encrypts data described by the caller's encryption rules through the custom-rules native
     * call, using the same key and algorithm parameters as the card reads. Returns null when P2PE
     * is off, no configuration is set, the entity or its rules are null, the key is missing, or
     * the device returns an error or no data. No exception handler wraps the native call here.
     */
    public static byte[] sredGetCustomizedCipherText(P2PECustomizedEncryptionEntity entity){
        // Output buffers are allocated before the guards, with the same sizes as in
        // sredGetCipherData.
        int[] p_outlen = new int[1];
        byte[] p_outdata = new byte[1024];
        if(!isUseP2PE){
            return null;
        }
        if(null == p2peConfiguration){
            return null;
        }
        if(null == entity){
            return null;
        }
        if(null == entity.getDataEncryptionRules()){
            return null;
        }
        LogUtils.debug("algTypeEnum :{}",p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}",p2peConfiguration.getKeySchemeModeEnum());
        int requestMode = 0;
        LogUtils.debug("groupIdx :{}",1);
        LogUtils.debug("realKeyIndex :{}",0);
        LogUtils.debug("requestMode :{}",requestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}",p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}",p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}",p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}",p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}",p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}",ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}",p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}",p2peConfiguration.getExpiredDateMode());
        //通用参数
        byte aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        int keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        int groupIdx = 1; /*设组编号*/
        int realKeyIndex = 0;/*密钥索引*/
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            }else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        }else{
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (null == keyBean){
                LogUtils.error("P2PE","key not exist");
                return null;
            }
            groupIdx = 1;
            realKeyIndex = keyBean.getTekRealIndex();
        }
        int algotrithm = 0;
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
        ){
            algotrithm = 1;
        }
        byte dukptRequestMode = 0;
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
            ){
                //AES
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE){
                    dukptRequestMode = 5;
                }else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE){
                    dukptRequestMode = 7;
                }
            }else{
                //TDES
                dukptRequestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        int cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        byte[] iv;
        if (p2peConfiguration.getIv() == null){
            String hex = "0000000000000000";
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256
            ){
                hex = "00000000000000000000000000000000";
            }
            iv = ByteUtils.hexString2ByteArray(hex);
        }else{
            iv = p2peConfiguration.getIv();
        }
        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}",aes_dukpt_mode);
        LogUtils.debug("keyType :{}",keyType);
        LogUtils.debug("groupIdx :{}",groupIdx);
        LogUtils.debug("realKeyIndex :{}",realKeyIndex);
        LogUtils.debug("algotrithm :{}", (byte) algotrithm);
        LogUtils.debug("dukptRequestMode :{}",dukptRequestMode);
        LogUtils.debug("cipher_mode :{}",cipher_mode);
        LogUtils.debug("iv :{}",ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("EncryptionRules :{}",ByteUtils.byteArray2HexString(entity.getDataEncryptionRules()));

        LogUtils.debug("=======Start sredGetCustomizedCipherText=======");
        // Takes no cipher type. The rule length is taken from the rules array itself, and the
        // padding mode is sent as the ordinal of the entity's enum.
        int ret = Ddi.ddi_security_sred_read_cipher_transArmor(aes_dukpt_mode,keyType,groupIdx,realKeyIndex, algotrithm, dukptRequestMode, cipher_mode, iv,entity.getDataEncryptionRules().length,entity.getDataEncryptionRules(),entity.getEncryptPaddingModeEnum().ordinal(),entity.getEncryptPaddingCharacter(),p_outlen,p_outdata);

        LogUtils.debug("ddi_security_sred_read_cipher ret :{}",ret);
        // Accepts only a 0 return with a positive length, and returns a copy trimmed to that
        // length.
        if (ret == 0 && p_outlen[0] > 0){
            LogUtils.debug("p_outlen[0] :{}",p_outlen[0]);
            LogUtils.debug("p_outdata:{}",ByteUtils.byteArray2HexString(p_outdata));
            byte[] tempData = new byte[p_outlen[0]];
            System.arraycopy(p_outdata,0,tempData,0,p_outlen[0]);
            LogUtils.debug("CipherText{}",ByteUtils.byteArray2HexString(tempData));
            return tempData;
        }else{
            return null;
        }
    }


    /**
     * Takes no input and makes no device call.
     */
    static byte[] sredGetExpiredDate(){
        //不支持，始终返回null
        return null;
    }

    /**
     * Passes the configured prefix and suffix lengths to the device's PAN mask call. Output is
     * accepted only when the call returns 0 and reports at least 13 bytes. Shorter output, error
     * codes, and any thrown Exception or Error give null, which both read paths treat as failure.
     */
    static byte[] sredGetMaskPan(int preLen,int sufLen){
        int[] p_outlen = new int[1];
        // 128-byte buffer, trimmed to the reported length before it is returned.
        byte[] p_outdata = new byte[128];

        try {
            int ret = Ddi.ddi_security_sred_pan_mask(preLen, sufLen, p_outlen, p_outdata);
            if (ret == 0 && p_outlen[0] >= 13){
                LogUtils.debug("p_outlen[0] :{}",p_outlen[0]);
                LogUtils.debug("p_outdata:{}",ByteUtils.byteArray2HexString(p_outdata));
                byte[] tempData = new byte[p_outlen[0]];
                System.arraycopy(p_outdata,0,tempData,0,p_outlen[0]);
                LogUtils.debug("Mask Pan{}",ByteUtils.byteArray2HexString(tempData));
                return tempData;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces only the manual PAN padding; the MSR padding is left as is. With no configuration
     * set the call does nothing, so it must follow setP2peConfiguration. Because the configuration
     * is held by reference, the object given to setP2peConfiguration is changed as well.
     */
    public static void updatePanPaddingConfiguration(P2PEPaddingConfiguration paddingConfiguration){
        if (p2peConfiguration!=null) {
            p2peConfiguration.setManualPanPaddingConfiguration(paddingConfiguration);
        }

    }
}
