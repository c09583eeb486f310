/*
 * Emulates an NFC tag of type T2T or T4T through the Ddi RF driver, and builds NDEF payloads
 * through NfcUserMessage. openNfc stores the payload, timeout and listener, stops any earlier
 * worker thread, then starts one of two Runnables, chosen by isUseSpFlag. Both Runnables build a
 * configuration block from the static T2T or T4T identifiers, open the RF device, send the
 * LM_CONFIG ioctl and power on. They then poll the status until the timeout passes or closeNfc
 * clears isRunning. In AP mode the thread answers READ commands itself from the payload; in SP
 * mode the payload is appended to the configuration and the loop only polls. Failures and timeouts
 * reach the caller only through listener.onProcessResult, on the worker thread.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xgd.nfcusermessage.NfcUserMessage;
import com.xgd.nfcusermessage.a_2;
import com.xgd.nfcusermessage.b_2;
import com.xgd.nfcusermessage.c;
import com.xgd.nfcusermessage.d;
import com.xgd.nfcusermessage.e;
import com.xinguodu.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * At most one worker thread runs per instance, held in nfcThread; openNfc and closeNfc both stop
 * it by clearing isRunning, interrupting it and joining it.
 */
public class CardEmulationImpl implements CardEmulationHandler{
    /**
     * Volatile, so the worker loops see closeNfc and openNfc clear it; they check it on each pass,
     * and a timeout or an RF open failure clears it from inside the thread.
     */
    private volatile boolean isRunning;
    private Thread nfcThread;
    // 外部传入的数据内容
    private byte[] inData;
    // 外部传入的数据内容, 首尾相接成两份
    private byte[] inDataDouble;
    // 超时时间, 单位秒
    private int timeout = 0;
    /**
     * Called on the worker thread with a driver error code, or with -3 on timeout.
     */
    private OnCardEmulationListener listener;
    // 当前标签类型
    private NfcTagTypeEnum currentTagType = NfcTagTypeEnum.T2T;

    // ddi_rf_ioctl_for_java 命令字
    private static final int DDI_RF_CTL_LM_CONFIG = 0x50;
    private static final int DDI_RF_CTL_LM_GET_CMD = 0x51;
    private static final int DDI_RF_CTL_LM_SET_RESPONSE = 0x52;
    // ddi_rf_get_status 返回的标签状态
    private static final int TYPE_T2T=20;
    private static final int TYPE_T4T=21;

    /**
     *  选择数据处理模式
     */
    public void setDataHandleMode(boolean useSp) {
        // Read only when openNfc creates the thread, so a change takes effect at the next openNfc
        // call, not in a session already running.
        isUseSpFlag = useSp;
    }
    // 'true' 数据在SP处理
    // 'false' 数据在AP处理
    private boolean isUseSpFlag = true;

    private CardEmulationImpl()
    {

    }

    /**
     * The Context is not kept; all state comes from openNfc and setUid.
     */
    public CardEmulationImpl(Context context) {
    }

    @Override
    public int openNfc(NfcTagTypeEnum type, byte[] ndefDataHex, int timeout, OnCardEmulationListener listener) {
        LogUtils.debug("openNdef type:{} timeout:{}",type, timeout);
        // Returns -2 without touching any state if an argument is null or the timeout is not
        // positive; an empty ndefDataHex passes this check.
        if (listener == null || type == null || ndefDataHex == null || timeout <= 0) {
            LogUtils.error("Parameters invalid");
            return -2;
        }

        this.listener = listener;
        this.inData = ndefDataHex;
        this.timeout = timeout;
        this.currentTagType = type;
        // 数据首尾相接成两份
        inDataDouble = new byte[this.inData.length * 2];
        System.arraycopy(this.inData, 0, inDataDouble, 0, this.inData.length);
        System.arraycopy(this.inData, 0, inDataDouble, this.inData.length, this.inData.length);

        // 线程已经启动，先关闭
        if (nfcThread != null) {
            // Clearing the flag lets the old loop exit at its next check, and join waits for it,
            // so two threads never drive the RF device at once.
            isRunning = false;
            try {
                LogUtils.debug("nfcThread is exist, close ----");
                nfcThread.interrupt();
                nfcThread.join();
                LogUtils.debug("join ----isInterrupted:{}",nfcThread.isInterrupted());
            } catch (Exception e) {
                LogUtils.error("openNfc error:{}",e.getMessage());
            }
            nfcThread = null;
        }

        // Set before start so the new loop does not see the false left by the stop above.
        isRunning = true;
        if(isUseSpFlag){
            nfcThread = new Thread(runnableSp);
            nfcThread.setName("NfcSpThread");
        }else{
            nfcThread = new Thread(runnable);
            nfcThread.setName("NfcApThread");
        }
        nfcThread.start();
        // 0 only means the thread started; RF errors arrive later through the listener.
        return 0;
    }

