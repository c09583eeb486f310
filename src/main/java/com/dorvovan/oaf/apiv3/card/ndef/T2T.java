/* The emulated Type 2 tag's identity: its UID (set by setUid), ATQA, SAK and no ATS. */
package com.dorvovan.oaf.apiv3.card.ndef;

class T2T {
    static byte[] NFCID1 = {0x08, 0x01, 0x02, 0x03};
    byte[] SENS_RES = {0x04, 0x00};
    byte SEL_RES = 0x00;
    byte[] ATS_HistoricalByte = {};
}
