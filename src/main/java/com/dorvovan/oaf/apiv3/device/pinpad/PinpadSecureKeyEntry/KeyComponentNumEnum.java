/* Number of components a securely entered key is split into. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public enum KeyComponentNumEnum {
    COMPONENT_2,
    COMPONENT_3
}
