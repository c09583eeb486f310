/*
 * Card data encrypted by the caller's own rules (which card fields, in which order) under the P2PE
 * key, and how the result is padded to whole cipher blocks.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public class P2PECustomizedEncryptionEntity {

    private byte[] dataEncryptionRules;
    private P2PEEncryptPaddingModeEnum encryptPaddingModeEnum;
    private byte encryptPaddingCharacter;

    public byte[] getDataEncryptionRules() {
        return dataEncryptionRules;
    }

    public void setDataEncryptionRules(byte[] dataEncryptionRules) {
        this.dataEncryptionRules = dataEncryptionRules;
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
