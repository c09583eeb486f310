/*
 * A card field keyed in on the PIN pad: card number (or its P2PE ciphertext in hex) with the
 * masked number, expiry date or CVV, and how the P2PE checks classed it.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class ManualInputInfoEntity {

    String cardNo;
    String maskCardNo;
    String expiredDate;
    String cvv;
    boolean isInCardBin;
    boolean isAppInSredWhiteList;

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setInCardBin(boolean isInCardBin) {
        this.isInCardBin = isInCardBin;
    }

    public void setAppInSredWhiteList(boolean isAppInSredWhiteList) {
        this.isAppInSredWhiteList = isAppInSredWhiteList;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getMaskCardNo() {
        return maskCardNo;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public String getCvv() {
        return cvv;
    }

    public boolean isInCardBin() {
        return isInCardBin;
    }

    public boolean isAppInSredWhiteList() {
        return isAppInSredWhiteList;
    }
}
