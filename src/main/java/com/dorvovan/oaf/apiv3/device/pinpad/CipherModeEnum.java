/* Block chaining of work-key and master-key ciphers; the ordinal is the mode byte sent to the device. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CipherModeEnum {
    ECB,
    CBC
}
