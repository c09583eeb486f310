/*
 * How one card field is laid out before P2PE encryption: data appended on the left and on the
 * right, and how the result is padded to whole cipher blocks.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * Holds the settings as plain mutable fields with no checks: each starts at Java's default (0 or
 * null) until its setter runs, and each length sits beside its array rather than being derived
 * from it.
 */
public class P2PEPaddingConfiguration {

    /**
     * Kept apart from leftAppendData, so a caller that sets one must set the other; nothing here
     * ties this count to the array's length.
     */
    private int leftAppendDataLen;
    private byte[] leftAppendData;
    private int rightAppendDataLen;
    private byte[] rightAppendData;
    /**
     * Null until set, so whatever reads this object has to handle an unset padding mode.
     */
    private P2PEEncryptPaddingModeEnum encryptPaddingModeEnum;
    private byte encryptPaddingCharacter;

    public int getLeftAppendDataLen() {
        return leftAppendDataLen;
    }

    public void setLeftAppendDataLen(int leftAppendDataLen) {
        this.leftAppendDataLen = leftAppendDataLen;
    }

    public byte[] getLeftAppendData() {
        return leftAppendData;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getLeftAppendData; the right-side array behaves the same.
     */
    public void setLeftAppendData(byte[] leftAppendData) {
        this.leftAppendData = leftAppendData;
    }

    public int getRightAppendDataLen() {
        return rightAppendDataLen;
    }

    public void setRightAppendDataLen(int rightAppendDataLen) {
        this.rightAppendDataLen = rightAppendDataLen;
    }

    public byte[] getRightAppendData() {
        return rightAppendData;
    }

    public void setRightAppendData(byte[] rightAppendData) {
        this.rightAppendData = rightAppendData;
    }

    public P2PEEncryptPaddingModeEnum getEncryptPaddingModeEnum() {
        return encryptPaddingModeEnum;
    }

    public void setEncryptPaddingModeEnum(P2PEEncryptPaddingModeEnum encryptPaddingModeEnum) {
        this.encryptPaddingModeEnum = encryptPaddingModeEnum;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }

    public void setEncryptPaddingCharacter(byte encryptPaddingCharacter) {
        this.encryptPaddingCharacter = encryptPaddingCharacter;
    }
}
