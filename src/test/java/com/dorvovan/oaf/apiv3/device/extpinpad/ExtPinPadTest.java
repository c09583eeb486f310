/*
 * The external PIN pad through the device engine, against the stand-in pad on serial port 0.
 * Expected ciphers are computed here with javax.crypto; DUKPT results are the ANSI X9.24-1 examples
 * (BDK 0123456789ABCDEFFEDCBA9876543210, KSN FFFF9876543210E0000n, PIN 1234, PAN 4012345678909).
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.ExtPinPadDevice;

import app.comm.Transceiver;
import app.pinpad.comm.CommDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ExtPinPadTest {

    /**
     * Written as master key 1 in several tests, used by writeWorkKey to wrap work keys, and
     * injected as the DUKPT base key in dukptOnThePad.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final String PAN = "4012345678909";

    /**
     * Listener callbacks can arrive on other threads; this queue hands their return code and data
     * to the test thread, which takes them through result().
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final OnExtPinPadInputPinListener pinListener = (code, data) -> results.add(new Object[]{code, data});
    private ExtPinPadDevice pad;
    private ExtPinPad extPinPad;

    @Before
    public void setUp() {
        // Attaching port 0 first lets initExtPinPad find the pad there; the null configuration
        // leaves the line at the engine's default settings.
        pad = ExtPinPadDevice.attach(0);
        extPinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
        extPinPad.initExtPinPad(0, null);
    }

    private Object[] result() throws InterruptedException {
        // Waits up to 15 seconds for one callback; a null from poll means no listener fired, and
        // the assertion fails the test instead of returning null.
        Object[] r = results.poll(15, TimeUnit.SECONDS);
        assertTrue("no callback", r != null);
        return r;
    }

    private static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }

    private static byte[] crypt(String alg, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        // No IV selects ECB and an IV selects CBC; NoPadding requires data in whole blocks.
        Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        // A 16-byte DESede key is widened to 24 bytes, the length the JCE DESede key takes; copyOf
        // leaves the last 8 as zeros for the next line to fill.
        byte[] k = alg.equals("DESede") && key.length == 16 ? Arrays.copyOf(key, 24) : key;
        // For a widened key, copies the first 8 key bytes over the zero tail, giving K1 K2 K1;
        // when k is the key itself the length is 0 and nothing moves.
        System.arraycopy(key, 0, k, k.length - 8, k == key ? 0 : 8);
        if (iv == null) {
            c.init(mode, new SecretKeySpec(k, alg));
        } else {
            c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    private static byte[] tdes(byte[] key, byte[] data) throws Exception {
        return crypt("DESede", Cipher.ENCRYPT_MODE, key, null, data);
    }

    /**
     * Sends the work key enciphered under MK with triple DES ECB, so the pad recovers it correctly
     * when master key idx holds MK.
     */
    private int writeWorkKey(int idx, WorkKeyTypeEnum type, byte[] wk) throws Exception {
        return extPinPad.writeWorkKey(idx, type, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, tdes(MK, wk));
    }

    @Test(timeout = 30000)
    public void linkSettingsReachThePort() throws Exception {
        // The pad listens at 9600 baud while the engine, set up with a null configuration, talks
        // at another speed.
        pad.setLine(9600, 2, 8, 1);
        long start = System.currentTimeMillis();
        OnPinPadInputListener ignored = new OnPinPadInputListener() {
            public void onInputResult(int retCode, byte[] data) { }
            public void onSendKey(byte keyCode) { }
        };
        // the pad hears nothing at 38400: the random exchange gives up after its second
        assertEquals(-3, extPinPad.inputOfflinePin(4, 12, 30, ignored));
        // The failure must come well within 5 seconds, not after the 30-second entry timeout
        // passed in.
        assertTrue(System.currentTimeMillis() - start < 5000);

        // Re-initialising with 9600 baud, even parity, 8 data bits and 1 stop bit matches the pad,
        // so the serial number query gets through.
        extPinPad.initExtPinPad(0, new SerialCfgEntity(9600, 'e', 8, 1));
        assertEquals("EXT00012345", extPinPad.extPinPadGetSn());
    }

    @Test
    public void masterAndWorkKeys() throws Exception {
        assertEquals(0, extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        assertEquals(0, extPinPad.writeMasterKey(2, ExtPinPadKeyAlgTypeEnum.SM4, MK));
        assertEquals(0, extPinPad.writeMasterKey(3, ExtPinPadKeyAlgTypeEnum.AES, MK));
        // An 8-byte AES master key is refused with -2, so slot 4 stays empty.
        assertEquals(-2, extPinPad.writeMasterKey(4, ExtPinPadKeyAlgTypeEnum.AES, Arrays.copyOf(MK, 8)));
        assertEquals(0, writeWorkKey(1, WorkKeyTypeEnum.PINKEY, hex("11111111111111112222222222222222")));
        assertTrue(extPinPad.isKeyExist(1, WorkKeyTypeEnum.PINKEY));
        assertFalse(extPinPad.isKeyExist(1, WorkKeyTypeEnum.MACKEY));
        // A null work-key type asks about the master key itself: slot 3 holds the AES key, slot 4
        // nothing since its write was refused.
        assertTrue(extPinPad.isKeyExist(3, null));
        assertFalse(extPinPad.isKeyExist(4, null));

        // master key 64's work keys would need an index past one byte: refused, master key 0's slot stays free
        assertEquals(0, extPinPad.writeMasterKey(64, ExtPinPadKeyAlgTypeEnum.DES, MK));
        assertEquals(-2, writeWorkKey(64, WorkKeyTypeEnum.PINKEY, hex("11111111111111112222222222222222")));
        assertFalse(extPinPad.isKeyExist(0, WorkKeyTypeEnum.PINKEY));

        // a master key sent under master key 1 is stored as master key 4
        byte[] mk4 = hex("00112233445566778899AABBCCDDEEFF");
        // Here the new master key travels enciphered under master key 1 in ECB mode;
        // calcByMasterKey on slot 4 then matches plain triple DES under mk4, which shows the pad
        // stored the deciphered key.
        assertEquals(0, extPinPad.writeMasterKey(4, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, 1, null, tdes(MK, mk4)));
        byte[] data = hex("0102030405060708");
        assertArrayEquals(tdes(mk4, data), extPinPad.calcByMasterKey(4, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, data));
    }

    @Test
    public void ciphersAndMac() throws Exception {
        extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK);
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        // With a 16-byte key, the DES algorithm type is expected to mean two-key triple DES, as
        // the tdes helper computes.
        assertArrayEquals(tdes(MK, data), extPinPad.calcByMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, data));
        extPinPad.writeMasterKey(2, ExtPinPadKeyAlgTypeEnum.SM4, MK);
        // The Bouncy Castle provider is passed explicitly for SM4, which the standard JDK
        // providers lack.
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MK, "SM4"));
        assertArrayEquals(sm4.doFinal(data), extPinPad.calcByMasterKey(2, ExtPinPadKeyAlgTypeEnum.SM4, ExtPinPadCipherModeEnum.ECB, null, data));

        // an AES work key under an AES master key, CBC with a 16-byte IV both ways
        byte[] wk = hex("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
        extPinPad.writeMasterKey(3, ExtPinPadKeyAlgTypeEnum.AES, MK);
        // The AES work key is wrapped with AES ECB under MK, mirroring how writeWorkKey wraps DES
        // keys.
        assertEquals(0, extPinPad.writeWorkKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, ExtPinPadKeyAlgTypeEnum.AES, ExtPinPadCipherModeEnum.ECB, null,
                crypt("AES", Cipher.ENCRYPT_MODE, MK, null, wk)));
        byte[] plain = hex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51");
        // 32 bytes are two AES blocks, so CBC chaining shows in the second block; decrypting the
        // result must give the plaintext back.
        byte[] cipher = extPinPad.calcByWorkKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, ExtPinPadKeyAlgTypeEnum.AES, ExtPinPadCipherModeEnum.CBC, iv, plain, CalcModeEnum.ENCRYPT);
        assertArrayEquals(crypt("AES", Cipher.ENCRYPT_MODE, wk, iv, plain), cipher);
        assertArrayEquals(plain, extPinPad.calcByWorkKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, ExtPinPadKeyAlgTypeEnum.AES, ExtPinPadCipherModeEnum.CBC, iv, cipher, CalcModeEnum.DECRYPT));

        // MAC: X9.19 (single DES chain, triple DES last block) and CBC; CBC cipher mode is refused
        byte[] macKey = hex("FE23456789ABCDEFFE23456789ABCDEF");
        writeWorkKey(1, WorkKeyTypeEnum.MACKEY, macKey);
        // 16 bytes of data are two DES blocks: the first is encrypted with single DES under the
        // left key half and XORed into the second, and that sum is encrypted with the full triple
        // DES key.
        byte[] first = crypt("DES", Cipher.ENCRYPT_MODE, Arrays.copyOf(macKey, 8), null, Arrays.copyOf(data, 8));
        byte[] x919 = tdes(macKey, ByteUtils.xor8(first, Arrays.copyOfRange(data, 8, 16)));
        assertArrayEquals(x919, extPinPad.calcMac(1, MacAlgorithmModeEnum.X919, ExtPinPadCipherModeEnum.ECB, null, data));
        byte[] cbc = crypt("DESede", Cipher.ENCRYPT_MODE, macKey, new byte[8], data);
        // The CBC MAC is the last 8-byte block of triple DES CBC over the data with a zero IV,
        // bytes 8 to 15 here.
        assertArrayEquals(Arrays.copyOfRange(cbc, 8, 16), extPinPad.calcMac(1, MacAlgorithmModeEnum.CBC, ExtPinPadCipherModeEnum.ECB, null, data));
        assertNull(extPinPad.calcMac(1, MacAlgorithmModeEnum.X919, ExtPinPadCipherModeEnum.CBC, null, data));
    }

    @Test
    public void pinEntry() throws Exception {
        byte[] pinKey = hex("11111111111111112222222222222222");
        extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK);
        writeWorkKey(1, WorkKeyTypeEnum.PINKEY, pinKey);

        // The pad answers the next entry with these keys.
        pad.setKeys("1234");
        assertEquals(0, extPinPad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 12, PAN, 30, pinListener));
        Object[] r = result();
        assertEquals(0, r[0]);
        // The PIN block comes back enciphered under the PIN work key; decrypting it here and
        // comparing it with the clear format 0 block checks both the key and the format.
        byte[] clear = crypt("DESede", Cipher.DECRYPT_MODE, pinKey, null, (byte[]) r[1]);
        // Format 0: PIN field 04 1234 padded with F, XORed with four zero digits and the 12
        // rightmost PAN digits without the check digit, 401234567890.
        assertArrayEquals(ByteUtils.xor8(hex("041234FFFFFFFFFF"), hex("0000401234567890")), clear);

        pad.setKeys("");
        extPinPad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 12, PAN, 30, pinListener);
        // With no keys queued, the entry ends with -7003 rather than a PIN block.
        assertEquals(-7003, result()[0]);

        // nothing keyed in: backToMainScreen ends the wait
        extPinPad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 12, PAN, 30, pinListener);
        // The pause lets the entry get under way on the pad before backToMainScreen cancels it; -6
        // is then the cancelled result.
        Thread.sleep(1000);
        extPinPad.backToMainScreen();
        assertEquals(-6, result()[0]);

        // offline PIN: the cipher goes to the listener and, with the random sent, to the EMV kernel
        OnPinPadInputListener offline = new OnPinPadInputListener() {
            public void onInputResult(int retCode, byte[] data) { results.add(new Object[]{retCode, data}); }
            public void onSendKey(byte keyCode) { }
        };
        pad.setKeys("4321");
        assertEquals(0, extPinPad.inputOfflinePin(4, 12, 30, offline));
        r = result();
        assertEquals(0, r[0]);
        byte[][] kernel = EmvCore.getInstance().getEmvOfflineCipher();
        // The cipher the listener received is the one handed to the EMV kernel, held as its second
        // element.
        assertArrayEquals((byte[]) r[1], kernel[1]);
        // The kernel's first element is the single DES key that recovers block 24 4321 FFFFFFFFFF:
        // control 2, length 4, the PIN, then F padding.
        assertArrayEquals(hex("244321FFFFFFFFFF"), crypt("DES", Cipher.DECRYPT_MODE, kernel[0], null, kernel[1]));

        // a status other than PIN or no PIN (the pad refuses 13 digits) is no success
        pad.setKeys("1234567890123");
        extPinPad.inputOfflinePin(4, 12, 30, offline);
        // The 13 queued digits exceed the maximum length of 12 passed in.
        assertEquals(-7011, result()[0]);
    }

    @Test
    public void dukptOnThePad() throws Exception {
        DukptAlgorithmModeEnum des = DukptAlgorithmModeEnum.DES;
        DukptAESGenerateKeyTypeEnum keyType = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
        // Group 12 gets MK as its base key, with a KSN whose counter is zero.
        assertEquals(0, extPinPad.dukptInjectKey(12, des, keyType, DukptKeyTypeEnum.BDK, MK, hex("FFFF9876543210E00000")));
        assertArrayEquals(hex("FFFF9876543210E00000"), extPinPad.dukptGetKsn(12, des));
        // Each increase steps the KSN counter by one, E00000 to E00001, and the next PIN entry
        // uses that key.
        assertEquals(0, extPinPad.dukptIncreaseKsn(12, des));
        assertArrayEquals(hex("FFFF9876543210E00001"), extPinPad.dukptGetKsn(12, des));

        pad.setKeys("1234");
        assertEquals(0, extPinPad.dukptInputPin(12, des, keyType, PinAlgorithmModeEnum.ISO9564FMT0, PAN, 4, 12, 30, pinListener));
        Object[] r = result();
        assertEquals(0, r[0]);
        assertArrayEquals(hex("1B9C1845EB993A7A"), (byte[]) r[1]);

        // the key of KSN ...E00001 with its data (self-encrypted) and MAC variants
        byte[] key = hex("042666B49184CFA368DE9628D0397BC9");
        byte[] dataKey = key.clone();
        // The data-encryption variant: XOR 0xFF into byte 5 of each 8-byte half (indices 5 and
        // 13), then encrypt the variant under itself.
        dataKey[5] ^= (byte) 0xFF;
        dataKey[13] ^= (byte) 0xFF;
        dataKey = tdes(dataKey, dataKey);
        byte[] data = hex("0123456789ABCDEF0123");
        // The 10-byte input is expected to be zero-padded to 16 bytes before triple DES ECB, which
        // copyOf reproduces.
        assertArrayEquals(tdes(dataKey, Arrays.copyOf(data, 16)), extPinPad.dukptEncrypt(12, des, ExtPinPadCipherModeEnum.ECB, null, data));
        byte[] macKey = key.clone();
        // The MAC variant flips byte 6 of each half (indices 6 and 14) and, unlike the data key,
        // is used without self-encryption.
        macKey[6] ^= (byte) 0xFF;
        macKey[14] ^= (byte) 0xFF;
        byte[] cbc = crypt("DESede", Cipher.ENCRYPT_MODE, macKey, new byte[8], Arrays.copyOf(data, 16));
        // As for the master-key MAC, the CBC MAC is the last block of zero-IV triple DES, here
        // over the zero-padded data.
        assertArrayEquals(Arrays.copyOfRange(cbc, 8, 16), extPinPad.dukptCalcMac(12, des, keyType, MacAlgorithmModeEnum.CBC, data));

        // the form with a prompt: the PIN of KSN ...E00002, then a wait that times out
        extPinPad.dukptIncreaseKsn(12, des);
        pad.setKeys("1234");
        extPinPad.dukptInputPin(12, 0, 0, 0, PAN, 4, 12, 30, LcdAlignEnum.CENTER, 2, "PIN?".getBytes(), pinListener);
        r = result();
        assertArrayEquals(hex("10A01C8D02C69107"), (byte[]) r[1]);
        assertEquals("PIN?", pad.getText(1));
        // This time a 1-second timeout passes with no PIN, giving -3.
        extPinPad.dukptInputPin(12, 0, 0, 0, PAN, 4, 12, 1, LcdAlignEnum.CENTER, 2, "PIN?".getBytes(), pinListener);
        assertEquals(-3, result()[0]);
    }

    /** A link whose far end answers each write with the reply in these pieces, at most one a read. */
    private static CommDevice inPieces(byte[]... reply) {
        ArrayDeque<byte[]> waiting = new ArrayDeque<>();
        return new CommDevice() {
            public int commOpen() { return 0; }
            public int commRead(byte[] buf, int len) {
                // Nothing waiting reads as 0 bytes.
                byte[] next = waiting.poll();
                if (next == null) {
                    return 0;
                }
                int n = Math.min(len, next.length);
                // A piece longer than the buffer is split: the rest goes back to the head of the
                // queue, so the next read continues it in order.
                if (n < next.length) {
                    waiting.push(Arrays.copyOfRange(next, n, next.length));
                }
                System.arraycopy(next, 0, buf, 0, n);
                return n;
            }
            public int commWrite(byte[] data, int len) {
                // Every write queues a full copy of the reply pieces, so each request gets its own
                // answer.
                waiting.addAll(Arrays.asList(reply));
                return len;
            }
            public void commClearBuffer() { }
            public void commClose() { }
        };
    }

    @Test
    public void stxReplyInPieces() throws Exception {
        // 02 00 04 31 AA BB 03 27: the header and the rest of the frame each take more than one read
        byte[][] reply = {hex("0200"), hex("0431AA"), hex("BB0327")};
        // The buffer is sized for the two payload bytes AA BB.
        byte[] response = new byte[2];
        assertEquals(0, new Transceiver(inPieces(reply)).sendSync((byte) 0x30, null, (byte) 0x31, response, 5));
        assertArrayEquals(hex("AABB"), response);
        // A second link gives the asynchronous send its own reply queue; the listener receives
        // code 0 and the same payload.
        new Transceiver(inPieces(reply)).sendAsync((byte) 0x30, null, (byte) 0x31, (code, data) -> results.add(new Object[]{code, data}), 5);
        assertArrayEquals(new Object[]{0, hex("AABB")}, result());
    }

    @Test
    public void screenAndImages() throws Exception {
        assertEquals(0, extPinPad.lcdShowText(2, 0, false, LcdDisplayModeEnum.INVERSE, LcdAlignEnum.CENTER, "Hello".getBytes()));
        assertEquals(0, extPinPad.lcdShowText(3, 0, false, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, "World".getBytes()));
        assertEquals("Hello", pad.getText(1));
        assertEquals(0x09, pad.getTextAttr(1));
        assertEquals(0x10, pad.getTextAttr(2));
        extPinPad.lcdClean();
        // After lcdClean the pad holds no text on that line.
        assertNull(pad.getText(1));

        // 1010 bytes fit one package with the name; 2500 bytes take three of up to 1024
        byte[] small = new byte[1010];
        byte[] large = new byte[2500];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 7);
        }
        // small repeats the first 1010 bytes of large, and the i*7 pattern makes any misplaced or
        // dropped package show up.
        System.arraycopy(large, 0, small, 0, small.length);
        // The sizes match one bit per pixel: 80 × 101 / 8 = 1010 bytes and 200 × 100 / 8 = 2500
        // bytes.
        assertEquals(0, extPinPad.loadDotMatrixImage(0, 0, 0, 80, 101, DotMatrixImgNameEnum.IMAGE_1, small));
        // 2500 bytes split into packages of up to 1024 give 1024, 1024 and 452.
        assertEquals(0, extPinPad.loadDotMatrixImage(0, 0, 0, 200, 100, DotMatrixImgNameEnum.IMAGE_2, large));
        assertArrayEquals(small, pad.getImage("image1"));
        assertArrayEquals(large, pad.getImage("image2"));
        assertEquals(0, extPinPad.showDotMatrixImage(4, 8, 200, 100, DotMatrixImgNameEnum.IMAGE_2));
        assertEquals("image2 4,8 200x100", pad.getShownImage());
        assertEquals(0, extPinPad.lcdShowImage(0, 0, 80, 101, "image1"));
        // Showing a name that was never loaded gives -1.
        assertEquals(-1, extPinPad.lcdShowImage(0, 0, 80, 101, "none"));
    }

    @Test
    public void inputOnThePad() throws Exception {
        pad.setKeys("1234");
        // The typed 1234 comes back as a 12-digit amount, zero-filled on the left.
        assertEquals("000000001234", extPinPad.inputAmount(1, 2, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, 10));
        pad.setKeys("500");
        extPinPad.inputAmount(1, 2, LcdAlignEnum.RIGHT, 10, (code, amount) -> results.add(new Object[]{code, amount}));
        assertArrayEquals(new Object[]{0, "000000000500"}, result());
        pad.setKeys("HELLO ");
        extPinPad.inputText(1, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT, 10, (code, text) -> results.add(new Object[]{code, text}));
        // The trailing space of the queued keys is not part of the expected text.
        assertArrayEquals(new Object[]{0, "HELLO"}, result());
        pad.setKeys("x5");
        // 'x' is not among the allowed keys, so the echo skips it and returns the first allowed
        // key, '5'.
        assertEquals('5', extPinPad.extPinPadKeyEcho("0123456789".getBytes(), 10));
        // The listener form starts waiting before its key is queued, so the 7 is delivered through
        // the callback as a byte.
        extPinPad.extPinPadKeyEcho("0123456789".getBytes(), 10, (code, key) -> results.add(new Object[]{code, key}));
        pad.setKeys("7");
        assertArrayEquals(new Object[]{0, (byte) '7'}, result());
    }

    @Test
    public void beeperLedsModeAndInfo() {
        extPinPad.beep(3);
        assertEquals(3, pad.getBeep());
        extPinPad.beep(true);
        assertEquals(0x21, pad.getBeep());
        assertEquals(0, extPinPad.setBeepVolume(5));
        assertEquals(5, pad.getVolume());
        // Volume 8 is out of range and refused with -2; 5 is accepted.
        assertEquals(-2, extPinPad.setBeepVolume(8));
        assertEquals(0, extPinPad.setLedLight(true, false, true, false));
        assertArrayEquals(new boolean[]{true, false, true, false}, pad.getLeds());
        assertEquals(0, extPinPad.extPinPadChangeMode(true));
        assertEquals(3, pad.getMode());
        assertEquals("EXT00012345", extPinPad.extPinPadGetSn());
        ExtPinPadInfoEntity info = extPinPad.getExtPinPadInfo();
        assertEquals("BOOT-1.0", info.getBootVersion());
        assertEquals("CORE-2.1", info.getCoreVersion());
        assertEquals("APP-3.2", info.getAppVersion());
        assertEquals("HW-A1", info.getHardwareVersion());
    }
}
