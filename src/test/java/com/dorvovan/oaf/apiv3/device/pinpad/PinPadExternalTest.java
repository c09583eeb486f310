/*
 * The PIN pad that DeviceEngine hands out, as the EXTERNAL type (the stand-in external pad on a
 * serial port) and loading a master key from a key loader on a serial port, which the test plays.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.DATA;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.KEY_A;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.KEY_B;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.MK;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.PAN;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.cbc;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.ecb;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.x919;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.pinpad.comm.CommDevice;

import com.xinguodu.ddiinterface.ComPort;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.ExtPinPadDevice;
import com.xinguodu.ddiinterface.struct.StrComAttr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts from a fresh engine PIN pad and a pad device attached on serial port 4; most of
 * them switch that PIN pad to the external pad before any key work.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadExternalTest {

    /**
     * The engine's PIN pad under test, reset by PinPadImplTest.freshPinPad so that keys from
     * earlier tests never carry over.
     */
    private PinPad pinPad;
    /**
     * The device the test plays on port 4; tests feed it keys and read back what it displayed.
     */
    private ExtPinPadDevice pad;

    @Before
    public void setUp() {
        pinPad = PinPadImplTest.freshPinPad();
        // Attaching a new device on port 4 before each test replaces whatever handler an earlier
        // test left on that port, such as the cancel test's listener.
        pad = ExtPinPadDevice.attach(4);
    }

    /**
     * The order matters: the serial link to port 4 is set up first, and only then is the PIN pad
     * switched to the EXTERNAL type. Both calls must return 0.
     */
    private void useExternalPad() throws Exception {
        assertEquals(0, pinPad.initExternalPinPadComm(4, null));
        assertEquals(0, pinPad.initPinPad(PinPadTypeEnum.EXTERNAL));
    }

    @Test
    public void externalPadIsReachedOnAPortOrOverALink() throws Exception {
        ExtPinPadDevice linked = ExtPinPadDevice.attach(6);
        linked.serialNumber = "EXT00066666";
        final StrComAttr attr = new StrComAttr();
        attr.setBaud(38400);
        attr.setDatabits(8);
        attr.setStopbits(1);
        // The link is given as a CommDevice bound to port 6 at 38400 baud, 8 data bits and 1 stop
        // bit, instead of as a port number, so the PIN pad talks to the second device.
        assertEquals(0, pinPad.initExternalPinPadComm(new CommDevice() {
            public int commOpen() { return Ddi.ddi_com_open(6, attr); }
            // A negative read result is clamped to 0, so the PIN pad sees "no bytes yet" rather
            // than an error code.
            public int commRead(byte[] buf, int len) { return Math.max(0, Ddi.ddi_com_read(6, buf, len)); }
            public int commWrite(byte[] buf, int len) { return Ddi.ddi_com_write(6, buf, len); }
            public void commClearBuffer() { Ddi.ddi_com_clear(6); }
            public void commClose() { Ddi.ddi_com_close(6); }
        }));
        assertEquals(0, pinPad.initPinPad(PinPadTypeEnum.EXTERNAL));
        // The serial number comes from the device on port 6, which shows that the CommDevice link
        // is the one in use.
        assertEquals("EXT00066666", pinPad.externalPinPadGetSn());
        assertTrue(pinPad.isExistExtPinPad());

        // Setting up the link again with port 4 switches the same PIN pad over to the device
        // attached in setUp. Its serial number, EXT00012345, differs from the linked one.
        assertEquals(0, pinPad.initExternalPinPadComm(4, null));
        assertEquals("EXT00012345", pinPad.externalPinPadGetSn());
        assertEquals(0, pinPad.externalPinPadDisp(2, 0, true, "AMOUNT 12.50".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("AMOUNT 12.50", pad.getText(1));
        assertNull(linked.getText(1));
    }

    @Test
    public void externalPadKeysCiphersAndMacs() throws Exception {
        useExternalPad();
        assertFalse(pinPad.isKeyExist(1));
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertTrue(pinPad.isKeyExist(1));
        // Encrypting with master key 1 on the external pad must match plain 3DES ECB under MK,
        // just as on the internal pad.
        assertArrayEquals(ecb("DESede", MK, DATA, true), pinPad.encryptByMKey(1, DATA, DATA.length));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.TDKEY, ecb("DESede", MK, KEY_A, true), 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.MACKEY, ecb("DESede", MK, KEY_B, true), 16));
        assertTrue(pinPad.isKeyExist(1, WorkKeyTypeEnum.TDKEY));
        assertFalse(pinPad.isKeyExist(1, WorkKeyTypeEnum.PINKEY));

        byte[] c = pinPad.calcByWKey(1, WorkKeyTypeEnum.TDKEY, DATA, DATA.length, CalcModeEnum.ENCRYPT);
        assertArrayEquals(ecb("DESede", KEY_A, DATA, true), c);
        assertArrayEquals(DATA, pinPad.calcByWKey(1, WorkKeyTypeEnum.TDKEY, c, c.length, CalcModeEnum.DECRYPT));
        // A single-DES job with KEY_FIRST gives null on the external pad, while the full-key TDKEY
        // jobs above succeed.
        assertNull(pinPad.desByWKey(1, WorkKeyTypeEnum.TDKEY, DATA, 8, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT));

        // DATA is 16 bytes, so the 8-byte CBC MAC is the second cipher block, bytes 8 to 16, of a
        // zero-IV CBC chain under KEY_B.
        byte[] chain = cbc("DESede", KEY_B, new byte[8], DATA, true);
        assertArrayEquals(Arrays.copyOfRange(chain, 8, 16), pinPad.calcMac(1, MacAlgorithmModeEnum.CBC, DesKeyModeEnum.KEY_ALL, DATA));
        assertArrayEquals(x919(KEY_B, DATA), pinPad.calcMac(1, MacAlgorithmModeEnum.X919, DesKeyModeEnum.KEY_ALL, DATA));
    }

    @Test(timeout = 30000)
    public void externalPinEntryCancelAndSignature() throws Exception {
        useExternalPad();
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, ecb("DESede", MK, KEY_A, true), 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.MACKEY, ecb("DESede", MK, KEY_B, true), 16));

        pad.setKeys("1234");
        PinPadImplTest.Entry pin = new PinPadImplTest.Entry();
        // The pad's digits "1234" are set before entry starts. The expected block is ISO format 0:
        // "041234FFFFFFFFFF" XOR the PAN field "0000401234567890", which is the 12 PAN digits
        // before the check digit, all under KEY_A.
        assertEquals(0, pinPad.inputPinExternal(1, 4, 12, PAN, 30, pin));
        pin.await();
        assertEquals(0, pin.result);
        assertArrayEquals(ecb("DESede", KEY_A, xor(hex("041234FFFFFFFFFF"), hex("0000401234567890")), true), pin.data);

        byte[] text = "SIGN 12.50".getBytes(StandardCharsets.UTF_8);
        final byte[][] sign = new byte[1][];
        assertEquals(0, pinPad.elecSignature("SIGN 12.50", 1, (code, data) -> sign[0] = data));
        // The signature is the X9.19 MAC of the 10-byte text zero-padded to 16 bytes, under the
        // MAC key of master 1.
        assertArrayEquals(x919(KEY_B, Arrays.copyOf(text, 16)), sign[0]);

        // cancelled once the pad waits for the PIN; the pad's own answer to the cancel ends the
        // exchange at its next 200 ms poll
        final CountDownLatch waiting = new CountDownLatch(1);
        // This handler replaces the pad's handler on port 4. It still forwards every frame to the
        // pad, and opens the latch the first time a frame longer than 7 bytes has 0xA5 at index 7.
        ComPort.attach(4, (port, data) -> {
            pad.receive(port, data);
            if (data.length > 7 && (data[7] & 0xFF) == 0xA5) {
                waiting.countDown();
            }
        });
        PinPadImplTest.Entry entry = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputPinExternal(1, 4, 12, PAN, 30, entry));
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        // Cancelling only after the latch opens makes the cancel hit an entry already under way.
        // The listener then reports -7004.
        assertTrue(pinPad.cancelInput());
        entry.await();
        assertEquals(-7004, entry.result);
        // The one-second wait outlasts the pad's 200 ms poll, so the exchange closes within this
        // test and not in the next one.
        Thread.sleep(1000);
    }

    /** A key loader frame: STX, length of CMD..ETX, CMD, data, ETX, XOR of all but STX. */
    private static byte[] loaderFrame(byte[] data) {
        // The frame is 6 bytes longer than the data. For data {0} it is 7 bytes: 02 00 03 4B 00
        // 03, then the check byte 4B, since 00^03^4B^00^03 = 4B.
        byte[] f = new byte[data.length + 6];
        f[0] = 2;
        // The big-endian length counts CMD, data and ETX, which is data.length + 2. An 18-byte key
        // answer gives 00 14, that is 20.
        f[1] = (byte) ((data.length + 2) >> 8);
        f[2] = (byte) (data.length + 2);
        f[3] = 0x4B;
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 2] = 3;
        // The loop XORs bytes 1 through length-2 into the last byte, which starts at 0. STX and
        // the check byte itself are left out.
        for (int i = 1; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    @Test(timeout = 30000)
    public void masterKeyFromAKeyLoaderAndCancel() throws Exception {
        final byte[][] asked = new byte[1][];
        // The fake key loader on port 7 keeps the last request it received. It answers only when
        // the port is set to 115200 baud, parity 0, 8 data bits and 1 stop bit, so a load at any
        // other setting gets no reply.
        ComPort.attach(7, (port, data) -> {
            asked[0] = data;
            if (port.isSetTo(115200, 0, 8, 1)) {
                // The answer data is 18 bytes: 5, 16, then the 16 bytes of MK. After the load,
                // master index 5 encrypts like MK.
                byte[] answer = Arrays.copyOf(new byte[]{5, 16}, 18);
                System.arraycopy(MK, 0, answer, 2, 16);
                port.send(loaderFrame(answer));
            }
        });
        assertEquals(0, pinPad.loadKeyByCom(5, 7));
        // The PIN pad's request must be exactly a loader frame with the single data byte 0.
        assertArrayEquals(loaderFrame(new byte[]{0}), asked[0]);
        assertArrayEquals(ecb("DESede", MK, DATA, true), pinPad.encryptByMKey(5, DATA, DATA.length));

        final CountDownLatch silent = new CountDownLatch(1);
        // This loader never answers; it only signals that a request arrived. That leaves
        // loadKeyByCom blocked until it is cancelled.
        ComPort.attach(7, (port, data) -> silent.countDown());
        // The result starts at 1, so if the load thread never stores a result, the -7004 check
        // fails.
        final int[] result = {1};
        // loadKeyByCom blocks, so it runs on its own thread while the test thread waits for the
        // request and then cancels.
        Thread load = new Thread(() -> result[0] = pinPad.loadKeyByCom(6, 7));
        load.start();
        assertTrue(silent.await(5, TimeUnit.SECONDS));
        pinPad.cancelLoadKey();
        // The join is limited to 5 seconds, so a load that ignores the cancel fails the check
        // below instead of hanging.
        load.join(5000);
        assertEquals(-7004, result[0]);
    }
}
