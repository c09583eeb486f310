/* What a slot monitor found: the result code, the card and the listener of the search. */
package com.dorvovan.oaf.apiv3.device.reader;

class SlotResult {

    private final int retCode;
    private final CardInfoEntity cardInfoEntity;
    private final OnCardInfoListener listener;

    SlotResult(int retCode, CardInfoEntity cardInfoEntity, OnCardInfoListener listener) {
        this.retCode = retCode;
        this.cardInfoEntity = cardInfoEntity;
        this.listener = listener;
    }

    int getRetCode() {
        return retCode;
    }

    CardInfoEntity getCardInfoEntity() {
        return cardInfoEntity;
    }

    OnCardInfoListener getListener() {
        return listener;
    }
}
