/* The DUKPT scheme: TDES (ANSI X9.24-1) or AES (ANSI X9.24-3). */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAlgorithmModeEnum {
    DES,
    AES
}
