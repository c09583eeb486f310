/* P2PE DUKPT key usage: TDES request/response (the ordinal is sent), or AES data encryption one way or both ways. */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEDukptModeEnum {
    DES_REQUEST_MODE,
    DES_RESPONSE_MODE,
    AES_USAGE_DATA_ENC_MODE,
    AES_USAGE_DATA_BOTH_MODE
}
