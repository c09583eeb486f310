/*
 * Print darkness; LEVEL_0 to LEVEL_4 are sent to the device as 0 to 4.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum GrayLevelEnum {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4
}
