/*
 * How the secure processor encrypts card data in P2PE mode: the key (scheme, algorithm, index,
 * DUKPT usage), the cipher mode and IV, how much of the PAN stays clear in the mask, whether the
 * expiry date and CVV come back encrypted, and the padding of each card field.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;

/**
 * Plain mutable bean with no checks: each reference field starts null, keyIndex and the two mask
 * lengths start at 0, and every setter stores what it is given unchanged.
 */
public class P2PEConfiguration {

    private P2PEKeySchemeModeEnum keySchemeModeEnum;
    /**
     * The order of P2PEAlgTypeEnum's constants carries meaning, so reordering them would change
     * which algorithm a stored configuration selects.
     */
    private P2PEAlgTypeEnum algTypeEnum;
    /**
     * Not range-checked; since the default is 0, an index that was never set cannot be told apart
     * from index 0.
     */
    private int keyIndex;
    private P2PEDukptModeEnum dukptKeyModeEnum;
    /**
     * Uses the PIN pad's CipherModeEnum, so the same mode values serve both the PIN pad and P2PE
     * encryption.
     */
    private CipherModeEnum calcModeEnum;
    /**
     * For a block cipher mode the IV is one block long, 8 bytes for TDEA and 16 for AES; nothing
     * here checks the length against algTypeEnum.
     */
    private byte[] iv;
    /**
     * The two lengths give the PAN digits left clear at the front and at the back; for example,
     * with 6 and 4 a 16-digit PAN keeps its first 6 and last 4 digits and masks the 6 between.
     */
    private long preLenPanMask;
    private long sufLenPanMask;
    private P2PEExpiredDateMode expiredDateMode;
    private P2PECvvMode cvvMode;
    /**
     * One padding setting per card field: the swiped PAN, the keyed PAN, each of the three tracks
     * and the swiped expiry date. A keyed PAN is padded by its own setting, and there is none here
     * for a keyed expiry date or the CVV.
     */
    private P2PEPaddingConfiguration MSRPanPaddingConfiguration;
    private P2PEPaddingConfiguration manualPanPaddingConfiguration;
    private P2PEPaddingConfiguration MSRTrack1PaddingConfiguration;
    private P2PEPaddingConfiguration MSRTrack2PaddingConfiguration;
    private P2PEPaddingConfiguration MSRTrack3PaddingConfiguration;
    private P2PEPaddingConfiguration MSRExpiredDatePaddingConfiguration;

    public P2PEKeySchemeModeEnum getKeySchemeModeEnum() {
        return keySchemeModeEnum;
    }

    public void setKeySchemeModeEnum(P2PEKeySchemeModeEnum keySchemeModeEnum) {
        this.keySchemeModeEnum = keySchemeModeEnum;
    }

    public P2PEAlgTypeEnum getAlgTypeEnum() {
        return algTypeEnum;
    }

    public void setAlgTypeEnum(P2PEAlgTypeEnum algTypeEnum) {
        this.algTypeEnum = algTypeEnum;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public P2PEDukptModeEnum getDukptKeyModeEnum() {
        return dukptKeyModeEnum;
    }

    public void setDukptKeyModeEnum(P2PEDukptModeEnum dukptKeyModeEnum) {
        this.dukptKeyModeEnum = dukptKeyModeEnum;
    }

    public CipherModeEnum getCalcModeEnum() {
        return calcModeEnum;
    }

    public void setCalcModeEnum(CipherModeEnum calcModeEnum) {
        this.calcModeEnum = calcModeEnum;
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * Stores the caller's array itself, so changing that array after this call changes the IV used
     * later.
     */
    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public long getPreLenPanMask() {
        return preLenPanMask;
    }

    /**
     * Nothing checks that the two lengths fit the PAN; for example, 10 and 10 for a 16-digit PAN
     * are accepted here.
     */
    public void setPreLenPanMask(long preLenPanMask) {
        this.preLenPanMask = preLenPanMask;
    }

    public long getSufLenPanMask() {
        return sufLenPanMask;
    }

    public void setSufLenPanMask(long sufLenPanMask) {
        this.sufLenPanMask = sufLenPanMask;
    }

    public P2PEExpiredDateMode getExpiredDateMode() {
        return expiredDateMode;
    }

    /**
     * The expiry date and CVV modes are separate settings, so one can come back encrypted while
     * the other does not.
     */
    public void setExpiredDateMode(P2PEExpiredDateMode expiredDateMode) {
        this.expiredDateMode = expiredDateMode;
    }

    public P2PECvvMode getCvvMode() {
        return cvvMode;
    }

    public void setCvvMode(P2PECvvMode cvvMode) {
        this.cvvMode = cvvMode;
    }

    public P2PEPaddingConfiguration getMSRPanPaddingConfiguration() {
        return MSRPanPaddingConfiguration;
    }

    public void setMSRPanPaddingConfiguration(P2PEPaddingConfiguration MSRPanPaddingConfiguration) {
        this.MSRPanPaddingConfiguration = MSRPanPaddingConfiguration;
    }

    public P2PEPaddingConfiguration getManualPanPaddingConfiguration() {
        return manualPanPaddingConfiguration;
    }

    public void setManualPanPaddingConfiguration(P2PEPaddingConfiguration manualPanPaddingConfiguration) {
        this.manualPanPaddingConfiguration = manualPanPaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack1PaddingConfiguration() {
        return MSRTrack1PaddingConfiguration;
    }

    public void setMSRTrack1PaddingConfiguration(P2PEPaddingConfiguration MSRTrack1PaddingConfiguration) {
        this.MSRTrack1PaddingConfiguration = MSRTrack1PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack2PaddingConfiguration() {
        return MSRTrack2PaddingConfiguration;
    }

    public void setMSRTrack2PaddingConfiguration(P2PEPaddingConfiguration MSRTrack2PaddingConfiguration) {
        this.MSRTrack2PaddingConfiguration = MSRTrack2PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack3PaddingConfiguration() {
        return MSRTrack3PaddingConfiguration;
    }

    public void setMSRTrack3PaddingConfiguration(P2PEPaddingConfiguration MSRTrack3PaddingConfiguration) {
        this.MSRTrack3PaddingConfiguration = MSRTrack3PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRExpiredDatePaddingConfiguration() {
        return MSRExpiredDatePaddingConfiguration;
    }

    public void setMSRExpiredDatePaddingConfiguration(P2PEPaddingConfiguration MSRExpiredDatePaddingConfiguration) {
        this.MSRExpiredDatePaddingConfiguration = MSRExpiredDatePaddingConfiguration;
    }
}
