/*
 * Stand-in for the USB serial library's driver interface (obfuscated name h): one attached USB
 * device and the serial ports it offers.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface h {

    /** The USB device this driver serves. */
    UsbDevice a();

    List<i> getPorts();
}
