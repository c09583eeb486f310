/* P2PE data key algorithm; the ordinal is the key type code the device takes (as in DUKPT). */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEAlgTypeEnum {
    TYPE_2TDEA,
    TYPE_3TDEA,
    TYPE_AES128,
    TYPE_AES192,
    TYPE_AES256
}
