/*
 * The PIN pad that DeviceEngine hands out, on the secure processor stand-in: each job's result is
 * compared with javax.crypto (SM4 through BouncyCastle) for the same keys and data, or with the
 * ANSI X9.24 DUKPT example.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libtr34.Tr34JniNative;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.DeviceCommands;
import com.xinguodu.ddiinterface.DukptModule;
import com.xinguodu.ddiinterface.PinKeypad;
import com.xinguodu.ddiinterface.RsaKeys;
import com.xinguodu.ddiinterface.SecureModule;
import com.xinguodu.ddiinterface.SredModule;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each result is checked against javax.crypto run on the same clear keys. A 16-byte DESede key is
 * used as K1 K2 K1 by crypt.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadImplTest {

    /**
     * These shared 16-byte keys and data are also used by PinPadExternalTest through static
     * imports.
     */
    static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] KEY_A = hex("89ABCDEF0123456776543210FEDCBA98");
    static final byte[] KEY_B = hex("1F2E3D4C5B6A79880F1E2D3C4B5A6978");
    static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF");
    /**
     * A 13-digit PAN. Its 12 digits before the check digit, 401234567890, make up the format 0 PAN
     * field.
     */
    static final String PAN = "4012345678909";

    private PinPad pinPad;

    @Before
    public void setUp() {
        pinPad = freshPinPad();
    }

    /** The engine's PIN pad in its first state, on an empty secure processor. */
    static PinPad freshPinPad() {
        // Each secure-processor module's static state is cleared first, so keys, the DUKPT state
        // and pending keypad presses never leak between tests.
        SecureModule.reset();
        DukptModule.reset();
        PinKeypad.reset();
        DeviceCommands.reset();
        RsaKeys.reset();
        SredModule.reset();
        Tr34JniNative.reset();
        P2PEUtils.initP2peConfiguration();
        // These Ddi flags set what the device reports, and are set before the PIN pad is fetched.
        // A test that changes newKeyInterface has to restore it.
        Ddi.sredState = -1;
        Ddi.sredWhitelist = -1;
        Ddi.newKeyInterface = true;
        Ddi.pinpadPinBlock = true;
        PinPad pinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad();
        // The internal type is chosen before format so that format wipes the internal key store.
        // Then each mode is reset to DES, ECB and a zero 8-byte IV, because the PIN pad object
        // from the engine may keep modes set by an earlier test.
        pinPad.initPinPad(PinPadTypeEnum.INTERNAL);
        pinPad.format();
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        pinPad.setCipherInitializationVector(new byte[8]);
        pinPad.setDukptAlgorithmMode(DukptAlgorithmModeEnum.DES);
        pinPad.setDukptAESGenerateKeyType(null);
        pinPad.setBlindPinPadOnHoverListener(null);
        pinPad.setManualEntryTypeMode(com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum.CARD_NUMBER);
        return pinPad;
    }

    @Test
    public void masterKeysAreWrittenPlainOrUnderAKeyAndDeleted() throws Exception {
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertTrue(pinPad.isKeyExist(1));
        assertArrayEquals(ecb("DESede", MK, DATA, true), pinPad.encryptByMKey(1, DATA, 16));

        // The trailing argument names the master key that decrypts the new key. Slot 2's key is
        // KEY_A sent under MK in slot 1, so slot 2 then encrypts like KEY_A.
        assertEquals(0, pinPad.writeMKey(2, ecb("DESede", MK, KEY_A, true), 16, 1));
        assertArrayEquals(ecb("DESede", KEY_A, DATA, true), pinPad.encryptByMKey(2, DATA, 16));
        assertEquals(0, pinPad.writeMkeyByTek(3, ecb("DESede", KEY_A, KEY_B, true), 16, 2));
        assertArrayEquals(ecb("DESede", KEY_B, DATA, true), pinPad.encryptByMKey(3, DATA, 16));
        assertEquals(0, pinPad.writeKek(4, ecb("DESede", MK, KEY_B, true), 16, 1, DecryptKeyAlgorithmEnum.TDES));
        assertArrayEquals(ecb("DESede", KEY_B, DATA, true), pinPad.encryptByMKey(4, DATA, 16));
        // Decrypting key slot 9 was never written in this test, and the write returns -7001.
        assertEquals(-7001, pinPad.writeMKey(5, KEY_A, 16, 9));
        // on firmware without the newer key interface only keyDataLen bytes of the array are the key
        Ddi.newKeyInterface = false;
        // This PinPadImpl is built while newKeyInterface is false. The flag is restored right
        // after construction so that everything else in the test runs with the newer interface.
        PinPad older = new PinPadImpl(RuntimeEnvironment.getApplication());
        Ddi.newKeyInterface = true;
        // The array is 24 bytes but the length given is 16. The key must be the first 16 bytes
        // only, as the MK check on slot 6 then shows.
        assertEquals(0, older.writeMKey(6, Arrays.copyOf(MK, 24), 16));
        assertArrayEquals(ecb("DESede", MK, DATA, true), pinPad.encryptByMKey(6, DATA, 16));

        assertTrue(pinPad.deleteMKey(2));
        assertFalse(pinPad.isKeyExist(2));
        assertNull(pinPad.encryptByMKey(2, DATA, 16));
        // After format, keys 1 and 4 are both gone, so format clears every master slot, not just
        // the one deleted above.
        assertTrue(pinPad.format());
        assertFalse(pinPad.isKeyExist(1));
        assertFalse(pinPad.isKeyExist(4));
    }

    @Test
    public void workKeysAreWrittenUnderTheirMasterKey() throws Exception {
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        WorkKeyTypeEnum[] types = WorkKeyTypeEnum.values();
        for (int i = 0; i < types.length; i++) {
            byte[] wk = Arrays.copyOf(KEY_A, 16);
            // Setting the first byte to the loop index gives each work key type its own key, so a
            // KCV that matched only because the keys were equal would be caught.
            wk[0] = (byte) i;
            assertEquals(0, pinPad.writeWKey(1, types[i], ecb("DESede", MK, wk, true), 16));
            assertTrue(pinPad.isKeyExist(1, types[i]));
            // The KCV is the first 4 bytes of a zero block encrypted under the clear work key. For
            // 3DES that block is 8 bytes.
            assertArrayEquals(Arrays.copyOf(ecb("DESede", wk, new byte[8], true), 4), pinPad.calcWKeyKCV(1, types[i]));
        }
        assertEquals(0, pinPad.writeAesWkey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, ecb("DESede", MK, KEY_B, true), 16));
        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        // In AES mode the KCV is taken over a 16-byte zero block.
        assertArrayEquals(Arrays.copyOf(ecb("AES", KEY_B, new byte[16], true), 4),
                pinPad.calcWKeyKCV(1, WorkKeyTypeEnum.ENCRYPTIONKEY));
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);

        assertTrue(pinPad.deleteWKey(1, WorkKeyTypeEnum.MACKEY));
        assertFalse(pinPad.isKeyExist(1, WorkKeyTypeEnum.MACKEY));
        assertNull(pinPad.calcWKeyKCV(1, WorkKeyTypeEnum.MACKEY));

        // a work key never loaded is no key, not master 0's MAC key
        assertEquals(0, pinPad.writeMKey(0, MK, 16));
        assertEquals(0, pinPad.writeWKey(0, WorkKeyTypeEnum.MACKEY, ecb("DESede", MK, KEY_A, true), 16));
        assertEquals(0, pinPad.writeMKey(5, MK, 16));
        assertFalse(pinPad.isKeyExist(5, WorkKeyTypeEnum.PINKEY));
        assertNull(pinPad.calcByWKey(5, WorkKeyTypeEnum.MACKEY, DATA, 16, CalcModeEnum.ENCRYPT));
    }

    @Test
    public void dataIsCipheredWithWorkMasterAndAuKeys() throws Exception {
        // 608 bytes is 76 blocks of 8 and 38 blocks of 16, so DES, SM4 and AES all run without
        // padding.
        byte[] big = new byte[608];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        byte[] iv8 = hex("0102030405060708");
        byte[] iv16 = hex("0102030405060708090A0B0C0D0E0F10");
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, ecb("DESede", MK, KEY_A, true), 16));
        byte[] c = pinPad.calcByWKey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, big, big.length, CalcModeEnum.ENCRYPT);
        assertArrayEquals(ecb("DESede", KEY_A, big, true), c);
        assertArrayEquals(big, pinPad.calcByWKey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, c, c.length, CalcModeEnum.DECRYPT));
        // With KEY_LAST, only the first 8 bytes of the data are encrypted with single DES under
        // the right half of KEY_A, bytes 8 to 16.
        assertArrayEquals(ecb("DES", Arrays.copyOfRange(KEY_A, 8, 16), Arrays.copyOf(DATA, 8), true),
                pinPad.desByWKey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, DATA, 8, DesKeyModeEnum.KEY_LAST, CalcModeEnum.ENCRYPT));
        assertCbcRoundTrip(1, "DESede", KEY_A, iv8, big);

        pinPad.setAlgorithmMode(AlgorithmModeEnum.SM4);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pinPad.writeMKey(2, KEY_B, 16));
        assertArrayEquals(ecb("SM4", KEY_B, DATA, true), pinPad.encryptByMKey(2, DATA, 16));
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.ENCRYPTIONKEY, ecb("SM4", KEY_B, KEY_A, true), 16));
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.TDKEY, ecb("SM4", KEY_B, KEY_B, true), 16));
        byte[] buffer = "6228480402=2812101000000000000".getBytes();
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0xFF);
        // For SM4 with length 12, the first 11 bytes are padded with 0xFF to one 16-byte block and
        // encrypted. The twelfth byte, buffer[11], follows the block unchanged, giving 17 bytes.
        System.arraycopy(buffer, 0, block, 0, 11);
        byte[] expectedTrack = Arrays.copyOf(ecb("SM4", KEY_B, block, true), 17);
        expectedTrack[16] = buffer[11];
        assertArrayEquals(expectedTrack, pinPad.encryptTrackData(2, buffer, 12));
        assertCbcRoundTrip(2, "SM4", KEY_A, iv16, big);

        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pinPad.writeMKey(3, KEY_A, 16));
        assertArrayEquals(ecb("AES", KEY_A, DATA, true), pinPad.encryptByMKey(3, DATA, 16));
        assertEquals(0, pinPad.writeWKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, ecb("AES", KEY_A, KEY_B, true), 16));
        assertCbcRoundTrip(3, "AES", KEY_B, iv16, big);

        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        // The key is put straight into the AUK area of the secure module, bypassing the PIN pad's
        // write calls.
        SecureModule.putKey(SecureModule.AREA_AUK, 4, KEY_B, SecureModule.DES);
        assertArrayEquals(ecb("DESede", KEY_B, DATA, true), pinPad.calcByAuk(4, DATA, 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT));
        // KEY_FIRST decrypts with single DES under the left 8 bytes of the key.
        assertArrayEquals(ecb("DES", Arrays.copyOf(KEY_B, 8), DATA, false),
                pinPad.calcByAuk(4, DATA, 16, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.DECRYPT));

        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.TDKEY, ecb("DESede", MK, KEY_B, true), 16));
        byte[] track = "6228480402564890018=2812101".getBytes();
        byte[] expected = track.clone();
        // For 3DES the track keeps its bytes except the 8 bytes just before the last one. For 27
        // bytes, bytes 18 to 25 are replaced by their encryption under KEY_B, and byte 26 is kept.
        System.arraycopy(ecb("DESede", KEY_B, Arrays.copyOfRange(track, track.length - 9, track.length - 1), true), 0,
                expected, track.length - 9, 8);
        assertArrayEquals(expected, pinPad.encryptTrackData(1, track, track.length));
    }

    @Test
    public void macsAreComputedWithTheMacKey() throws Exception {
        // The 30-byte input is zero-padded to 32, giving four 8-byte blocks for DES and two
        // 16-byte blocks for SM4.
        byte[] data = "The MAC of these twenty-nine b".getBytes();
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.MACKEY, ecb("DESede", MK, KEY_A, true), 16));
        byte[] padded = Arrays.copyOf(data, 32);
        byte[] cbc = cbc("DESede", KEY_A, new byte[8], padded, true);
        // CBC mode's MAC is the last cipher block, bytes 24 to 32, of a zero-IV chain.
        assertArrayEquals(Arrays.copyOfRange(cbc, 24, 32), pinPad.calcMac(1, MacAlgorithmModeEnum.CBC, data));
        assertArrayEquals(x919(KEY_A, padded), pinPad.calcMac(1, MacAlgorithmModeEnum.X919, data));
        byte[] xor = xorBlocks(padded, 8);
        // In MAC9606 mode all blocks are XORed together, then the XOR is encrypted once.
        assertArrayEquals(ecb("DESede", KEY_A, xor, true), pinPad.calcMac(1, MacAlgorithmModeEnum.MAC9606, data));
        // In ECB mode the 8-byte XOR becomes 16 ASCII hex characters. The first 8 are encrypted,
        // XORed with the next 8 and encrypted again, and the MAC is the first 8 ASCII hex
        // characters of that result.
        byte[] ascii = ByteUtils.byteArray2HexString(xor).getBytes();
        byte[] first = ecb("DESede", KEY_A, Arrays.copyOf(ascii, 8), true);
        byte[] last = ecb("DESede", KEY_A, xor(first, Arrays.copyOfRange(ascii, 8, 16)), true);
        assertArrayEquals(Arrays.copyOf(ByteUtils.byteArray2HexString(last).getBytes(), 8),
                pinPad.calcMac(1, MacAlgorithmModeEnum.ECB, data));

        pinPad.setAlgorithmMode(AlgorithmModeEnum.SM4);
        assertEquals(0, pinPad.writeMKey(2, KEY_B, 16));
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.MACKEY, ecb("SM4", KEY_B, KEY_A, true), 16));
        cbc = cbc("SM4", KEY_A, new byte[16], padded, true);
        // With SM4 the chain works on 16-byte blocks, so the last block is bytes 16 to 32. Only
        // its first 8 bytes, 16 to 24, are the MAC.
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), pinPad.calcMac(2, MacAlgorithmModeEnum.CBC, data));
        xor = xorBlocks(padded, 16);
        // SM4 results are cut to 8 bytes as well.
        assertArrayEquals(Arrays.copyOf(ecb("SM4", KEY_A, xor, true), 8), pinPad.calcMac(2, MacAlgorithmModeEnum.MAC9606, data));
        ascii = ByteUtils.byteArray2HexString(xor).getBytes();
        first = ecb("SM4", KEY_A, Arrays.copyOf(ascii, 16), true);
        last = ecb("SM4", KEY_A, xor(first, Arrays.copyOfRange(ascii, 16, 32)), true);
        assertArrayEquals(Arrays.copyOf(ByteUtils.byteArray2HexString(last).getBytes(), 8),
                pinPad.calcMac(2, MacAlgorithmModeEnum.ECB, data));
    }

    @Test
    public void onlinePinIsEnteredAndEncryptedUnderThePinKey() throws Exception {
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, ecb("DESede", MK, KEY_A, true), 16));
        byte[] clear = xor(hex("041234FFFFFFFFFF"), hex("0000401234567890"));
        byte[] expected = ecb("DESede", KEY_A, clear, true);

        Entry e = new Entry();
        // Allowed lengths are 4 or 6. The keys "98", then clear, then "1234" and enter leave PIN
        // 1234, so the erased digits never reach the block.
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4, 6}, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        assertTrue(pinPad.isInputting());
        PinKeypad.press("98" + PinKeypad.CLEAR + "1234" + PinKeypad.ENTER);
        e.await();
        assertEquals(0, e.result);
        assertArrayEquals(expected, e.data);
        // The listener sees '*' for each digit and -2 for the clear key, seven key codes in all.
        // Enter and the PIN itself are not sent.
        assertArrayEquals(new byte[]{'*', '*', -2, '*', '*', '*', '*'}, e.keys.toByteArray());
        assertFalse(pinPad.isInputting());

        e = new Entry();
        // The PAN given as bytes must give the same block as the PAN given as a String.
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, PAN.getBytes(), 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        assertArrayEquals(expected, e.data);

        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        assertEquals(0, pinPad.writeMKey(2, KEY_B, 16));
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.PINKEY, ecb("AES", KEY_B, KEY_A, true), 16));
        e = new Entry();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, PAN, 2, PinAlgorithmModeEnum.ISO9564FMT4, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        // The AES format 4 block is checked by undoing it: decrypt, XOR the PAN field (1 for 13 -
        // 12 digits, then the PAN padded with zeros), and decrypt again. The first 8 bytes must be
        // 4, length 4, PIN 1234 and A fill. The random rest is not compared.
        byte[] panField = hex("14012345678909000000000000000000");
        byte[] pinField = ecb("AES", KEY_A, xor(ecb("AES", KEY_A, e.data, false), panField), false);
        assertArrayEquals(hex("441234AAAAAAAAAA"), Arrays.copyOf(pinField, 8));
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);

        e = new Entry();
        // Format 1 needs no PAN, so null is accepted. Only the first 3 bytes, 14 1234, are fixed;
        // the rest of the block varies.
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, (String) null, 1, PinAlgorithmModeEnum.ISO9564FMT1, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        assertArrayEquals(hex("141234"), Arrays.copyOf(ecb("DESede", KEY_A, e.data, false), 3));

        e = new Entry();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        PinKeypad.press("12" + PinKeypad.CANCEL);
        e.await();
        assertEquals(-7004, e.result);

        e = new Entry();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        // Cancelling before any key is pressed ends the entry with -7004, the same result as the
        // cancel key gives.
        assertTrue(pinPad.cancelInput());
        e.await();
        assertEquals(-7004, e.result);
        assertFalse(pinPad.isInputting());
    }

    @Test
    public void dukptKeysFollowAnsiX924() throws Exception {
        assertEquals(0, pinPad.dukptKeyInject(1, DukptKeyTypeEnum.BDK, MK, 16, hex("FFFF9876543210E00000")));
        // The injected KSN is read back unchanged. Each increase adds 1 to the counter in its low
        // bits, so 00000 becomes 00001.
        assertArrayEquals(hex("FFFF9876543210E00000"), pinPad.dukptCurrentKsn(1));
        pinPad.dukptKsnIncrease(1);
        assertArrayEquals(hex("FFFF9876543210E00001"), pinPad.dukptCurrentKsn(1));
        // the X9.24 example's key for counter 1, and its variants
        byte[] key = hex("042666B49184CFA368DE9628D0397BC9");
        // The data key for requests is the counter-1 key XORed with the request data variant, then
        // encrypted under itself. The response key uses the response variant.
        byte[] dataRequest = xor(key, hex("0000000000FF00000000000000FF0000"));
        dataRequest = ecb("DESede", dataRequest, dataRequest, true);
        byte[] dataResponse = xor(key, hex("000000FF00000000000000FF00000000"));
        dataResponse = ecb("DESede", dataResponse, dataResponse, true);

        // Switching to DUKPT makes online PIN entry use the DUKPT key for the current counter
        // rather than a work key.
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DUKPT);
        Entry e = new Entry();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        assertArrayEquals(hex("1B9C1845EB993A7A"), e.data);

        byte[] data = "DUKPT MAC data".getBytes();
        // The DUKPT request MAC uses the key XORed with the MAC variant, which differs from the
        // data variant. It is an X9.19 MAC over the 14-byte data zero-padded to 16.
        assertArrayEquals(x919(xor(key, hex("000000000000FF00000000000000FF00")), Arrays.copyOf(data, 16)),
                pinPad.calcMac(1, MacAlgorithmModeEnum.X919, DukptKeyModeEnum.REQUEST, data));
        byte[] c = pinPad.dukptEncrypt(1, DukptKeyModeEnum.REQUEST, DATA, 16);
        assertArrayEquals(ecb("DESede", dataRequest, DATA, true), c);
        assertArrayEquals(DATA, pinPad.dukptDecrypt(1, DesAlgorithmModeEnum.ECB, DukptKeyModeEnum.REQUEST,
                DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA, c, 16, null));
        byte[] iv = hex("0102030405060708");
        pinPad.setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA);
        c = cbc("DESede", dataResponse, iv, DATA, true);
        assertArrayEquals(DATA, pinPad.dukptDecryptV2(1, DesAlgorithmModeEnum.CBC, DukptKeyModeEnum.RESPONSE, c, 16, iv));
        // With length 13 only 13 bytes of DATA are used. They are zero-padded to 16 and encrypted
        // under the request data key.
        assertArrayEquals(ecb("DESede", dataRequest, Arrays.copyOf(Arrays.copyOf(DATA, 13), 16), true),
                pinPad.accountEncrypt(1, DukptKeyModeEnum.REQUEST, DATA, 13, DesAlgorithmModeEnum.ECB, null));

        // After deletion no KSN can be read for index 1.
        assertEquals(0, pinPad.dukptDeleteKey(false, 1));
        assertNull(pinPad.dukptCurrentKsn(1));
    }

    @Test
    public void randomNumbersComeFromTheDevice() {
        byte[] a = new byte[16];
        byte[] b = new byte[16];
        assertEquals(0, pinPad.getRandomNum(a));
        assertEquals(0, pinPad.getRandomNum(b));
        // Two reads must differ, and an empty buffer returns -2.
        assertNotEquals(ByteUtils.byteArray2HexString(a), ByteUtils.byteArray2HexString(b));
        assertEquals(-2, pinPad.getRandomNum(new byte[0]));
    }

    /** CBC with the IV under the encryption key of mKeyIdx, as javax.crypto does it, and back. */
    private void assertCbcRoundTrip(int mKeyIdx, String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
        // CBC mode and the IV stay set on the shared PIN pad after this helper returns. Callers
        // reset the cipher mode before their next ECB check.
        pinPad.setCipherMode(CipherModeEnum.CBC);
        pinPad.setCipherInitializationVector(iv);
        byte[] c = pinPad.calcByWKey(mKeyIdx, WorkKeyTypeEnum.ENCRYPTIONKEY, data, data.length, CalcModeEnum.ENCRYPT);
        assertArrayEquals(cbc(alg, key, iv, data, true), c);
        assertArrayEquals(data, pinPad.calcByWKey(mKeyIdx, WorkKeyTypeEnum.ENCRYPTIONKEY, c, c.length, CalcModeEnum.DECRYPT));
    }

    /** Waits for the one result of an entry. */
    static class Await {
        /**
         * The latch counts down once, so only the first finish call is waited for. Await fails the
         * test if no result arrives within 10 seconds.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile int result;

        void finish(int retCode) {
            result = retCode;
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    /** Collects the keys and the result of one PIN entry. */
    static class Entry extends Await implements OnPinPadInputListener {
        /**
         * The key codes are written in the order onSendKey receives them. Fields are volatile
         * because the listener runs on another thread than the test.
         */
        final ByteArrayOutputStream keys = new ByteArrayOutputStream();
        volatile byte[] data;

        @Override
        public void onInputResult(int retCode, byte[] data) {
            this.data = data;
            finish(retCode);
        }

        @Override
        public void onSendKey(byte keyCode) {
            keys.write(keyCode);
        }
    }

    static byte[] hex(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    /**
     * Assumes data.length is a multiple of block. Starting from a zero block, every block is XORed
     * in.
     */
    static byte[] xorBlocks(byte[] data, int block) {
        byte[] x = new byte[block];
        for (int i = 0; i < data.length; i += block) {
            x = xor(x, Arrays.copyOfRange(data, i, i + block));
        }
        return x;
    }

    static byte[] ecb(String alg, byte[] key, byte[] data, boolean encrypt) throws Exception {
        return crypt(alg + "/ECB/NoPadding", key, null, data, encrypt);
    }

    static byte[] cbc(String alg, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        return crypt(alg + "/CBC/NoPadding", key, iv, data, encrypt);
    }

    static byte[] crypt(String transformation, byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        String alg = transformation.substring(0, transformation.indexOf('/'));
        // A 16-byte DESede key becomes 24 bytes with K1 copied to the end, giving two-key 3DES as
        // K1 K2 K1.
        if (alg.equals("DESede") && key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        // SM4 comes from a BouncyCastle provider instance given directly; the other algorithms use
        // the default providers.
        Cipher c = alg.equals("SM4") ? Cipher.getInstance(transformation, new BouncyCastleProvider())
                : Cipher.getInstance(transformation);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg),
                iv == null ? null : new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** ANSI X9.19 over whole blocks: DES CBC under the left key, then decrypt right, encrypt left. */
    static byte[] x919(byte[] key, byte[] padded) throws Exception {
        // The data is DES-CBC'd from a zero IV under the left half. The last block is then
        // decrypted under the right half and encrypted again under the left.
        byte[] left = Arrays.copyOf(key, 8);
        byte[] c = cbc("DES", left, new byte[8], padded, true);
        byte[] mac = Arrays.copyOfRange(c, c.length - 8, c.length);
        mac = ecb("DES", Arrays.copyOfRange(key, 8, 16), mac, false);
        return ecb("DES", left, mac, true);
    }
}
