/* The card reader slot a card is in. */
package com.dorvovan.oaf.apiv3.device.reader;

public enum CardSlotTypeEnum {
    SWIPE
}
