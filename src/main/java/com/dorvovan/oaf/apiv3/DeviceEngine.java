/*
 * Hands out each device of the terminal; every getter returns one shared instance.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl;
import com.dorvovan.oaf.apiv3.platform.Platform;

public class DeviceEngine {

    private final Context context;
    private DeviceInfo deviceInfo;
    private Platform platform;
    private MdbSerialPortDriver mdbSerialPortDriver;

    DeviceEngine(Context context) {
        this.context = context;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    public synchronized Platform getPlatform() {
        return platform;
    }

    public synchronized MdbSerialPortDriver getMdbSerialPortDriver() {
        if (mdbSerialPortDriver == null) {
            mdbSerialPortDriver = new MdbSerialPortDriver();
        }
        return mdbSerialPortDriver;
    }

    private PinPad pinPad;

    public synchronized PinPad getPinPad() {
        if (pinPad == null) {
            pinPad = new PinPadImpl(context);
        }
        return pinPad;
    }
}
