/*
 * The USB serial port that DeviceEngine hands out, against a CDC ACM device attached to
 * Robolectric's UsbManager: open, write, bytes arriving at the listener or the read buffer, close.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.xgd.android.usbserial.driver.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each test resets the engine and attaches a CDC ACM device with permission already granted. Every
 * port the engine opens therefore talks to the Robolectric connection.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialImplTest {

    /**
     * open matches a device on these two ids. The all-zero pair instead takes the first port.
     */
    private static final int VID = 0x2341;
    private static final int PID = 0x0043;
    /** One packet of the device's bulk IN endpoint. */
    private static final byte[] PACKET = "0123456789abcdef".getBytes();

    private UsbSerial usbSerial;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(APIProxy.class, "deviceEngine", null);
        Context app = RuntimeEnvironment.getApplication();
        // The true argument grants permission for the device, so open needs no permission prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cdcDevice(), true);
        usbSerial = APIProxy.getDeviceEngine(app).getUsbSerial();
    }

    @After
    public void tearDown() {
        // Closes the port after every test. One test has already closed it itself.
        usbSerial.close();
    }

    /**
     * A control interface of class COMM with an interrupt IN endpoint, and a data interface with
     * bulk IN 0x81 and bulk OUT 0x02. Bit 7 of the endpoint address marks IN. Both bulk endpoints
     * take packets of PACKET's 16-byte length.
     */
    private static UsbDevice cdcDevice() {
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET.length, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET.length, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[] {control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", VID, PID, 2, 0, 0, "maker", "cdc", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Test
    public void openWritesAndHandsArrivingBytesToTheListener() throws Exception {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        assertEquals(0, usbSerial.open(new UsbSerialCfgEntity(VID, PID, 9600, 8, 0, 1), received::add));
        InputStream sent = shadowOf(a_2.lastConnection()).getOutgoingDataStream();
        // The length argument limits what is sent. "hello" with 3 sends "hel", so the stream holds
        // "helworld", 8 bytes.
        assertEquals(0, usbSerial.write("hello".getBytes(), 3));
        assertEquals(0, usbSerial.write("world".getBytes(), 5, 500));
        assertEquals("helworld", new String(sent.readNBytes(8)));

        // Bytes arriving on the connection reach the listener as one 16-byte array.
        shadowOf(a_2.lastConnection()).writeIncomingData(PACKET);
        assertArrayEquals(PACKET, received.poll(5, TimeUnit.SECONDS));

        assertEquals(0, usbSerial.close());
        // After close, write fails with -1.
        assertEquals(-1, usbSerial.write("x".getBytes(), 1));
    }

    @Test
    public void bytesWithoutListenerWaitInTheBufferUntilRead() throws Exception {
        UsbSerialImpl impl = (UsbSerialImpl) usbSerial;
        // Opening without a listener keeps arriving bytes in the read buffer.
        assertEquals(0, impl.open(VID, PID, 115200, 8, 1, 0));
        byte[] data = new byte[PACKET.length];
        // An empty buffer reads -1, not 0.
        assertEquals(-1, usbSerial.read(data, data.length));

        shadowOf(a_2.lastConnection()).writeIncomingData(PACKET);
        int n;
        long end = System.currentTimeMillis() + 5000;
        // The packet is picked up in the background, so reads are retried for up to 5 seconds
        // until bytes appear.
        while ((n = usbSerial.read(data, 4)) == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(4, n);
        assertEquals("0123", new String(data, 0, 4));
        // Each read takes bytes from the front of the buffer: "0123" and then "4567" from the
        // 16-byte packet.
        assertEquals(4, usbSerial.read(data, 4));
        assertEquals("4567", new String(data, 0, 4));

        usbSerial.clrBuffer();
        // clrBuffer drops the 8 unread bytes. The length-taking read then returns -1, while
        // impl.read without a length returns 0.
        assertEquals(-1, usbSerial.read(data, data.length));
        assertEquals(0, impl.read(data));
    }

    @Test
    public void openFailsWithoutAMatchingDeviceAndZeroIdsTakeTheFirstPort() {
        // A null configuration is rejected with -2. A default configuration finds no matching
        // device and gets -1.
        assertEquals(-2, usbSerial.open(null, null));
        assertEquals(-1, usbSerial.open(new UsbSerialCfgEntity(), null));
        assertEquals(0, usbSerial.open(new UsbSerialCfgEntity(0, 0, 9600, 8, 0, 1), null));
    }
}
