/* What a securely entered key becomes: a terminal master key or a TR-31 key block protection key. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public enum SecureEntryKeyTypeEnum {
    TMK,
    KBPK
}
