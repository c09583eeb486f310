/* The data of one EMV transaction that the kernel's options are built from. */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Holds the transaction data in private fields that are read only through getters; amounts, dates,
 * times and IDs are kept as strings, and nothing here parses or checks them.
 */
public class EmvTransDataEntity {

    private EmvChannelTypeEnum channelType;
    private EmvTransFlowEnum procType;
    private boolean isForceOnline;
    private boolean isSupportEC;
    private byte b9C;
    private String traceNo;
    private String transAmt;
    private String cashbackAmt;
    private String transDate;
    private String transTime;
    private String merId;
    private String termId;
    private byte[] merName;
    private EmvAlgorithmTypeEnum algType;
    private boolean isDefaultEC;
    private boolean isSupportCDCVM;
    /**
     * Each card brand supported in the quick flow appears as one element; the getter returns this
     * array itself, so writing into the returned array changes the entity.
     */
    private QpassEnum[] qpassSupport;
    private boolean isSupportQpassFreePwd;

    public EmvChannelTypeEnum getChannelType() {
        return channelType;
    }

    public EmvTransFlowEnum getProcType() {
        return procType;
    }

    public boolean isForceOnline() {
        return isForceOnline;
    }

    public boolean isSupportEC() {
        return isSupportEC;
    }

    public byte getB9C() {
        return b9C;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getTransAmt() {
        return transAmt;
    }

    public String getCashbackAmt() {
        return cashbackAmt;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public String getMerId() {
        return merId;
    }

    public String getTermId() {
        return termId;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes the bytes changes the
     * merchant name held here.
     */
    public byte[] getMerName() {
        return merName;
    }

    public EmvAlgorithmTypeEnum getAlgType() {
        return algType;
    }

    public boolean isDefaultEC() {
        return isDefaultEC;
    }

    public boolean isSupportCDCVM() {
        return isSupportCDCVM;
    }

    /**
     * A null array and an empty one are not told apart here; a reader has to handle both.
     */
    public QpassEnum[] getQpassSupport() {
        return qpassSupport;
    }

    public boolean isSupportQpassFreePwd() {
        return isSupportQpassFreePwd;
    }
}