    @Override
    public void closeNfc() {
        LogUtils.debug("closeNfc");
        try {
            // Power-off and close run here whether or not the worker reached its own cleanup, so a
            // worker that returned early after an ioctl or power-on failure still has its RF
            // device closed.
            isRunning = false;
            if (nfcThread != null) {
                try {
                    nfcThread.interrupt();
                    nfcThread.join();
                } catch (Exception e) {
                    LogUtils.error("closeNfc error:{}",e.getMessage());
                }
                nfcThread = null;
            }
            Ddi.ddi_rf_poweroff();
            int ret = Ddi.ddi_rf_close();
            LogUtils.debug("closeNfc ddi_rf_close ret:{}",ret);
        } catch (Exception | Error e) {
            LogUtils.error("closeNfc error:{}",e.getMessage());
        }
    }

    /**
     * 设置uid
     */
    @Override
    public int setUid(NfcTagTypeEnum type, byte[] uid) {
        LogUtils.debug("setUid type:{} uid:{}",type, ByteUtils.byteArray2HexString(uid));
        // Only 4-byte UIDs are accepted; any other length returns -2 and leaves both stored UIDs
        // unchanged.
        if (type == null || uid == null || uid.length != 4) {
            LogUtils.error("Parameters invalid");
            return -2;
        }
        // Any type other than T2T writes T4T.NFCID1. Both are static, so the UID applies to every
        // instance and is read when the next worker thread builds its configuration.
        if (type == NfcTagTypeEnum.T2T) {
            T2T.NFCID1 = uid;
        } else {
            T4T.NFCID1 = uid;
        }

        return 0;
    }

    /**
     * 获取message 返回内容
     * @param type Nfc标签类型
     * @param amt   金额
     * @param enCode   enCode
     * @param componentName activityFullName
     * @param data         activityData
     * @param pkgName      packageName
     * @return             返回结果
     */
    @Override
    public byte[] getNfcDataWithAmt(NfcTagTypeEnum type, String amt, String enCode, String componentName, String data, String pkgName) {
        LogUtils.debug("getNfcDataWithAmt tagType:{} amt:{} languageCodeAmt", type, amt, enCode);
        LogUtils.debug("activityFullName:{} activityData:{} packageName:{}", componentName, data, pkgName);
        // enCode and data may be empty; only type, amt, componentName and pkgName are required,
        // otherwise the method returns null.
        if (type != null && !TextUtils.isEmpty(amt) && !TextUtils.isEmpty(componentName) && !TextUtils.isEmpty(pkgName)) {
            return new NfcUserMessage().getAppWithAmtData(type.getValue(), amt, enCode, componentName, data, pkgName);
        } else {
            LogUtils.error("amt/activityFullName/packageName is null");
            return null;
        }
    }

    @Override
    public byte[] getNfcDataWithText(NfcTagTypeEnum type, String enCode, String text) {
        LogUtils.debug("getNfcDataWithText tagType:{} languageCode:{} text:{}", type, enCode, text);
        if (type != null && !TextUtils.isEmpty(enCode) && !TextUtils.isEmpty(text)) {
            // The 0 passed to getNfcTextData is fixed here; callers cannot choose it.
            return new NfcUserMessage().getNfcTextData(type.getValue(), 0, enCode, text);
        } else {
            LogUtils.error("languageCode/text is null");
            return null;
        }
    }

