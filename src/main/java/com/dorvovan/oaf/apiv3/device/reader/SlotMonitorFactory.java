/* Creates the monitor of one card slot for the card search, with the search's settings. */
package com.dorvovan.oaf.apiv3.device.reader;

class SlotMonitorFactory {

    /**
     * Picks the monitor class by slot and hands each one only the settings it uses: the external
     * reader and the FeliCa and single-card-type settings go to the contactless monitor, and the
     * raw-data flag to the stripe monitor.
     */
    static Monitor create(SlotMonitorListener observer, CardSlotTypeEnum slotType, OnCardInfoListener listener,
                          ExternalReader externalReader, boolean supportFelica, byte[] felicaSystemCode,
                          byte[] felicaRequestCode, RfCardTypeEnum readOnlyOneCardType, boolean magReaderRawData) {
        switch (slotType) {
            case ICC1:
                return new IccSlotMonitor(observer, listener);
            case RF:
                return new RfSlotMonitor(observer, listener, externalReader, supportFelica, felicaSystemCode, felicaRequestCode, readOnlyOneCardType);
            // SWIPE, and any constant added to the enum later without its own case, gets the
            // stripe monitor; a null slotType throws a NullPointerException at the switch.
            default:
                return new MscSlotMonitor(observer, listener, magReaderRawData);
        }
    }
}
