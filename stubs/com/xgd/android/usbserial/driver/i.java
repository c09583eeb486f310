/*
 * Stand-in for the USB serial library's port interface (obfuscated name i): open on a device
 * connection, set the line, set DTR, move bytes, close.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface i {

    /** The driver that owns this port. */
    h b();

    /** Opens the port on an opened device connection. */
    void a(UsbDeviceConnection connection) throws IOException;

    /** Line settings: baud rate, data bits, stop bits (1, 2, or 3 for 1.5), parity (0 none .. 4 space). */
    void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Sets or clears DTR. */
    void a(boolean dtr) throws IOException;

    void close() throws IOException;

    /** Waits for the next packet from the device; returns the count of bytes placed in dest. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Sends all of src, waiting at most timeout ms for each transfer. */
    void write(byte[] src, int timeout) throws IOException;
}
