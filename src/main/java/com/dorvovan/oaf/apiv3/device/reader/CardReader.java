/*
 * The terminal's card reader: searches the slots asked for (IC card, contactless, magnetic stripe)
 * until the first card, a timeout (seconds, 0 none) or stopSearch; contactless cards are searched
 * on the external PIN pad's reader when the reader type is OUTER.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import java.util.HashSet;

public interface CardReader {

    void searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener);

    void stopSearch();

    void setReaderType(ReaderTypeEnum readerType);

    void setBeep(boolean isBeep);

    void setMagReaderRawData(boolean magReaderRawData);

    void setSupportFelica(boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode);

    void setReadOnlyOneCardType(RfCardTypeEnum rfCardType);

    void setRfPowerTime(int powerOnTimeMs, int powerOffTimeMs);
}
