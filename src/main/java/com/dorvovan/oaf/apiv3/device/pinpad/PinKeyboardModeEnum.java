/* Digit order of the PIN keypad: shuffled, fixed, or the fixed accessibility layout. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardModeEnum {
    RANDOM,
    FIXED,
    ACCESSIBILITY
}
