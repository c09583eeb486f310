/* Whether a key encrypts or decrypts the data. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CalcModeEnum {
    ENCRYPT,
    DECRYPT
}
