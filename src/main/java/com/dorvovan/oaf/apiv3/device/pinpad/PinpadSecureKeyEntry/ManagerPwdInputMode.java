/* Whose password secure key entry asks for. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public enum ManagerPwdInputMode {
    MODE_MANAGER_A,
    MODE_MANAGER_B
}
