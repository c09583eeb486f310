/*
 * Hands out each device of the terminal; every getter returns one shared instance.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.PrinterImpl;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl;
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

    private Printer printer;
    private Scanner scanner;

    public synchronized Printer getPrinter() {
        if (printer == null) {
            printer = new PrinterImpl(context);
        }
        return printer;
    }

    public synchronized Scanner getScanner() {
        if (scanner == null) {
            scanner = new ScannerImpl(context);
        }
        return scanner;
    }
}
