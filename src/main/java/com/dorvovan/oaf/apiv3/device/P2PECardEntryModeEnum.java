/* How P2PE card data was entered: keyed in manually or swiped. */
package com.dorvovan.oaf.apiv3.device;

public enum P2PECardEntryModeEnum {
    MODE_MANUAL,
    MODE_MSR
}
