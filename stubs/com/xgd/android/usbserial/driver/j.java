/*
 * Stand-in for the USB serial library's prober (obfuscated name j): finds a driver for each
 * device attached to UsbManager. The default prober serves every device with a CDC ACM
 * interface; a prober built on a probe table serves the devices the table names.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class j {

    /** null for the default prober. */
    private final f mProbeTable;

    public j(f probeTable) {
        mProbeTable = probeTable;
    }

    public static j b() {
        return new j(null);
    }

    public List<h> a(UsbManager usbManager) {
        List<h> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (mProbeTable == null) {
                if (a_2.a(device)) {
                    drivers.add(new a_2(device));
                }
                continue;
            }
            Class<? extends h> driverClass = mProbeTable.a(device.getVendorId(), device.getProductId());
            if (driverClass != null) {
                try {
                    drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return drivers;
    }
}
