/* The interface an EMV transaction reads the card on. */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvChannelTypeEnum {
    FROM_PICC
}
