/* Look of the on-screen PIN pad; the ordinal is the pad mode the PIN control draws. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardViewModeEnum {
    DEFAULT,
    FULL_SCREEN
}
