/*
 * Builds the transaction-option TLV block for an EMV kernel from a set of fields that either the
 * package setters or getTransTlv(EmvTransDataEntity) fill in. The entity overload maps the
 * entity's channel, flow, 9C type, amounts, identifiers and brand list into these fields. It then
 * calls the no-argument getTransTlv, which clips each string, encodes it and appends one TLV per
 * field to a shared growable buffer. The fields persist between calls, so any value not
 * overwritten keeps its earlier state until init() restores the defaults. The constructor runs
 * init() once.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;

class EmvOptionAttribute {
    private static final String TAG_AMOUNT                      = "";
    private static final String TAG_OTHER_AMOUNT                = "";
    private static final String TAG_9C                          = "";
    private static final String TAG_TRANS_TYPE                  = "";
    private static final String TAG_PROCESS_TYPE                = "";
    private static final String TAG_FORCE_ONLINE                = "";
    private static final String TAG_TRACE_NO                    = "";
    private static final String TAG_TRANS_DATE                  = "";
    private static final String TAG_TRANS_TIME                  = "";
    private static final String TAG_MER_NAME                    = "";
    private static final String TAG_MER_ID                      = "";
    private static final String TAG_TERM_ID                     = "";
    private static final String TAG_SUPPORT_GM                  = "";
    private static final String TAG_DEFAULT_EC                  = "";
    private static final String TAG_SUPPORT_Q                   = "";
    private static final String TAG_SUPPORT_CDCVM               = "";
    private static final String TAG_SUPPORT_QPASS_FREE_PWD      = "";
    private static final String TAG_QPASS_SUPPORT               = "";

    /**
     * Reused by every getTransTlv call and reset at the start of each build and in init(), so two
     * builds running on one instance at once would mix their output.
     */
    private AutoIncreaseBuffer mBuffer = new AutoIncreaseBuffer(256);

    // 交易金额
    private String amount;
    // 其他金额
    private String otherAmount;
    // 交易类型
    private byte b9c;
    // 卡交易类型
    private byte transType;
    // 流程选择
    private byte processType;
    // 强制联机
    private boolean isForceOnline;
    // 流水号 8位，右靠左不足补0
    private String traceNo;
    // 交易日期 6位
    private String transDate;
    // 交易时间 6位
    private String transTime;
    // 商户名称
    private byte[] merName;
    // 商户标识 15位
    private String merId;
    // 终端编号 8位
    private String termId;
    // 支持国密
    private boolean isSupportGM;
    // 默认电子现金
    private boolean isDefaultEC;
    // 支持快速支付
    private boolean isSupportQ;
    // 是否支持cdcvm
    private boolean isSupportCDCVM;
    // qpass支持免密
    private boolean isSupportQpassFreePwd;
    // qpass支持brand
    private int qpassSupport;

    EmvOptionAttribute() {
        init();
    }

    /**
     * Prepends ch until the string reaches length. A null source becomes a string of ch only, and
     * a source already at or above length comes back unchanged, so clipping is left to
     * getTransTlv. Example: leftPad("123", 8, '0') gives "00000123".
     */
    private static String leftPad(String source, int length, char ch) {
        if (null != source && source.length() >= length) {
            return source;
        }
        StringBuilder sb = new StringBuilder(null != source ? source : "");
        while (sb.length() < length) {
            sb.insert(0, ch);
        }
        return sb.toString();
    }

    /**
     * Works like leftPad but appends on the right, so rightPad("AB", 4, ' ') gives "AB  ".
     */
    private static String rightPad(String source, int length, char ch) {
        if (null != source && source.length() >= length) {
            return source;
        }
        StringBuilder sb = new StringBuilder(null != source ? source : "");
        while (sb.length() < length) {
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Appends the TLVs in a fixed order: process type, force-online, card transaction type, 9C,
     * trace number, the optional amounts, date, time, merchant name, merchant id and terminal id,
     * then the flags and the brand mask. Each boolean becomes a single 0 or 1 byte. traceNo,
     * transDate, transTime, merId and termId must be non-null or this throws, while null amounts
     * are skipped. Clipping writes back into the fields, so the shortened values persist.
     */
    byte[] getTransTlv() {
        mBuffer.reset();
        TlvUtils.getTLVData(mBuffer, TAG_PROCESS_TYPE, new byte[] {processType});
        TlvUtils.getTLVData(mBuffer, TAG_FORCE_ONLINE, new byte[] {(byte) (isForceOnline ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_TYPE, new byte[] {transType});
        TlvUtils.getTLVData(mBuffer, TAG_9C, new byte[] {b9c});
        // A longer trace number keeps its first 8 characters, which are then encoded as hex
        // digits.
        if (traceNo.length() > 8) {
            traceNo = traceNo.substring(0, Math.min(8, traceNo.length()));
        }
        TlvUtils.getTLVData(mBuffer, TAG_TRACE_NO, ByteUtils.hexString2ByteArray(traceNo));
        // Only null omits the amount tag; an empty string is still emitted. A value over 12
        // characters keeps its leading 12.
        if (null != amount) {
            if (amount.length() > 12) {
                amount = amount.substring(0, Math.min(12, amount.length()));
            }
            TlvUtils.getTLVData(mBuffer, TAG_AMOUNT, ByteUtils.hexString2ByteArray(amount));
        }
        if (null != otherAmount) {
            if (otherAmount.length() > 12) {
                otherAmount = otherAmount.substring(0, Math.min(12, otherAmount.length()));
            }
            TlvUtils.getTLVData(mBuffer, TAG_OTHER_AMOUNT, ByteUtils.hexString2ByteArray(otherAmount));
        }
        // Date and time keep their last 6 characters rather than the first, so "12345678" becomes
        // "345678".
        if (transDate.length() > 6) {
            transDate = transDate.substring(transDate.length() - 6, transDate.length());
        }
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_DATE, ByteUtils.hexString2ByteArray(transDate));
        if (transTime.length() > 6) {
            transTime = transTime.substring(transTime.length() - 6, transTime.length());
        }
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_TIME, ByteUtils.hexString2ByteArray(transTime));
        // The merchant name goes out as raw bytes with no length limit. The merchant id and
        // terminal id below are encoded as ASCII text, not hex.
        TlvUtils.getTLVData(mBuffer, TAG_MER_NAME, merName);
        if (merId.length() > 15) {
            merId = merId.substring(0, Math.min(15, merId.length()));
        }
        TlvUtils.getTLVData(mBuffer, TAG_MER_ID, ByteUtils.string2ASCIIByteArray(merId));
        if (termId.length() > 8) {
            termId = termId.substring(0, Math.min(8, termId.length()));
        }
        TlvUtils.getTLVData(mBuffer, TAG_TERM_ID, ByteUtils.string2ASCIIByteArray(termId));
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_GM, new byte[] {(byte) (isSupportGM ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_DEFAULT_EC, new byte[] {(byte) (isDefaultEC ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_Q, new byte[] {(byte) (isSupportQ ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_CDCVM, new byte[] {(byte) (isSupportCDCVM ? 1 : 0)});
        // Only the low 8 bits of the int mask are sent, so the init default 0xFF emits a byte with
        // all bits set.
        TlvUtils.getTLVData(mBuffer, TAG_QPASS_SUPPORT, new byte[] {(byte) qpassSupport});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_QPASS_FREE_PWD, new byte[] {(byte) (isSupportQpassFreePwd ? 1 : 0)});
        return mBuffer.toByteArray();
    }

    /**
     * Copies an entity into the fields and returns the encoded block, or null for a null entity.
     * Two fields can keep whatever a setter, init() or an earlier call left: isSupportQ, which is
     * never cleared here, and qpassSupport when the entity gives no brand list.
     */
    byte[] getTransTlv(EmvTransDataEntity emvTransDataEntity) {
        if (emvTransDataEntity == null) {
            return null;
        }

        // 判断是否快速
        boolean isQuick = emvTransDataEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC;

        // 判断流程
        processType = 6;
        // The process type is 6 for every flow except SIMPLE, which gives 1.
        if (emvTransDataEntity.getProcType() == EmvTransFlowEnum.SIMPLE) {
            processType = 1;
        }

        // 强制联机
        isForceOnline = emvTransDataEntity.isForceOnline();

        // 交易类型
        transType = 1;
        // The card transaction type starts at 1 and becomes 11 only for an EC-capable FULL flow
        // that did not come from the contactless channel.
        if (emvTransDataEntity.isSupportEC() && emvTransDataEntity.getProcType() == EmvTransFlowEnum.FULL && !isQuick) {
            transType = 11;
        }
        // isSupportQ is only ever raised here, never cleared, so it stays true until init() or
        // setSupportQ(false).
        if (emvTransDataEntity.getProcType() == EmvTransFlowEnum.QPASS && isQuick) {
            isSupportQ = true;
        }

        b9c = emvTransDataEntity.getB9C();
        // 按9C交易类型调整卡交易类型
        switch (b9c) {
            case 0x60:
                transType = 0x21;
                break;
            case 0x62:
                transType = 0x22;
                break;
            case 0x63:
                transType = 0x23;
                break;
            case 0x17:
                if (emvTransDataEntity.getProcType() == EmvTransFlowEnum.FULL) {
                    transType = 0x26;
                }
                break;
        }

        // A null trace number becomes "00000000", and a short one is zero-padded, so "42" gives
        // "00000042".
        traceNo = leftPad(emvTransDataEntity.getTraceNo(), 8, '0');

        amount = emvTransDataEntity.getTransAmt();
        // A null or empty amount is stored as given, without padding. Otherwise it is zero-padded,
        // so "100" becomes "000000000100".
        if (!TextUtils.isEmpty(amount)) {
            amount = leftPad(emvTransDataEntity.getTransAmt(), 12, '0');
        }

        otherAmount = emvTransDataEntity.getCashbackAmt();
        if (!TextUtils.isEmpty(otherAmount)) {
            otherAmount = leftPad(emvTransDataEntity.getCashbackAmt(), 12, '0');
        }
        // Date, time, merchant id and terminal id are zero-padded on the left to 6, 6, 15 and 8
        // characters. Longer values are clipped later in getTransTlv.
        transDate = leftPad(emvTransDataEntity.getTransDate(), 6, '0');
        transTime = leftPad(emvTransDataEntity.getTransTime(), 6, '0');
        merName = emvTransDataEntity.getMerName();
        merId = leftPad(emvTransDataEntity.getMerId(), 15, '0');
        termId = leftPad(emvTransDataEntity.getTermId(), 8, '0');
        // equals runs on the enum constant, so a null algorithm type simply means no SM2 support.
        isSupportGM = EmvAlgorithmTypeEnum.SM2.equals(emvTransDataEntity.getAlgType());
        isDefaultEC = emvTransDataEntity.isDefaultEC();
        isSupportCDCVM = emvTransDataEntity.isSupportCDCVM();
        // Each listed brand sets one bit, so QPBOC plus PAYPASS gives 0x01 | 0x04 = 0x05. An empty
        // array gives 0, while a null array leaves the previous mask.
        QpassEnum[] qpassSupports = emvTransDataEntity.getQpassSupport();
        if (null != qpassSupports) {
            qpassSupport = 0;
            for (QpassEnum qpass : qpassSupports) {
                switch (qpass) {
                    case QPBOC: {
                        qpassSupport |= 0x01;
                        break;
                    }
                    case PAYWAVE: {
                        qpassSupport |= 0x02;
                        break;
                    }
                    case PAYPASS: {
                        qpassSupport |= 0x04;
                        break;
                    }
                    case AMEX: {
                        qpassSupport |= 0x08;
                        break;
                    }
                    case DISCOVER: {
                        qpassSupport |= 0x10;
                        break;
                    }
                    case JCB: {
                        qpassSupport |= 0x20;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        isSupportQpassFreePwd = emvTransDataEntity.isSupportQpassFreePwd();

        return getTransTlv();
    }

    /**
     * Restores the defaults: zero-filled numeric strings, an empty merchant name, transaction type
     * and process type at 1, all flags false, and null amounts so their tags are omitted. The
     * brand mask is set to 0xFF.
     */
    void init() {
        amount = null;
        otherAmount = null;
        b9c = 0;
        transType = 0x01;
        processType = 0x01;
        isForceOnline = false;
        traceNo = "00000000";
        transDate = "000000";
        transTime = "000000";
        merName = new byte[]{};
        merId = "000000000000000";
        termId = "00000000";
        isSupportGM = false;
        isDefaultEC = false;
        isSupportQ = false;
        isSupportCDCVM = false;
        isSupportQpassFreePwd = false;
        qpassSupport = 0xFF;
        mBuffer.reset();
    }

    /**
     * The setters store values exactly as given. No padding is applied, and clipping and null
     * handling happen only when getTransTlv() builds the block.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setB9c(byte b9c) {
        this.b9c = b9c;
    }

    public void setDefaultEC(boolean defaultEC) {
        isDefaultEC = defaultEC;
    }

    public void setForceOnline(boolean forceOnline) {
        isForceOnline = forceOnline;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setProcessType(byte processType) {
        this.processType = processType;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        isSupportCDCVM = supportCDCVM;
    }

    public void setSupportGM(boolean supportGM) {
        isSupportGM = supportGM;
    }

    public void setSupportQ(boolean supportQ) {
        isSupportQ = supportQ;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }
}
