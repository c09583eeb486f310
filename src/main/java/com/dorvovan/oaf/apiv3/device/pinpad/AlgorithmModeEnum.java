/* The key algorithm the PIN pad works with: DES/TDES, SM4, AES, or DUKPT keys. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum AlgorithmModeEnum {
    DES,
    SM4,
    AES,
    DUKPT
}
