/* Algorithm of the transport key that encrypts an injected DUKPT key; the ordinal is sent. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CipherTypeEnum {
    TDES,
    AES
}
