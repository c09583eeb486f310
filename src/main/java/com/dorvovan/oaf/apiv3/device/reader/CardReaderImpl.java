/*
 * The card reader: hands its settings to the one SearchCard and runs the search there. The
 * external PIN pad's reader is handed on before each search (the search drops it when it stops);
 * isBeep is read by the contactless monitor when it starts that reader.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;

import java.util.HashSet;

public class CardReaderImpl implements CardReader {

    static boolean isBeep;

    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;

    @Override
    public void searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener) {
        LogUtils.debug("searchCard {} timeout {} reader {}", slotTypes, timeout, mReaderType);
        SearchCard searchCard = SearchCard.getInstance();
        searchCard.setExternalReader(mReaderType == ReaderTypeEnum.OUTER ? new ExternalReader() : null);
        searchCard.start(slotTypes, timeout, listener);
    }

    @Override
    public void stopSearch() {
        SearchCard.getInstance().stop();
    }

    @Override
    public void setReaderType(ReaderTypeEnum readerType) {
        mReaderType = readerType;
    }

    @Override
    public void setBeep(boolean isBeep) {
        CardReaderImpl.isBeep = isBeep;
    }

    @Override
    public void setMagReaderRawData(boolean magReaderRawData) {
        SearchCard.getInstance().setMagReaderRawData(magReaderRawData);
    }

    @Override
    public void setSupportFelica(boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode) {
        SearchCard searchCard = SearchCard.getInstance();
        searchCard.setSupportFelica(supportFelica);
        searchCard.setFelicaSystemCode(felicaSystemCode);
        searchCard.setFelicaRequestCode(felicaRequestCode);
    }

    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum rfCardType) {
        SearchCard.getInstance().setReadOnlyOneCardType(rfCardType);
    }

    @Override
    public void setRfPowerTime(int powerOnTimeMs, int powerOffTimeMs) {
        SearchCard searchCard = SearchCard.getInstance();
        searchCard.rfPowerOnTime = powerOnTimeMs;
        searchCard.rfPowerOffTime = powerOffTimeMs;
    }
}
