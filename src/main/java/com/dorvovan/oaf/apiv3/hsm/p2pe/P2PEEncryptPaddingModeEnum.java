/* How P2PE pads card data to whole cipher blocks; the ordinal is sent. */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEEncryptPaddingModeEnum {
    NO_PADDING,
    PADDING_CHARACTER
}
