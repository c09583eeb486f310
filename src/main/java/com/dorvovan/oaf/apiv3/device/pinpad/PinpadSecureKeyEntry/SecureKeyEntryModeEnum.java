/* Secure key entry under dual control (two managers) or single control. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public enum SecureKeyEntryModeEnum {
    DUAL_CONTROL,
    SINGLE_CONTROL
}
