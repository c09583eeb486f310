/* The half of an RSA key pair, with the type bits sent to the device. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum RSAKeyTypeEnum {
    RSA_PUBLIC(1),
    RSA_PRIVATE(2);

    private final int value;

    RSAKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
