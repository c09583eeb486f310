/* The built-in PIN pad or an external one on a serial line. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinPadTypeEnum {
    INTERNAL,
    EXTERNAL
}
