/* Which key component secure entry takes: the first, the second, or the combination of both. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public enum KeyComponentInputMode {
    MODE_INPUT_COMPONENT_A,
    MODE_INPUT_COMPONENT_B,
    MODE_COMBINE_COMPONENTS
}
