package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class PinPadImpl implements PinPad{

    private ExternalPinPad mExternalPinPad;
    private boolean mIsSupportNewInterface = false;
    /**
     * encrypt by MK ...
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private PinPadTypeEnum mPinPadTypeEnum;
    private byte[] mIv;

    @Override
    public int dukptKeyInjectByTransportKey(int ipekGroupIndex, int ipekIndex, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum, CipherTypeEnum cipherTypeEnum, byte[] tk, byte[] ksn, byte[] checkValue) {
        if(dukptKeyTypeEnum == null || tk == null || dukptAESGenerateKeyTypeEnum == null || tk.length <= 0
                || ipekGroupIndex < 0 || ipekGroupIndex > 9 || ipekIndex < 0 || ipekIndex > 19
                || cipherTypeEnum == null || checkValue == null ){
            return -2;
        }
        try{
            byte[] pResult = new byte[128];
            int[] pResultLen = new int[1];
            int ret;
            int[] hPinPad = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, hPinPad);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -1;
            }

            int nRet = 0;

            int subLen = 0;
            byte[] data = new byte[512];

            data[nRet++] = (byte)0x01;
            data[nRet++] = 0;
            data[nRet++] = 1;
            if(ipekIndex < 10){
                subLen = 0;
            }else {
                subLen = 1;
            }
            data[nRet++] = (byte)subLen;

            data[nRet++] = (byte)0x02;
            data[nRet++] = 0;
            data[nRet++] = 1;
            if(ipekIndex < 10){
                subLen = ipekIndex;
            }else {
                subLen = ipekIndex - 10;
            }
            data[nRet++] = (byte)subLen;

            data[nRet++] = (byte)0x03;
            data[nRet++] = 0;
            data[nRet++] = 1;
            data[nRet++] = (byte) dukptAESGenerateKeyTypeEnum.ordinal();

            data[nRet++] = (byte)0x04;
            data[nRet++] = 0;
            data[nRet++] = 1;
            if (dukptKeyTypeEnum == DukptKeyTypeEnum.IPEK)
                data[nRet++] = (byte)0x01;
            else
                data[nRet++] = (byte)0x02;
            if(ksn != null && ksn.length >= 10) {
                data[nRet++] = (byte) 0x05;
                subLen = ksn.length;
                byte[] lenBuf = ByteUtils.short2ByteArrayHigh((short) subLen);
                data[nRet++] = lenBuf[0];
                data[nRet++] = lenBuf[1];
                System.arraycopy(ksn, 0, data, nRet, ksn.length);
                nRet += subLen;
            }

            subLen = tk.length;
            byte [] bSubLen = ByteUtils.short2ByteArrayHigh((short) subLen);
            LogUtils.debug("getTransportKey rsaPublicLen:{}", subLen);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(bSubLen));
            data[nRet++] = (byte)0x06;
            data[nRet++] = (byte) bSubLen[0];
            data[nRet++] = (byte) bSubLen[1];
            System.arraycopy(tk, 0, data, nRet, tk.length);
            nRet += subLen;

            data[nRet++] = (byte)0x07;
            data[nRet++] = 0;
            data[nRet++] = 1;
            data[nRet++] = (byte) cipherTypeEnum.ordinal();

            data[nRet++] = (byte)0x08;
            data[nRet++] = 0;
            data[nRet++] = 1;
            data[nRet++] = (byte) ipekGroupIndex;
            LogUtils.debug("dukptKeyInjectByTransportKey Len:{} data:{}",nRet, ByteUtils.byteArray2HexString(Arrays.copyOf(data, nRet)));

            ret = Ddi.ddi_pinpad_deal_cmd(hPinPad[0], (byte) 0x22, (byte) 2, nRet, data, pResultLen, pResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, hPinPad));
            if(ret == 0){
                if(pResultLen[0] >= 6){
                    byte[] bTmpResult = Arrays.copyOfRange(pResult, 0, pResultLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(bTmpResult));

                    Map<Byte, String> tlvMap = PinPadUtils.parseDealCmdTlvData(bTmpResult);

                    //get kcv
                    if (tlvMap.size() > 0) {
                        String tmp = tlvMap.get((byte) 0x09);
                        if (tmp != null) {
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);
                            System.arraycopy(bKcv, 0, checkValue, 0, (checkValue.length > bKcv.length)? bKcv.length: checkValue.length);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(checkValue));
                        }
                    }
                }
                return 0;
            }else {
                return ret;
            }

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int dukptKeyInjectWithTR31(int groupIdx, int ipekIndex, byte[] data) {
        if(data == null || data.length <= 0 || groupIdx < 0
                || ipekIndex < 0 ){
            return -2;
        }

        if(ipekIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || ipekIndex >= 20){
            return -7002;
        }
            try {
                int[] hPinPad = new int[10];
                int ret = Ddi.ddi_pinpad_opendevice(0, hPinPad);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    return -7010;
                }

                int nRet = 0;

                int subLen = 0;
                byte[] subData = new byte[512];

                subData[nRet++] = (byte) 0x01;//SubId
                subData[nRet++] = 0;
                subData[nRet++] = 1;
                subData[nRet++] = (byte) groupIdx;

                subData[nRet++] = (byte) 0x02;
                subData[nRet++] = 0;
                subData[nRet++] = 1;
                if (ipekIndex < 10) {
                    subData[nRet++] = 0;
                } else {
                    subData[nRet++] = 1;
                }

                //key Index
                subData[nRet++] = (byte) 0x03;
                subData[nRet++] = 0;
                subData[nRet++] = 1;
                if (ipekIndex < 10) {
                    subData[nRet++] = (byte) ipekIndex;
                } else {
                    subData[nRet++] = (byte) (ipekIndex - 10);
                }

                //data
                byte[] tmpData = data;
                subLen = tmpData.length;
                subData[nRet++] = (byte) 0x04;
                byte[] subLenData = ByteUtils.short2ByteArrayHigh((short) subLen);
                subData[nRet++] = subLenData[0];
                subData[nRet++] = subLenData[1];
                System.arraycopy(tmpData, 0, subData, nRet, subLen);
                nRet += subLen;

                LogUtils.debug("injectIpekWithTR31 Len:{} data:{}",nRet, ByteUtils.byteArray2HexString(Arrays.copyOf(subData, nRet)));

                byte[] pResult = new byte[0];
                int[] pResultLen = new int[0];
                ret = Ddi.ddi_pinpad_deal_cmd(hPinPad[0], (byte) 0x13, (byte) 1, nRet, subData, pResultLen, pResult);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, hPinPad));
                if (ret == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
    }

    @Override
    public void dukptKsnIncrease(int ipekIndex) {
        if(ipekIndex < 0)
            return;
        try{
            if(!mIsSupportNewInterface){
                return;
            }
            if(ipekIndex > 100){
                return;
            }
            if(dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                if(isN5SModel()){
                    N5SDukptUtils.dukptKsnIncrease(ipekIndex);
                }else {
                    DukptUtils.dukptKsnIncrease(ipekIndex, dukptAESGenerateKeyTypeEnum);
                }
            }else {
                int groupNo = 0;
                if(ipekIndex < 10){
                    groupNo = 0;
                }else {
                    groupNo = 1;
                    ipekIndex = ipekIndex - 10;
                }
                Ddi.ddi_dukpt_open();
                Ddi.ddi_dukpt_add_ksncnt(groupNo, ipekIndex, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
    }

    /**
     * external pinpad method
     */
    @Override
    public int externalPinPadDisp(int arg1, int arg2, boolean flag, byte[] textArray) {
        return mExternalPinPad.pinPadDisp(arg1, arg2, flag, textArray);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }



    @Override
    public int elecSignature(String str, int mainKeyIndex, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if(str == null || listener == null){
            return -2;
        }
        return mExternalPinPad.signature(str, mainKeyIndex, listener);
    }

    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] plain, int nLen) {
        LogUtils.debug("encryptByMKey mKeyIdx:{} dataLen:{}", mKeyIdx, nLen);

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(mKeyIdx, plain, nLen, this.mAlgMode, CalcModeEnum.ENCRYPT);
        } else {
            switch (this.mAlgMode) {
                case DES:
                    return desByMKey(mKeyIdx, plain, nLen);
                case SM4:
                    return sm4ByMKey(mKeyIdx, plain, nLen);
                case AES:
                    try {
                        LogUtils.debug("encryptByMKey AES data len: {}", plain == null ? 0 : plain.length);
                        if (plain == null || plain.length == 0) {
                            return null;
                        }
                        if (nLen > plain.length) {
                            return null;
                        }

                        // zero-padded to a multiple of the AES block size
                        byte[] tmpData = new byte[(nLen+15)/16*16];
                        System.arraycopy(plain, 0, tmpData, 0, nLen);

                        byte[] aesRet = new byte[tmpData.length];
                        if (mIv == null || mIv.length < 16) {
                            mIv = new byte[16];
                            Arrays.fill(mIv, (byte) 0x00);
                        }
                        Ddi.ddi_innerkey_open();
                        LogUtils.debug("fixData len {}", tmpData.length);
                        int ret = Ddi.ddi_innerkey_aes_encrypt(0, mKeyIdx, (byte)mCipherMode.ordinal(),mIv, tmpData, tmpData.length, aesRet);
                        LogUtils.debug("ddi_innerkey_aes_encrypt result:{}", ret);
                        Ddi.ddi_innerkey_close();
                        if (ret == 0) {
                            LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(aesRet));
                            return aesRet;
                        } else {
                            return null;
                        }
                    } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                        LogUtils.error("encryptByMKey AES error", e);
                        return null;
                    }
                default:
                    return null;
            }
        }
    }

    @Override
    public byte[] encryptTrackData(int wKeyIdx, byte[] data, int nLen) {
        try {
            if (wKeyIdx < 0 || null == data || data.length < nLen || nLen <= 0) {
                return null;
            }
            boolean aesMerge = false;
            int offset = 0;
            byte[] pendingData = Arrays.copyOfRange(data, 0, nLen);
            byte[] encDataBlock;
            // the block encrypted is the one just before the last byte
            switch (mAlgMode) {
                case DES:
                    if (data.length < 9 || nLen < 9 || data.length < nLen) {
                        return null;
                    }
                    offset = pendingData.length - 9;
                    encDataBlock = Arrays.copyOfRange(pendingData, offset, offset + 8);
                    break;
                case SM4:
                    pendingData = Arrays.copyOfRange(data, 0, nLen);
                    if (data.length < 17) {
                        aesMerge = true;
                        encDataBlock = new byte[16];
                        Arrays.fill(encDataBlock, (byte) 0xff);
                        System.arraycopy(pendingData, 0, encDataBlock, 0, pendingData.length - 1);
                    } else {
                        offset = pendingData.length - 17;
                        encDataBlock = Arrays.copyOfRange(pendingData, offset, offset + 16);
                    }
                    break;
                default:
                    return null;
            }
            byte[] encOut = calcByWKey(wKeyIdx, WorkKeyTypeEnum.TDKEY, encDataBlock, encDataBlock.length, CalcModeEnum.ENCRYPT);
            if (null == encOut) {
                return null;
            }
            if (aesMerge) {
                byte[] retValue = new byte[17];
                System.arraycopy(encOut, 0, retValue, 0, encOut.length);
                retValue[16] = pendingData[pendingData.length - 1];
                return retValue;
            }
            System.arraycopy(encOut, 0, pendingData, offset, encOut.length);
            return pendingData;
        }catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean format() {
        try{
            DBUtils mDBUtils = new DBUtils();
            if (mIsSupportNewInterface) {
                List<KeyBean> listResult = mDBUtils.queryAllMkey();
                if(listResult != null){
                    Ddi.ddi_innerkey_open();
                    for(KeyBean item : listResult){
                        LogUtils.debug("del mkey idx {},{}", item.getmKeyIndex(), item.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, item.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, item.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, item.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            mDBUtils.deleteKey();
            mDBUtils.close();
            return true;
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum wkte, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum cme) {
        if (csn == null || can == null || trnCrn == null || wkte == null || sessionKeyIndex < 0 || gkmKeyIndex < 0 || bseedKeyIndex < 0) {
            return -2;
        }
        try{
            if (mCipherMode == null || cme == null) {
                return -2;
            }
            if (csn.length != 8 || can.length != 8 || trnCrn.length != 16) {
                return -7008;
            }
            if (sessionKeyIndex < PinPadUtils.MKEY_EXTERNAL_MAX_INDEX && gkmKeyIndex < PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
                LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", sessionKeyIndex, wkte, gkmKeyIndex, bseedKeyIndex);
                LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csn), ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
                LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, cme);
                if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                    return -5;
                }else {
                    return NetsKeyUtil.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn, mIv, wkte, sessionKeyIndex, mCipherMode, cme);
                }
            }
            return -7002;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getBlindPinPadCapability() {
        int ret;
        try {
            ret = Ddi.ddi_sys_pin_blind_support();
        } catch (Exception | Error e) {
            e.printStackTrace();
            ret = -1;
        }
        LogUtils.debug("getBlindPinPadCapability----ret:{}", ret);
        return ret;
    }

    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    @Override
    public int getRandomNum(byte[] bBuf) {
        if(bBuf == null || bBuf.length == 0)
            return -2;
        try {
            return (Ddi.ddi_security_rand(bBuf.length, bBuf) == 0? 0: -1);
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] getTransportKey(int getTransportKeyIndex, TransportKeyTypeEnum getTransportTypeKey, String rsaPublic, byte[] checkValue) {
        if(checkValue == null || rsaPublic == null || rsaPublic.length() <= 0 ||getTransportKeyIndex < 0 || getTransportKeyIndex > 9 || getTransportTypeKey == null){
            LogUtils.debug("getTransportKey parameter error");
            return null;
        }
        try {
            byte[] pResult = new byte[512];
            int[] pResultLen = new int[1];
            int ret;
            int[] hPinPad = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(0, hPinPad);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }

            int nRet = 0;

            int subLen = 0;
            byte[] subData = new byte[1024];
            subLen = rsaPublic.getBytes().length / 2;
            byte [] bSubLen = ByteUtils.short2ByteArrayHigh((short) subLen);
            LogUtils.debug("getTransportKey rsaPublicLen:{}", subLen);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(bSubLen));
            subData[nRet++] = (byte)0x01;
            subData[nRet++] = bSubLen[0];
            subData[nRet++] = bSubLen[1];
            System.arraycopy(ByteUtils.hexString2ByteArray(rsaPublic), 0, subData, nRet, subLen);
            nRet += subLen;
            subData[nRet++] = 0x02;//SubId
            subData[nRet++] = 0;
            subData[nRet++] = 1;
            subData[nRet++] = (byte)getTransportKeyIndex;

            subData[nRet++] = 0x03;
            subData[nRet++] = (byte)0;
            subData[nRet++] = 1;
            subData[nRet++] = (byte)getTransportTypeKey.ordinal();
            LogUtils.debug("getTransportKey Len:{} data:{}",nRet, ByteUtils.byteArray2HexString(Arrays.copyOf(subData, nRet)));
            ret = Ddi.ddi_pinpad_deal_cmd(hPinPad[0], (byte) 0x22, (byte) 1, nRet, subData, pResultLen, pResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(pResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len:{}", pResultLen[0]);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, hPinPad));
            if(ret == 0){
                if(pResultLen[0] >= 6){
                    byte[] bTmpResult = Arrays.copyOfRange(pResult, 0, pResultLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(bTmpResult));

                    Map<Byte, String> tlvMap = PinPadUtils.parseDealCmdTlvData(bTmpResult);
                    byte[] cipher = null;
                    if(tlvMap.size() > 0){
                        //get kcv
                        String tmp = tlvMap.get((byte)0x05);
                        if (tmp != null) {
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);
                            int kcvLen = (checkValue.length > bKcv.length)? bKcv.length: checkValue.length;
                            System.arraycopy(bKcv, 0, checkValue, 0, kcvLen);
                            LogUtils.debug("getTransportKey kcvLen:{}", kcvLen);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(checkValue));
                        }
                        //get cipher
                        tmp = tlvMap.get((byte)0x04);
                        if (tmp != null) {
                            LogUtils.debug("getTransportKey tmp 0x04:{}", tmp);
                            cipher = ByteUtils.hexString2ByteArray(tmp);
                            LogUtils.debug("getTransportKey cipher:{}", ByteUtils.byteArray2HexString(cipher));
                        }
                    }
                    return cipher;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }

}
