/* The kind of contactless card found: ISO 14443-4 CPU cards of type A or B, FeliCa, MIFARE memory cards. */
package com.dorvovan.oaf.apiv3.device.reader;

public enum RfCardTypeEnum {
    TYPE_A_CPU,
    TYPE_B_CPU,
    FELICA,
    MIFARE_ULTRALIGHT,
    MIFARE_CLASSIC_1K,
    MIFARE_CLASSIC_4K
}
