/*
 * MIFARE Ultralight family card commands on the card in the RF field: pages, counters, signature,
 * version and the Ultralight C and EV1 authentications (0 or the answer on success).
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightCardHandler {

    int authorityForUltralightC(byte[] password);

    byte[] authorityForUltralightEV1(byte[] password);

    byte[] checkTearingEvent(byte blockAddress);

    byte[] commandVCSL(byte[] random, byte[] dataKey);

    byte[] exchangeCmd(byte[] cmd);

    byte[] fastRead(byte minAddress, byte maxAddress);

    byte[] getCardVersion();

    int increaseCNT(byte cntNumber, int value);

    byte[] read(byte blockAddress);

    byte[] readCNT(byte cntNumber);

    byte[] readSIG();

    int write(byte blockAddress, byte[] writeData);

    int writeWithCompatibility(byte blockAddress, byte[] writeData);
}
