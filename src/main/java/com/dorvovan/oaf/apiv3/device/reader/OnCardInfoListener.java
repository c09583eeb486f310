/*
 * Hears a card search: onCardInfo once with 0 and the card found (-5999 when a track or the P2PE
 * read failed, -3 and null on timeout); a swipe that could not be read and two contactless cards in
 * the field are told on the way, and the search goes on.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface OnCardInfoListener {

    void onCardInfo(int retCode, CardInfoEntity cardInfo);

    void onSwipeIncorrect();

    void onMultipleCards();
}
