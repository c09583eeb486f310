/* What the clear key does: clear all digits, or remove the last one. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardClearModeEnum {
    CLEAR,
    BACKSPACE
}
