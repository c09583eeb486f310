/*
 * Hands out each device of the terminal; every getter returns one shared instance.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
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

    private com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad extPinPad;

    public synchronized com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad getExtPinPad() {
        if (extPinPad == null) {
            extPinPad = new com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl(context);
        }
        return extPinPad;
    }
}
