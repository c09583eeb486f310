/* Algorithm of the transport key the device generates and returns under an RSA public key; the ordinal is sent. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum TransportKeyTypeEnum {
    TDES,
    AES
}
