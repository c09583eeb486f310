/* The emulated Type 4 tag's identity: its UID (set by setUid), ATQA, SAK (ISO-DEP) and ATS historical bytes. */
package com.dorvovan.oaf.apiv3.card.ndef;

class T4T {
    static byte[] NFCID1 = {0x08, 0x01, 0x02, 0x03};
    byte[] SENS_RES = {0x04, 0x00};
    byte SEL_RES = 0x20;
    byte[] ATS_HistoricalByte = {};
}
