/* Whether the on-screen PIN pad shows an asterisk per digit. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardPinMaskModeEnum {
    VISIBLE,
    INVISIBLE
}
