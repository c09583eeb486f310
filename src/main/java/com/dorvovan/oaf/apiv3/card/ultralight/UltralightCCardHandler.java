/*
 * MIFARE Ultralight C card commands on the card in the RF field: 3DES authentication, block read
 * and write, and a raw command exchange.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightCCardHandler {

    int authority(byte[] auth_key);

    byte[] exchangeCmd(byte[] cmd);

    byte[] readBlock(byte block);

    int writeBlock(byte block, byte[] write_data);
}
