/*
 * Entry on the PIN pad that DeviceEngine hands out: keypad layouts and the on-screen pad, P2PE
 * card entry, EPS and PCC PIN blocks, text and offline PIN entry, and secure key entry; keys are
 * pressed on the key pad stand-in and results compared with javax.crypto.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.DATA;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.KEY_A;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.KEY_B;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.MK;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.PAN;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.ecb;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEEncryptPaddingModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEExpiredDateMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.PinKeypad;
import com.xinguodu.ddiinterface.SredModule;
import com.xinguodu.pincontrol.PinControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinPadEntryTest {

    /**
     * The clear format 0 block for PIN 1234, the PIN field XORed with the PAN field; tests compare
     * entries with this block enciphered under KEY_A.
     */
    private static final byte[] FMT0_1234 = xor(hex("041234FFFFFFFFFF"), hex("0000401234567890"));

    private PinPad pinPad;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new pad from PinPadImplTest, with MK as master key 1 and KEY_A, wrapped
        // under MK, as its PIN work key.
        pinPad = PinPadImplTest.freshPinPad();
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, ecb("DESede", MK, KEY_A, true), 16));
    }

    @Test
    public void layoutsHoverAndTheOnScreenPad() throws Exception {
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.FIXED);
        PinpadLayoutEntity layout = layout(new PinpadLayoutEntity(), true);
        // In FIXED mode the layout returns the keys in the order 1 to 9, then 0.
        assertArrayEquals("1234567890".getBytes(), pinPad.setPinpadLayout(layout));
        assertEquals(2, PinKeypad.layoutMode);
        // layoutRects holds four coordinates per key (left, top, right, bottom): index 48 starts
        // key 10's rectangle and index 59 ends the confirm key's.
        assertEquals(layout.getKey10().left, PinKeypad.layoutRects[48]);
        assertEquals(layout.getKeyConfirm().bottom, PinKeypad.layoutRects[59]);
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.RANDOM);
        byte[] order = pinPad.setBlindPinPadLayout(layout(new PinpadLayoutEntity(), false));
        // RANDOM shuffles the keys, so sorting the returned order checks only that it is a
        // permutation of the ten digits.
        Arrays.sort(order);
        assertArrayEquals("0123456789".getBytes(), order);
        assertEquals(5, PinKeypad.layoutMode);
        // Without a cancel key the blind layout is expected to carry 48 coordinates, twelve
        // rectangles of four.
        assertEquals(48, PinKeypad.layoutRects.length);
        Ddi.pinBlindSupport = 0;
        assertEquals(0, pinPad.getBlindPinPadCapability());

        List<Byte> hovered = new ArrayList<>();
        pinPad.setBlindPinPadOnHoverListener(hovered::add);
        pinPad.setPinKeyboardClearMode(PinKeyboardClearModeEnum.BACKSPACE);
        PinPadImplTest.Entry e = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4, 6}, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        // '?5' is expected to hover over key 5, which the listener records; then 12345 and a
        // backspace leave 1234, within the 4-to-6 digit limits.
        PinKeypad.press("?5" + "12345" + PinKeypad.CLEAR + PinKeypad.ENTER);
        e.await();
        assertArrayEquals(ecb("DESede", KEY_A, FMT0_1234, true), e.data);
        assertEquals(Arrays.asList((byte) '5'), hovered);
        // After the entry ends, the layout mode is reset to -1.
        assertEquals(-1, PinKeypad.layoutMode);

        // The device type property is set for the full-screen view and set back to empty at the
        // end of the test, so later tests see it empty.
        ShadowSystemProperties.override("ro.xgd.type", "N86");
        pinPad.setPinKeyboardViewMode(PinKeyboardViewModeEnum.FULL_SCREEN);
        pinPad.setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum.VISIBLE);
        e = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 30, PAN, 1, PinAlgorithmModeEnum.ISO9564FMT0, e));
        // Clear still works as backspace: 12, clear, 234 leaves 1234.
        PinKeypad.press("12" + PinKeypad.CLEAR + "234" + PinKeypad.ENTER);
        e.await();
        assertArrayEquals(ecb("DESede", KEY_A, FMT0_1234, true), e.data);
        assertEquals(1, PinControl.pinMode);
        assertEquals(4, PinControl.asterisks);
        // The listener receives '*' for each digit and 8 for the clear key, with the mask mode set
        // to VISIBLE.
        assertArrayEquals(new byte[]{'*', '*', 8, '*', '*', '*'}, e.keys.toByteArray());
        ShadowSystemProperties.override("ro.xgd.type", "");
    }

    @Test
    public void p2peCardEntryAndPin() throws Exception {
        // A sredState of 0 is expected to put the pad in P2PE mode.
        Ddi.sredState = 0;
        assertTrue(pinPad.isP2PEMode());
        assertEquals(false, pinPad.isP2PEAppInWhitelist());
        // Card data is enciphered under KEY_B, written as the encryption work key of master key 1,
        // which mkskConfiguration names.
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, ecb("DESede", MK, KEY_B, true), 16));
        P2PEPaddingConfiguration padding = new P2PEPaddingConfiguration();
        padding.setEncryptPaddingModeEnum(P2PEEncryptPaddingModeEnum.PADDING_CHARACTER);
        padding.setEncryptPaddingCharacter((byte) 'F');
        P2PEConfiguration config = mkskConfiguration();
        config.setExpiredDateMode(P2PEExpiredDateMode.CIPHERTEXT_MODE);
        config.setManualPanPaddingConfiguration(padding);
        P2PEUtils.setP2peConfiguration(config);

        assertTrue(pinPad.setManualInputCardNoLayout(layout(new PinpadLayoutEntity(), true)) != null);
        CardEntry card = new CardEntry();
        assertEquals(0, pinPad.inputCardNumber(30, card));
        PinKeypad.press("6228480402564890018" + PinKeypad.ENTER);
        card.await();
        // The mask keeps the first 6 and last 4 digits, as set in mkskConfiguration.
        assertEquals("622848*********0018", card.card.getMaskCardNo());
        // The 19-digit number is padded with five 'F' characters to 24 ASCII bytes, three DES
        // blocks, then enciphered in ECB and returned as hex.
        assertEquals(hexOf(ecb("DESede", KEY_B, "6228480402564890018FFFFF".getBytes(), true)), card.card.getCardNo());

        assertEquals(0, pinPad.setManualEntryTypeMode(P2PEManualEntryTypeEnum.EXPIRE_DATE));
        pinPad.setManualInputCardNoLayout(layout(new PinpadLayoutEntity(), true));
        // In expiry-date mode the layout call is expected to set layout mode 10.
        assertEquals(10, PinKeypad.layoutMode);
        ManualEntry manual = new ManualEntry();
        assertEquals(0, pinPad.manualInput(30, manual));
        PinKeypad.press("2812" + PinKeypad.ENTER);
        manual.await();
        // The four expiry digits are padded with 'F' to one 8-byte block.
        assertEquals(hexOf(ecb("DESede", KEY_B, "2812FFFF".getBytes(), true)), manual.info.getExpiredDate());

        P2PECustomizedEncryptionEntity rules = new P2PECustomizedEncryptionEntity();
        rules.setDataEncryptionRules(new byte[]{0, 5});
        rules.setEncryptPaddingModeEnum(P2PEEncryptPaddingModeEnum.PADDING_CHARACTER);
        rules.setEncryptPaddingCharacter((byte) 'F');
        // The expected plaintext is the card number, then the expiry date, then one 'F': 19 + 4 +
        // 1 = 24 bytes.
        assertArrayEquals(ecb("DESede", KEY_B, "62284804025648900182812F".getBytes(), true), pinPad.P2PEGetCustomizedCipherText(rules));

        PinPadImplTest.Entry e = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputOnlinePinP2PE(new int[]{4}, 30, 1, PinAlgorithmModeEnum.ISO9564FMT2, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        // Format 2 carries no card number: control 2, length 4, the PIN and F padding, enciphered
        // under the PIN key.
        assertArrayEquals(ecb("DESede", KEY_A, hex("241234FFFFFFFFFF"), true), e.data);
        // firmware without the PIN pad's PIN block call: a failure, not an empty block
        Ddi.pinpadPinBlock = false;
        e = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputOnlinePinP2PE(new int[]{4}, 30, 1, PinAlgorithmModeEnum.ISO9564FMT2, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        assertEquals(-7999, e.result);
        // The flag is restored, so the rest of the test runs with the PIN block call available.
        Ddi.pinpadPinBlock = true;

        // With 622848 in the clear BIN list, the same card number comes back in the clear and
        // marked as in the card BIN.
        SredModule.clearBins.add("622848");
        pinPad.setManualEntryTypeMode(P2PEManualEntryTypeEnum.CARD_NUMBER);
        pinPad.setManualInputCardNoLayout(layout(new PinpadLayoutEntity(), true));
        card = new CardEntry();
        assertEquals(0, pinPad.inputCardNumber(30, card));
        PinKeypad.press("6228480402564890018" + PinKeypad.ENTER);
        card.await();
        assertEquals("6228480402564890018", card.card.getCardNo());
        assertTrue(card.card.isInCardBin());
    }

    /** P2PE under the TDES encryption key of master key 1, ECB; the PAN shown but for its first 6 and last 4 digits. */
    public static P2PEConfiguration mkskConfiguration() {
        P2PEConfiguration config = new P2PEConfiguration();
        config.setKeySchemeModeEnum(P2PEKeySchemeModeEnum.MKSK);
        config.setAlgTypeEnum(P2PEAlgTypeEnum.TYPE_2TDEA);
        config.setKeyIndex(1);
        config.setCalcModeEnum(CipherModeEnum.ECB);
        config.setPreLenPanMask(6);
        config.setSufLenPanMask(4);
        return config;
    }

    @Test
    public void epsAndPccPinBlocksAndHmac() throws Exception {
        EpsEntry eps = new EpsEntry();
        assertEquals(0, pinPad.EpsInputOnlinePin(new int[]{4}, 30, 1, eps));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        eps.await();
        assertEquals(0, eps.result);
        // Six bytes give the 12 PAN digits directly, placed after four zero digits in the PAN
        // field.
        byte[] pan6 = hex("123456789012");
        byte[] expected = ecb("DESede", KEY_A, xor(hex("041234FFFFFFFFFF"), hex("0000123456789012")), true);
        // The entry hands back a handle rather than a block; the PIN block is built afterwards
        // from that handle and the PAN, and the handle is then closed.
        assertArrayEquals(expected, pinPad.EpsCalPinBlock(1, eps.handle, pan6));
        assertEquals(0, pinPad.EpsClosePinpad(eps.handle));

        PinPadImplTest.Entry e = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputOnlinePinEps(new int[]{4}, 30, pan6, 1, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        // inputOnlinePinEps builds the same block in one step, with the PAN given up front.
        assertArrayEquals(expected, e.data);

        e = new PinPadImplTest.Entry();
        assertEquals(0, ((PinPadImpl) pinPad).PccInputOnlinePin(new int[]{4}, 30, PAN, 0, 5, PinAlgorithmModeEnum.ISO9564FMT0, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        assertArrayEquals(ecb("DESede", KEY_A, FMT0_1234, true), e.data);
        // format 1 needs no card number
        e = new PinPadImplTest.Entry();
        assertEquals(0, ((PinPadImpl) pinPad).PccInputOnlinePin(new int[]{4}, 30, null, 0, 5, PinAlgorithmModeEnum.ISO9564FMT1, e));
        PinKeypad.press("1234" + PinKeypad.ENTER);
        e.await();
        assertEquals(0, e.result);
        // Format 1 blocks are not fixed after the PIN, so only the first three clear bytes,
        // control 1, length 4 and 1234, are compared.
        assertArrayEquals(hex("141234"), Arrays.copyOf(ecb("DESede", KEY_A, e.data, false), 3));

        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(MK, "HmacSHA256"));
        // HMAC-SHA256 is expected to be keyed with master key 1 itself.
        assertArrayEquals(hmac.doFinal(DATA), pinPad.calHmac(1, DATA));
    }

    @Test
    public void textAndOfflinePinEntry() throws Exception {
        PinPadImplTest.Entry text = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputText(10, text, InputModeEnum.PASSWORD));
        PinKeypad.press("42" + PinKeypad.ENTER);
        text.await();
        assertArrayEquals("42".getBytes(), text.data);
        // In PASSWORD mode the text is returned in the clear, while each keypress is echoed as
        // '*'.
        assertArrayEquals("**".getBytes(), text.keys.toByteArray());

        PinPadImplTest.Entry offline = new PinPadImplTest.Entry();
        assertEquals(0, pinPad.inputOfflinePin(new int[]{4, 6}, 30, offline));
        PinKeypad.press("123456" + PinKeypad.ENTER);
        offline.await();
        assertEquals(0, offline.result);
        // For offline entry the data reaching the app is eight zero bytes, while six key events
        // are sent.
        assertArrayEquals(new byte[8], offline.data);
        assertEquals(6, offline.keys.size());
    }

    @Test
    public void secureKeyEntryCombinesComponentsUnderTheManagers() throws Exception {
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum.DUAL_CONTROL));
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.FIXED);
        assertArrayEquals("1234567890".getBytes(), pinPad.setPinpadSecureKeyEntryLayout(
                (PinpadSecureKeyLayoutEntity) layout(new PinpadSecureKeyLayoutEntity(), true)));
        // Under dual control, initialisation fails with -1 until both manager passwords have been
        // accepted.
        assertEquals(-1, pinPad.initPinPadSecureKeyEntry(false, 3, SecureEntryKeyTypeEnum.TMK,
                KeyComponentNumEnum.COMPONENT_2, SecureKeyEntryLenEnum.LEN_ENUM_DES));
        assertEquals(0, password(ManagerPwdInputMode.MODE_MANAGER_A, "11111111"));
        // A wrong password for manager B gives -1; the right one is then accepted.
        assertEquals(-1, password(ManagerPwdInputMode.MODE_MANAGER_B, "12345678"));
        assertEquals(0, password(ManagerPwdInputMode.MODE_MANAGER_B, "22222222"));
        assertEquals(0, pinPad.initPinPadSecureKeyEntry(false, 3, SecureEntryKeyTypeEnum.TMK,
                KeyComponentNumEnum.COMPONENT_2, SecureKeyEntryLenEnum.LEN_ENUM_DES));

        byte[] a = Arrays.copyOf(KEY_A, 8);
        byte[] b = Arrays.copyOf(KEY_B, 8);
        // Entering component A returns its check value, not the key.
        assertArrayEquals(kcv3(a), component(KeyComponentInputMode.MODE_INPUT_COMPONENT_A, a));
        byte[] key = xor(a, b);
        // Combining XORs component B into A, and the reply is the check value of the combined key.
        assertArrayEquals(kcv3(key), component(KeyComponentInputMode.MODE_COMBINE_COMPONENTS, b));
        assertArrayEquals(kcv3(key), pinPad.writeSecureEntryKey());
        // Master key 3 now holds the combined 8-byte key, so encryption there matches single DES
        // ECB under it.
        assertArrayEquals(ecb("DES", key, DATA, true), pinPad.encryptByMKey(3, DATA, 16));
        assertEquals(0, pinPad.exitPinPadSecureKeyEntryMode());
    }

    /**
     * Runs one manager password entry and waits for its callback; the one-element array carries
     * the result out of the anonymous listener, which can only capture effectively final locals.
     */
    private int password(ManagerPwdInputMode who, String typed) throws Exception {
        final int[] result = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        assertEquals(0, pinPad.inputSecureManagerPwd(30, who, new OnPinpadSecureManagerPwdListener() {
            @Override
            public void onInputPasswordResult(int retCode) {
                result[0] = retCode;
                done.countDown();
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        }));
        PinKeypad.press(typed + PinKeypad.ENTER);
        // Waits at most 10 seconds, so a missing callback fails the test rather than hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private byte[] component(KeyComponentInputMode mode, byte[] component) throws Exception {
        final byte[][] result = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        assertEquals(0, pinPad.inputSecureKeyComponent(30, mode, new OnPinpadSecureKeyComponentEntryListener() {
            @Override
            public void onInputKeyComponentResult(int retCode, byte[] keyComponent) {
                result[0] = keyComponent;
                done.countDown();
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        }));
        // A component is keyed in as its hex digits followed by enter.
        PinKeypad.press(ByteUtils.byteArray2HexString(component) + PinKeypad.ENTER);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static byte[] kcv3(byte[] key) throws Exception {
        // The check value is DES encryption of an 8-byte zero block under the key, cut to its
        // first 3 bytes.
        return Arrays.copyOf(ecb("DES", key, new byte[8], true), 3);
    }

    private static String hexOf(byte[] data) {
        return ByteUtils.byteArray2HexString(data);
    }

    /** Keys in a 3 x 5 grid of 100-pixel cells. */
    static PinpadLayoutEntity layout(PinpadLayoutEntity layout, boolean withCancel) {
        layout.setKey1(cell(0, 0));
        layout.setKey2(cell(1, 0));
        layout.setKey3(cell(2, 0));
        layout.setKey4(cell(0, 1));
        layout.setKey5(cell(1, 1));
        layout.setKey6(cell(2, 1));
        layout.setKey7(cell(0, 2));
        layout.setKey8(cell(1, 2));
        layout.setKey9(cell(2, 2));
        layout.setKey10(cell(1, 3));
        layout.setKeyClear(cell(0, 4));
        layout.setKeyConfirm(cell(2, 4));
        // The bottom row holds clear, cancel and confirm; without cancel its middle cell stays
        // empty.
        layout.setKeyCancel(withCancel ? cell(1, 4) : null);
        return layout;
    }

    private static Rect cell(int column, int row) {
        // Right and bottom edges end at 99, so neighbouring cells do not overlap.
        return new Rect(column * 100, row * 100, column * 100 + 99, row * 100 + 99);
    }

    static class CardEntry extends PinPadImplTest.Await implements OnPinPadCardNumberInputListener {
        /**
         * Set before finish, so the field holds the card data when the waiting test wakes.
         */
        volatile CardInfoEntity card;

        @Override
        public void onInputResult(int retCode, CardInfoEntity cardInfo) {
            card = cardInfo;
            finish(retCode);
        }

        @Override
        public void onSendKey(byte keyCode) {
        }
    }

    static class ManualEntry extends PinPadImplTest.Await implements OnPinPadManualInputListener {
        volatile ManualInputInfoEntity info;

        @Override
        public void onInputResult(int retCode, ManualInputInfoEntity manualInputInfo) {
            info = manualInputInfo;
            finish(retCode);
        }

        @Override
        public void onSendKey(byte keyCode) {
        }
    }

    static class EpsEntry extends PinPadImplTest.Await implements OnEpsPinPadInputListener {
        volatile int[] handle;

        @Override
        public void onInputResult(int retCode, int[] devHandle) {
            // The handle is kept for EpsCalPinBlock and EpsClosePinpad.
            handle = devHandle;
            finish(retCode);
        }

        @Override
        public void onSendKey(byte keyCode) {
        }
    }
}
