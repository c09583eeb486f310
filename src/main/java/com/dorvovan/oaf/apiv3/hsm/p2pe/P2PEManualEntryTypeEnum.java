/* The card field a manual P2PE entry takes. */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEManualEntryTypeEnum {
    CARD_NUMBER,
    CVV,
    EXPIRE_DATE
}
