/* Normal or inverse (light on dark) text on the external PIN pad's screen. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum LcdDisplayModeEnum {
    POSITIVE,
    INVERSE
}
