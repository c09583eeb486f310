/*
 * The terminal's identity: serial number, model and full firmware version, read from the system
 * properties that the terminal's build sets.
 */
package com.dorvovan.oaf.apiv3;

public class DeviceInfo {

    public String getSn() {
        return Utils.getProperty("ro.serialno");
    }

    public String getModel() {
        return Utils.getProperty("ro.xgd.type", Utils.getProperty("ro.product.model", ""));
    }

    public String getFirmWareFullVersion() {
        return Utils.getProperty("ro.build.display.id");
    }
}
