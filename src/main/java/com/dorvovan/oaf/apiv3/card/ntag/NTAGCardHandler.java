/*
 * NTAG card commands on the card in the RF field: password authentication, pages, counter,
 * signature, version and a raw command exchange.
 */
package com.dorvovan.oaf.apiv3.card.ntag;

public interface NTAGCardHandler {

    int authority(byte[] password);

    byte[] exchangeCmd(byte[] cmd);

    byte[] fastRead(byte minAddress, byte maxAddress);

    byte[] getCardVersion();

    byte[] read(byte address);

    byte[] readCNT(byte address);

    byte[] readSIG();

    int write(byte address, byte[] writeData, boolean isCompatibility);
}
