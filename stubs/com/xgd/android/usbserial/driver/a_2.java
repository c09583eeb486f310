/*
 * Stand-in for the USB serial library's CDC ACM driver (obfuscated name a_2): one port that
 * claims the device's interfaces, sets the line with CDC class requests on the control
 * interface, writes with bulk transfers to the bulk OUT endpoint and reads packets from the bulk
 * IN endpoint with a UsbRequest.
 */
package com.xgd.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class a_2 implements h {

    private static final int USB_SUBCLASS_ACM = 2;
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    /** run: the connection the last port opened on, so a run can play the device's end. */
    private static volatile UsbDeviceConnection lastConnection;

    private final UsbDevice mDevice;
    private final List<i> mPorts;

    public a_2(UsbDevice device) {
        mDevice = device;
        mPorts = Collections.singletonList(new Port());
    }

    /** True if the device has a CDC ACM control interface. */
    static boolean a(UsbDevice device) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            UsbInterface intf = device.getInterface(n);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && intf.getInterfaceSubclass() == USB_SUBCLASS_ACM) {
                return true;
            }
        }
        return false;
    }

    public static UsbDeviceConnection lastConnection() {
        return lastConnection;
    }

    @Override
    public UsbDevice a() {
        return mDevice;
    }

    @Override
    public List<i> getPorts() {
        return mPorts;
    }

    private class Port implements i {
        private UsbDeviceConnection mConnection;
        private int mControlIndex;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private UsbRequest mReadRequest;

        @Override
        public h b() {
            return a_2.this;
        }

        @Override
        public void a(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            mConnection = connection;
            for (int n = 0; n < mDevice.getInterfaceCount(); n++) {
                UsbInterface intf = mDevice.getInterface(n);
                if (!connection.claimInterface(intf, true)) {
                    throw new IOException("Could not claim interface " + intf.getId());
                }
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlIndex = intf.getId();
                }
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = intf.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            mReadEndpoint = endpoint;
                        } else {
                            mWriteEndpoint = endpoint;
                        }
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            mReadRequest = new UsbRequest();
            if (!mReadRequest.initialize(connection, mReadEndpoint)) {
                throw new IOException("Could not set up the read request");
            }
            lastConnection = connection;
        }

        /**
         * No argument is checked in this stub. Any stopBits other than 1 or 3 is sent as the
         * 2-stop-bit code, and any parity or data-bit value is passed on as given. The library's
         * port instead rejects an invalid baud rate, data bits, stop bits or parity with
         * IllegalArgumentException.
         */
        @Override
        public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte stop = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void a(boolean dtr) throws IOException {
            control(SET_CONTROL_LINE_STATE, dtr ? 1 : 0, null);
        }

        private void control(int request, int value, byte[] data) throws IOException {
            int len = data == null ? 0 : data.length;
            if (mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, mControlIndex,
                    data, len, 5000) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        @Override
        public void close() throws IOException {
            if (mReadRequest != null) {
                mReadRequest.close();
                mReadRequest = null;
            }
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }

        /**
         * The timeout argument is ignored in this stub: every read queues the UsbRequest and
         * blocks until it completes. The library's port uses a bulk transfer limited by the
         * timeout when the timeout is nonzero.
         */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbRequest request = mReadRequest;
            if (request == null) {
                throw new IOException("Port closed");
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, mReadEndpoint.getMaxPacketSize()));
            if (!request.queue(buffer) || mConnection.requestWait() != request) {
                throw new IOException("Read request failed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            int offset = 0;
            while (offset < src.length) {
                int n = mConnection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeout);
                if (n <= 0) {
                    throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
                }
                offset += n;
            }
        }
    }
}
