/* Text entry echo: the keys as typed, or digits shown as asterisks. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum InputModeEnum {
    TEXT,
    PASSWORD
}
