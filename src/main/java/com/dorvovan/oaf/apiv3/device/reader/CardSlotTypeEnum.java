/* The card reader slot a card is in: the first IC card slot, the contactless field or the swipe. */
package com.dorvovan.oaf.apiv3.device.reader;

public enum CardSlotTypeEnum {
    ICC1,
    RF,
    SWIPE
}
