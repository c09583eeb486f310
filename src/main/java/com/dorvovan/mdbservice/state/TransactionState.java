/*
 * Tracks the one transaction in progress: order number, product, step, payment, session and finish
 * flags, result, error, and raw command, data and extra byte arrays. One shared instance is built
 * lazily. reset returns it to a starting state before the next trade and logs the call. reset does
 * not touch product or frame, so they keep the last trade's values until replaced.
 */
package com.dorvovan.mdbservice.state;

import com.dorvovan.mdbservice.constant.TransResult;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.model.ProductItem;

public class TransactionState {
    private static volatile TransactionState instance;

    public static TransactionState getInstance() {
        if (instance == null) {
            synchronized (TransactionState.class) {
                if (instance == null) {
                    instance = new TransactionState();
                }
            }
        }
        return instance;
    }

    private int errorCode;
    private int stepIndex;
    private boolean paid;
    private boolean inSession;
    private boolean finished;
    private String orderNo;
    private ProductItem product;
    private String errorMessage;
    private byte[] extraBytes;
    private TransResult transResult;
    private byte[] frame;

    /**
     * cmdBytes, dataBytes and extraBytes all point to this one array after construction and after
     * reset. Writing into any of those arrays through a getter therefore changes the others, so
     * replace them with the setters instead.
     */
    private final byte[] emptyBytes = new byte[]{0, 0, 0, 0};
    private boolean refunded;
    private byte[] dataBytes;
    private byte[] cmdBytes;

    /**
     * Private, so the only instance comes from getInstance; the three byte fields start non-null.
     */
    private TransactionState() {
        cmdBytes = dataBytes = extraBytes = emptyBytes;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }
    public void setProduct(ProductItem product) {
        this.product = product;
    }
    public void setTransResult(TransResult transResult) {
        this.transResult = transResult;
    }
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }
    public void setFinished(boolean finished) {
        this.finished = finished;
    }
    public void setFrame(byte[] frame) {
        this.frame = frame;
    }
    /**
     * Returns null until setFrame is called, since neither the constructor nor reset assigns
     * frame.
     */
    public byte[] getFrame() {
        return frame;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public void setInSession(boolean inSession) {
        this.inSession = inSession;
    }
    public void setExtraBytes(byte[] extraBytes) {
        this.extraBytes = extraBytes;
    }
    public String getOrderNo() {
        return orderNo;
    }
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
    public void setDataBytes(byte[] dataBytes) { this.dataBytes = dataBytes; }
    public void setCmdBytes(byte[] cmdBytes) { this.cmdBytes = cmdBytes; }
    public byte[] getDataBytes() {
        return this.dataBytes;
    }
    public ProductItem getProduct() {
        return product;
    }
    public TransResult getTransResult() {
        return transResult;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public byte[] getCmdBytes() {
        return cmdBytes;
    }

    /**
     * Sets orderNo to the text "0" rather than null, so getOrderNo never returns null after a
     * reset. errorMessage, by contrast, becomes null.
     */
    public void reset() {
        LogHelper.logInfo("[*CALL init OrderInfo()]");
        transResult = TransResult.TRADE_UNKNOWN;
        cmdBytes = emptyBytes;
        paid = false;

        finished = false;
        inSession = false;
        refunded = false;

        extraBytes = emptyBytes;
        dataBytes = emptyBytes;
        orderNo = "0";

        stepIndex = 0;
        errorMessage = null;
        errorCode = 0;
    }

    public boolean getFinished() {
        return finished;
    }

    public boolean getInSession() {
        return inSession;
    }

    public boolean getPaid() {
        return paid;
    }
}
