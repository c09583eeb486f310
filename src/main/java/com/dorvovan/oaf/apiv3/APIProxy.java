/*
 * Entry point of the SDK: hands out the one DeviceEngine of the process.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {

    private static DeviceEngine deviceEngine;

    public static synchronized DeviceEngine getDeviceEngine(Context context) {
        if (deviceEngine == null) {
            deviceEngine = new DeviceEngine(context == null ? null : context.getApplicationContext());
        }
        return deviceEngine;
    }
}
