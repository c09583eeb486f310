/*
 * The terminal's platform device: apps, firmware, power, buttons, network and system settings.
 */
package com.dorvovan.oaf.apiv3.platform;

public interface Platform {

    int updateFirmware(String path);
}
