/* The kind of key that AES DUKPT derives (ANSI X9.24-3 key type), with the code sent to the device. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAESGenerateKeyTypeEnum {
    DUKPT_MODE_KEY_TYPE_2TDEA(0),
    DUKPT_MODE_KEY_TYPE_3TDEA(1);

    private final int value;

    DukptAESGenerateKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