    @Override
    public byte[] getNfcDataWithUri(NfcTagTypeEnum type, int uiProtocol, String uri) {
        LogUtils.debug("getNfcDataWithUri tagType:{} uriProtocols:{} uri:{}", type, uiProtocol, uri);
        // uiProtocol must lie in 0..0x24 inclusive; for example, 0x25 or -1 returns null.
        if (type != null && uiProtocol >= 0 && uiProtocol <= 0x24 && !TextUtils.isEmpty(uri)) {
            return new NfcUserMessage().getNfcUriData(type.getValue(), uiProtocol, uri);
        } else {
            LogUtils.error("uriProtocols/uri is null");
            return null;
        }
    }

    @Override
    public byte[] getNfcDataWithUserMessage(NfcTagTypeEnum type, NdefUserMessageRecord nfcUserMessageRecord) {
        LogUtils.debug("getNfcDataWithUserMessage tagType:{} nfcUserMessageRecord:{}", type, nfcUserMessageRecord);
        if (type == null || nfcUserMessageRecord == null) {
            LogUtils.error("tagType/nfcUserMessageRecord is null");
            return null;
        } else {
            try {
                // Each non-empty array of the record is copied element by element into the
                // matching array field of c; a null or empty array leaves that field unset.
                c records = new c();
                if (nfcUserMessageRecord.getTextArray() != null && nfcUserMessageRecord.getTextArray().length > 0) {
                    int lenArr = nfcUserMessageRecord.getTextArray().length;
                    LogUtils.debug("textArray isn't null, len:{}",lenArr);
                    records.a = new d[lenArr];
                    for(int i = 0; i < lenArr; ++i) {
                        NdefTextRtd rtd = nfcUserMessageRecord.getTextArray()[i];
                        d text = new d();
                        text.c = rtd.getEncode();
                        text.a = rtd.getText();
                        text.b = rtd.getLanguageCode();
                        records.a[i] = text;
                    }
                }

                if (nfcUserMessageRecord.getUriArray() != null && nfcUserMessageRecord.getUriArray().length > 0) {
                    int lenArr = nfcUserMessageRecord.getUriArray().length;
                    LogUtils.debug("uriArray isn't null, len:{}",lenArr);
                    records.b = new e[lenArr];
                    for(int i = 0; i < lenArr; ++i) {
                        NdefUriRtd rtd = nfcUserMessageRecord.getUriArray()[i];
                        e rec = new e();
                        rec.b = rtd.getUiProtocol();
                        rec.a = rtd.getUri();
                        records.b[i] = rec;
                    }
                }

                if (nfcUserMessageRecord.getAarArray() != null && nfcUserMessageRecord.getAarArray().length > 0) {
                    int lenArr = nfcUserMessageRecord.getAarArray().length;
                    LogUtils.debug("AarArray isn't null, len:{}",lenArr);
                    records.c = new a_2[lenArr];
                    for(int i = 0; i < lenArr; ++i) {
                        NdefAarRtd rtd = nfcUserMessageRecord.getAarArray()[i];
                        a_2 rec = new a_2();
                        rec.a = rtd.getPackageName();
                        records.c[i] = rec;
                    }
                }

                if (nfcUserMessageRecord.getCustomArray() != null && nfcUserMessageRecord.getCustomArray().length > 0) {
                    int lenArr = nfcUserMessageRecord.getCustomArray().length;
                    LogUtils.debug("customArray isn't null, len:{}",lenArr);
                    records.d = new b_2[lenArr];
                    for(int i = 0; i < lenArr; ++i) {
                        NdefCustomRecord ndefCustom = nfcUserMessageRecord.getCustomArray()[i];
                        b_2 rtd = new b_2();
                        rtd.c = ndefCustom.getId();
                        rtd.b = ndefCustom.getType();
                        rtd.a = ndefCustom.getTnf();
                        rtd.d = ndefCustom.getPayLoad();
                        records.d[i] = rtd;
                    }
                }
                // Any exception from the copying or from getNfcUserMessage is logged, and the
                // method then returns null.
                NfcUserMessage nfcUserMessage = new NfcUserMessage();
                return nfcUserMessage.getNfcUserMessage(type.getValue(), records);
            }catch (Exception e){
                LogUtils.error("getNfcDataWithUserMessage error:{}",e);
            }
        }
        return null;
    }

