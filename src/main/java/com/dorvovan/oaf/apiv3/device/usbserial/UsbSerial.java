/*
 * A USB serial port: open with its IDs and line settings, exchange bytes, close.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public interface UsbSerial {

    int open(UsbSerialCfgEntity config, OnUsbSerialReadListener listener);

    int close();

    void clrBuffer();

    int read(byte[] data, int length);

    int write(byte[] data, int length);

    int write(byte[] data, int length, int timeout);
}
