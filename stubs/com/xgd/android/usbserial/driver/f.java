/*
 * Stand-in for the USB serial library's probe table (obfuscated name f): maps a vendor and
 * product ID to the driver class that serves such a device.
 */
package com.xgd.android.usbserial.driver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {

    private final Map<List<Integer>, Class<? extends h>> mTable = new HashMap<>();

    public f a(int vendorId, int productId, Class<? extends h> driverClass) {
        mTable.put(Arrays.asList(vendorId, productId), driverClass);
        return this;
    }

    /** The driver class for these IDs, or null. */
    Class<? extends h> a(int vendorId, int productId) {
        return mTable.get(Arrays.asList(vendorId, productId));
    }
}
