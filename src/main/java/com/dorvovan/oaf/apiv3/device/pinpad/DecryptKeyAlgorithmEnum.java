/* Algorithm of the key that decrypts a key being written. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DecryptKeyAlgorithmEnum {
    TDES,
    AES
}
