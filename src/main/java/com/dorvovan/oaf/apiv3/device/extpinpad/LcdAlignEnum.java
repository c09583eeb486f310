/* Where text sits on a line of the external PIN pad's screen. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum LcdAlignEnum {
    LEFT,
    CENTER,
    RIGHT
}
