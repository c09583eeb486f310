/*
 * A card the terminal read: card number (or its P2PE ciphertext in hex), masked number, tracks,
 * expiry date, service code, the error of each track, where it was found, the contactless card
 * kind and how the P2PE checks classed it.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Fields are package-private and there is no constructor, so code in the reader package can fill a
 * card directly, while callers elsewhere go through the getters and setters; nothing here checks
 * any value for null or format.
 */
public class CardInfoEntity {

    String cardNo;
    String maskCardNo;
    String tk1;
    String tk2;
    String tk3;
    String expiredDate;
    /**
     * The three flags start false and stay false unless a setter or package code sets them.
     */
    boolean isICC;
    boolean isInCardBin;
    boolean isAppInSredWhiteList;
    CardSlotTypeEnum cardExistslot;
    /**
     * serviceCode, the three track error fields and rfCardType have no setter, so only code in
     * this package can set them, and each stays null until it does.
     */
    String serviceCode;
    TrackErrorEnum tk1ErrInfo;
    TrackErrorEnum tk2ErrInfo;
    TrackErrorEnum tk3ErrInfo;
    RfCardTypeEnum rfCardType;

    /**
     * Setters only store the value given, with no copy, check or masking, so a plain card number
     * stored here is returned unchanged by getCardNo.
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setICC(boolean isICC) {
        this.isICC = isICC;
    }

    public void setInCardBin(boolean isInCardBin) {
        this.isInCardBin = isInCardBin;
    }

    public void setAppInSredWhiteList(boolean isAppInSredWhiteList) {
        this.isAppInSredWhiteList = isAppInSredWhiteList;
    }

    public void setCardExistslot(CardSlotTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getMaskCardNo() {
        return maskCardNo;
    }

    public boolean isInCardBin() {
        return isInCardBin;
    }

    public String getTk1() {
        return tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public boolean isICC() {
        return isICC;
    }

    public boolean isAppInSredWhiteList() {
        return isAppInSredWhiteList;
    }

    /**
     * Null until set, so a caller should check it before switching on the slot.
     */
    public CardSlotTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public RfCardTypeEnum getRfCardType() {
        return rfCardType;
    }

    public TrackErrorEnum getTk1ErrInfo() {
        return tk1ErrInfo;
    }

    public TrackErrorEnum getTk2ErrInfo() {
        return tk2ErrInfo;
    }

    public TrackErrorEnum getTk3ErrInfo() {
        return tk3ErrInfo;
    }
}
