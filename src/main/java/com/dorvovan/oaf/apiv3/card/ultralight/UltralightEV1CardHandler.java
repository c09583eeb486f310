/*
 * MIFARE Ultralight EV1 card commands on the card in the RF field: password authentication, pages,
 * counters, signature, version and a raw command exchange.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightEV1CardHandler {

    int authority(byte[] password);

    int checkTearingEvent(byte blockAddress);

    byte[] exchangeCmd(byte[] cmd);

    byte[] fastRead(byte minAddress, byte maxAddress);

    byte[] getCardVersion();

    int increaseCNT(byte cntNumber, byte[] value);

    byte[] read(byte blockAddress);

    byte[] readCNT(byte cntNumber);

    byte[] readSIG();

    int write(byte blockAddress, byte[] writeData, boolean isCompatibility);
}