    /**
     * Formats the first len bytes as upper-case hex, each followed by a space: {0x01, (byte)0xA0}
     * with len 2 gives "01 A0 ". A len larger than b.length throws.
     */
    protected String hex2String(byte[] b, int len) {
        String ret = "";
        for (int i = 0; i < len; i++) {
            String hex = String.format("%02X ", b[i]);
            ret += hex;
        }
        return ret;
    }

    /**
     * 数据在AP处理
     */
    private final Runnable runnable = new Runnable() {
        // 配置信息 offset长度
        private byte offset;
        // 配置信息长度
        int lParamLen;
        // 配置信息
        byte[] lParam = new byte[328];
        // 卡命令流
        byte[] wParam = new byte[328];
        // 卡命令流长度
        int[] wParamLen = new int[1];
        int ret;
        // Set to 1 by an HLTA, which ends the command loop; reset when the status shows the tag
        // selected again, so a reader that selects it anew after the HLTA is answered.
        int halted;

        @Override
        public void run() {
            // Layout: byte 0 is 0x01, bytes 1..10 are a 10-byte UID slot, byte 11 is the UID
            // length, bytes 12..13 are SENS_RES, byte 14 is SEL_RES, bytes 15..29 are a 15-byte
            // slot for historical bytes, and byte 30 is their length. The slots advance by fixed
            // sizes whatever the real lengths, so offset always ends at 31.
            offset = 0;
            lParam[offset++] = (byte) 0x01;
            LogUtils.debug("ap mode----thread:{}", Thread.currentThread());
            if (currentTagType == NfcTagTypeEnum.T2T) {  // TAG2
                T2T t2t = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;
                System.arraycopy(t2t.SENS_RES, 0, lParam, offset, t2t.SENS_RES.length);
                offset += 2;
                lParam[offset++] = t2t.SEL_RES;
                System.arraycopy(t2t.ATS_HistoricalByte, 0, lParam, offset, t2t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) t2t.ATS_HistoricalByte.length;
            } else {
                T4T t4t = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;
                System.arraycopy(t4t.SENS_RES, 0, lParam, offset, t4t.SENS_RES.length);
                offset += 2;
                lParam[offset++] = t4t.SEL_RES;
                System.arraycopy(t4t.ATS_HistoricalByte, 0, lParam, offset, t4t.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) t4t.ATS_HistoricalByte.length;
            }
            // Always 78 bytes: the 31 written above plus 47 more, sent as they currently stand in
            // lParam.
            lParamLen = offset + 47; // 配置信息后附加47字节
            // 上一步骤结束，配置信息配置完成，下面执行的指令，每个之间有依赖关系/顺序关系，错误就退出

            Ddi.ddi_ddi_sys_init();
            // From here on, each failure reports through the listener and returns before the loop;
            // only an open failure also clears isRunning.
            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}",ret);
            if (ret != 0) {
                isRunning = false;
                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }
            // 配置T2 T4信息
            wParamLen[0] = 1;
            wParam[0] = 0;
            LogUtils.debug("lplen:{}",lParamLen);
            LogUtils.debug("\u914d\u7f6e\u4fe1\u606flParam:{}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam,0,lParamLen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lParamLen, lParam, wParamLen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}",ret,wParamLen[0]);
            LogUtils.debug("wParam:{}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam,0,wParamLen[0])));
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }
            // 射频上电
            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}",ret);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            // timeout is in seconds, and multiplying by 1000L does the sum in long, so a large
            // timeout cannot overflow int. The inner command loop does not check it, so time spent
            // there is noticed only after that loop exits.
            long startTime = System.currentTimeMillis();
            halted = 0;
            while (isRunning) {
                try {
                    if ((System.currentTimeMillis() - startTime) > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }

                    // Only statuses 20 and 21 enter command handling; any other value repeats the
                    // outer loop at once, with no pause.
                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    // 读取标签， 读到卡，并且是指定的类型
                    if ((ret == TYPE_T2T || ret == TYPE_T4T)) {
                        // T2T卡与T4T卡处理方式是一样的，此处不需要在判断类型
                            halted = 0;
                            while (halted == 0) { // 等待读卡器指令
                                // Each request sends lParam's capacity, 328, as a 4-byte
                                // big-endian value: 00 00 01 48.
                                lParamLen = 0;
                                lParam[lParamLen++] = (byte) ((lParam.length >> 24) & 0xFF);
                                lParam[lParamLen++] = (byte) ((lParam.length >> 16) & 0xFF);
                                lParam[lParamLen++] = (byte) ((lParam.length >> 8) & 0xFF);
                                lParam[lParamLen++] = (byte) (lParam.length & 0xFF);
                                wParamLen[0] = 1;
                                wParam[0] = 0;
                                LogUtils.debug("lParam:{}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam,0,lParamLen)));
                                // 获取读卡器收到的指令
                                ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_GET_CMD, lParamLen, lParam, wParamLen, wParam);
                                LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}",ret,wParamLen[0]);
                                // -2 (no command yet) or any other nonzero code leaves the
                                // command loop; the outer loop checks stop and the timeout and
                                // polls the status again.
                                if (ret != 0) {
                                    break;
                                }
                                LogUtils.debug("wParam:{}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam,0,wParamLen[0])));
                                // 收到的是 READ 指令
                                // 对应的格式是 30 _ _：读取指定的block内容，发送出去
                                if (wParam[0] == 0x30 && wParamLen[0] == 4) {
                                    int start_block_no;
                                    // Java bytes are signed, so 128 + (0x7f & b) restores the
                                    // unsigned value: byte 0x85 reads as -123 and becomes 133.
                                    if (wParam[1] < 0) {
                                        start_block_no = 128 + (0x7f & wParam[1]);
                                    } else {
                                        start_block_no = wParam[1];
                                    }
                                    LogUtils.debug("start_block_no:{}",start_block_no);
                                    // Blocks are 4 bytes and one READ returns 16 bytes, that is 4
                                    // blocks: block 3 gives offset 12 and bytes 12..27.
                                    int start_offset = 4 * start_block_no;
                                    Arrays.fill(lParam, (byte) 0);
                                    lParamLen = 0;

                                    // 超长度了兼容首尾相接
                                    if (start_offset + 16 <= inData.length) {
                                        System.arraycopy(inData, start_offset, lParam, lParamLen, 16);
                                    } else {
                                        System.arraycopy(inDataDouble, start_offset % Math.max(1, inData.length), lParam, lParamLen, Math.min(16, inData.length));
                                    }
                                    lParamLen += 16;
                                    LogUtils.debug("lParam 2: {}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam,0,lParamLen)));

                                    // 把读取到的内容（16字节）发送给读卡器
                                    ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_SET_RESPONSE, lParamLen, lParam, wParamLen, wParam);
                                    LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}",ret,wParamLen[0]);
                                    // A failed response is logged, and the loop goes on to wait
                                    // for the next command; this command gets no further answer.
                                    if (ret != 0) {
                                        continue;
                                    }

                                } else if (wParam[0] == 0x50 && wParam[1] == 0 && wParamLen[0] == 4) { // HLTA 指令
                                    LogUtils.debug("HLTA");
                                    halted = 1;
                                    break;  // 跳出等待指令循环
                                } else {
                                    LogUtils.debug("err: fail to identify. tips:{}",hex2String(wParam, wParamLen[0]));
                                }
                                // Lets closeNfc stop the thread between commands without waiting
                                // for an HLTA or a driver error.
                                if (!isRunning) {
                                    break;
                                }
                            }

                    }
                } catch (Exception e) {
                    LogUtils.error("Thread exception",e);
                }
            }
            // Reached only after a timeout or closeNfc; the early returns above skip it, leaving
            // the cleanup to closeNfc.
            Ddi.ddi_rf_poweroff();
            int ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}",ret);
        }
    };

    /**
     * 数据在SP处理
     */
    private final Runnable runnableSp = new Runnable() {
        // 配置信息 offset长度
        private byte offset;
        // 配置信息长度
        int headerLen;
        int ret;

        @Override
        public void run() {
            // 配置信息与标签数据合并
            byte[] mixParam = new byte[inData.length + 328];
            // 卡命令流
            byte[] wParam = new byte[inData.length + 328];
            // 卡命令流长度
            int[] wParamLen = new int[1];
            LogUtils.debug("sp mode----thread:{}", Thread.currentThread());
            offset = 0;
            // Same 31-byte layout as AP mode; the array is new, so the 47 trailing bytes added
            // below are zero.
            mixParam[offset++] = (byte) 0x01;
            // 标签信息
            if (currentTagType == NfcTagTypeEnum.T2T) {  // TAG2
                T2T t2t = new T2T();
                System.arraycopy(T2T.NFCID1, 0, mixParam, offset, T2T.NFCID1.length);
                offset +=10;
                mixParam[offset++] = (byte)T2T.NFCID1.length;
                System.arraycopy(t2t.SENS_RES, 0, mixParam, offset, t2t.SENS_RES.length);
                offset +=2;
                mixParam[offset++] = t2t.SEL_RES;
                System.arraycopy(t2t.ATS_HistoricalByte, 0, mixParam, offset, t2t.ATS_HistoricalByte.length);
                offset +=15;
                mixParam[offset++] = (byte)t2t.ATS_HistoricalByte.length;
            } else {
                T4T t4t = new T4T();
                System.arraycopy(T4T.NFCID1, 0, mixParam, offset, T4T.NFCID1.length);
                offset +=10;
                mixParam[offset++] = (byte)T4T.NFCID1.length;
                System.arraycopy(t4t.SENS_RES, 0, mixParam, offset, t4t.SENS_RES.length);
                offset +=2;
                mixParam[offset++] = t4t.SEL_RES;
                System.arraycopy(t4t.ATS_HistoricalByte, 0, mixParam, offset, t4t.ATS_HistoricalByte.length);
                offset +=15;
                mixParam[offset++] = (byte)t4t.ATS_HistoricalByte.length;
            }
            // headerLen is 78, and offset moves to the same point, so the length field follows the
            // 47 trailing bytes.
            headerLen = offset + 47; // 配置信息后附加47字节
            offset  +=47;
            // 上一步骤结束，配置信息配置完成，下面执行的指令，每个之间有依赖关系/顺序关系，错误就退出

            Ddi.ddi_ddi_sys_init();
            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}",ret);
            if (ret != 0) {
                isRunning = false;
                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            try{
                LogUtils.debug("offset:{} inDataLen:{}",offset, inData.length);
                // 数据长度(2字节) + 数据
                mixParam[offset++] = (byte)((inData.length&0xFF00)>>8);
                mixParam[offset++] = (byte)(inData.length&0x00FF);
                System.arraycopy(inData, 0, mixParam, headerLen+2, inData.length);
                offset += inData.length;
            }catch (Exception e){
                LogUtils.error("current thread:{} ", Thread.currentThread());
                LogUtils.error("Added inData error", e);
                return;
            }

            // 配置T2 T4信息
            wParamLen[0] = 1;
            wParam[0] = 0;
            LogUtils.debug("lplen:{}",headerLen+2+inData.length);
            LogUtils.debug("\u914d\u7f6e\u4fe1\u606flParam:{}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(mixParam,0,headerLen+2+inData.length)));
            // The config length, headerLen + 2 + inData.length, equals offset after the copy.
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, headerLen+2+inData.length, mixParam, wParamLen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}",ret,wParamLen[0]);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }
            // 射频上电
            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}",ret);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            // After power-on this loop only checks the timeout and reads the status; it reads no
            // commands and sends no responses.
            long startTime = System.currentTimeMillis();
            while (isRunning) {
                try {
                    if ((System.currentTimeMillis() - startTime) > timeout * 1000L) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }
                    // 查询射频状态
                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                }catch (Exception e){
                    LogUtils.error("Thread exception",e);
                }
            }

            // 关闭射频
            Ddi.ddi_rf_poweroff();
            // 关闭射频设备
            int ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}",ret);
        }
    };
}
