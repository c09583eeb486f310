/* P2PE key scheme: a work key under a master key, or DUKPT. */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEKeySchemeModeEnum {
    MKSK,
    DUKPT
}
