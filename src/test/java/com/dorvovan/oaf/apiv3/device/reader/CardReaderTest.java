/*
 * The card reader that DeviceEngine hands out, searching the cards a run places in the stand-in
 * slots: a chip card, swipes, contactless cards in the field and on the external PIN pad, P2PE
 * swipes; and the track 2 rules.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadEntryTest;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.ExtPinPadDevice;
import com.xinguodu.ddiinterface.IccSlots;
import com.xinguodu.ddiinterface.MagReader;
import com.xinguodu.ddiinterface.RfCard;
import com.xinguodu.ddiinterface.RfDevice;
import com.xinguodu.ddiinterface.SredModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each test fetches the card reader from the device engine built on Robolectric's Application.
 * Several tests change global device state: the ICC slot, the RF cards, the SRED flags and the
 * P2PE configuration. setUp and tearDown put that state back, so tests do not depend on their
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    /**
     * Track 1 layout: 'B', the PAN, '^', the name, '^', then the four-digit expiry 2512 and the
     * service code 201. The tests only compare it back verbatim.
     */
    private static final String TK1 = "B6228480402564890018^TEST/CARD^2512201000000";
    /**
     * Track 2 layout: the PAN before '=', then expiry "2512" and service code "201". The service
     * code starts with 2, which is why a swipe of this track reports isICC() as true.
     */
    private static final String TK2 = "6228480402564890018=25122010000000000";

    private CardReader reader;

    /** One search's listener: the result, and the swipes and collisions told on the way. */
    static class Search implements OnCardInfoListener {
        /**
         * onCardInfo counts this down once; await() blocks on it. A search that never reports
         * leaves the count at 1, which the stop and collision checks read directly.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The counters are atomic and the result fields volatile because the callbacks can arrive
         * on a thread other than the one that asserts.
         */
        final AtomicInteger swipeIncorrect = new AtomicInteger();
        final AtomicInteger multipleCards = new AtomicInteger();
        /**
         * Starts at 1, a value none of the asserted result codes take, so a code that was never
         * delivered cannot pass for a real one.
         */
        volatile int ret = 1;
        volatile CardInfoEntity card;

        @Override
        public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
            // The code and card are stored before the latch is released. A thread that returns
            // from await() therefore sees both values.
            ret = retCode;
            card = cardInfo;
            done.countDown();
        }

        @Override
        public void onSwipeIncorrect() {
            swipeIncorrect.incrementAndGet();
        }

        @Override
        public void onMultipleCards() {
            multipleCards.incrementAndGet();
        }

        CardInfoEntity await() throws InterruptedException {
            // Fails the test rather than hanging if no result arrives within 5 seconds. The
            // returned card is null for a timeout or a FeliCa card that is not supported.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            return card;
        }
    }

    @Before
    public void setUp() {
        // Resets the reader type, the raw-data flag and FeliCa support, and empties ICC slot 0 and
        // both RF positions. Each test then starts with no card present. The beep setting is not
        // reset here.
        reader = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
        reader.setReaderType(ReaderTypeEnum.INNER);
        reader.setMagReaderRawData(false);
        reader.setSupportFelica(false, null, null);
        IccSlots.insert(0, false);
        RfDevice.card = null;
        RfDevice.secondCard = null;
    }

    @After
    public void tearDown() {
        // Ends any search a test left running. It then sets the SRED state and whitelist flags
        // back to -1, because the P2PE test sets both to 0, and restores the SRED module and P2PE
        // configuration.
        reader.stopSearch();
        Ddi.sredState = -1;
        Ddi.sredWhitelist = -1;
        SredModule.reset();
        P2PEUtils.initP2peConfiguration();
    }

    /**
     * Collects the slots into a HashSet, so a repeated slot counts once. Returns the listener
     * straight away, without waiting for a result.
     */
    private Search search(int timeout, CardSlotTypeEnum... slots) {
        Search s = new Search();
        reader.searchCard(new HashSet<>(Arrays.asList(slots)), timeout, s);
        return s;
    }

    /**
     * Builds an RF card with a given type letter and SAK. The tests map 'A' with SAK 0x20 to
     * TYPE_A_CPU, 'A' with 0x00 to MIFARE_ULTRALIGHT, 'B' to TYPE_B_CPU, and 'F' to FELICA only
     * when FeliCa support is on.
     */
    private static RfCard rfCard(char type, int sak) {
        RfCard card = new RfCard(16);
        card.type = type;
        card.sak = (byte) sak;
        return card;
    }

    @Test
    public void searchReportsTheChipCardClosesTheOtherSlotsTimesOutAndStops() throws Exception {
        // The card goes in only after the search has started, so it has to be detected while the
        // search runs.
        Search s = search(5, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF, CardSlotTypeEnum.SWIPE);
        IccSlots.insert(0, true);
        CardInfoEntity card = s.await();
        assertEquals(0, s.ret);
        assertEquals(CardSlotTypeEnum.ICC1, card.getCardExistslot());
        assertTrue(card.isICC());
        // A contactless card placed after the chip result gives status 0, and a swipe then reads
        // -1. Both show the search closed the RF and magnetic slots once the chip card won.
        RfDevice.card = rfCard('A', 0x20);
        assertEquals(0, Ddi.ddi_rf_get_status());
        MagReader.swipe(TK1, TK2, null, 0, 0, 0);
        assertEquals(-1, Ddi.ddi_mag_read(new byte[512], new byte[512], new byte[512]));

        IccSlots.insert(0, false);
        // With no card, a timeout of 1 must end within the 5-second await, reporting -3 and a null
        // card.
        Search timeout = search(1, CardSlotTypeEnum.ICC1, CardSlotTypeEnum.SWIPE);
        assertNull(timeout.await());
        assertEquals(-3, timeout.ret);

        Search stopped = search(0, CardSlotTypeEnum.ICC1);
        // stopSearch comes before the card is inserted. No callback at all may follow, which the
        // 300 ms wait checks through the latch still being at 1.
        reader.stopSearch();
        IccSlots.insert(0, true);
        assertFalse(stopped.done.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void swipesGiveTracksAndTheirFieldsOrTrackErrorsOrRawTracks() throws Exception {
        Search s = search(5, CardSlotTypeEnum.SWIPE);
        // The bad swipe fires onSwipeIncorrect exactly once. The search keeps running and returns
        // the next good swipe.
        MagReader.badSwipe();
        MagReader.swipe(TK1, TK2, null, 0, 0, 0);
        CardInfoEntity card = s.await();
        assertEquals(0, s.ret);
        assertEquals(1, s.swipeIncorrect.get());
        assertEquals(CardSlotTypeEnum.SWIPE, card.getCardExistslot());
        assertEquals(TK1, card.getTk1());
        assertEquals(TK2, card.getTk2());
        assertNull(card.getTk3());
        // Fields are cut from track 2: the digits before '=', then the next four digits as expiry
        // and the following three as service code.
        assertEquals("6228480402564890018", card.getCardNo());
        assertEquals("2512", card.getExpiredDate());
        assertEquals("201", card.getServiceCode());
        assertTrue(card.isICC());

        s = search(5, CardSlotTypeEnum.SWIPE);
        // The error arguments 0x04, 0 and 0x05 belong to tracks 1, 2 and 3. The test expects
        // LRC_ERROR, no error and NO_STRIPE for them. The result is -5999, yet the card still
        // carries the PAN from the clean track 2.
        MagReader.swipe(null, TK2, null, 0x04, 0, 0x05);
        card = s.await();
        assertEquals(-5999, s.ret);
        assertEquals(TrackErrorEnum.LRC_ERROR, card.getTk1ErrInfo());
        assertNull(card.getTk2ErrInfo());
        assertEquals(TrackErrorEnum.NO_STRIPE, card.getTk3ErrInfo());
        assertEquals("6228480402564890018", card.getCardNo());

        // In raw mode the tracks are handed back as swiped. No PAN is derived, and the track 1
        // error code 0x04 is neither reported as TrackErrorEnum nor turned into a failing result.
        reader.setMagReaderRawData(true);
        s = search(5, CardSlotTypeEnum.SWIPE);
        MagReader.swipe(null, TK2, "0123456789", 0x04, 0, 0);
        card = s.await();
        assertEquals(0, s.ret);
        assertEquals(TK2, card.getTk2());
        assertEquals("0123456789", card.getTk3());
        assertNull(card.getCardNo());
        assertNull(card.getTk1ErrInfo());
    }

    @Test
    public void contactlessCardsAreToldApart() throws Exception {
        Object[][] cards = {
                {rfCard('A', 0x20), RfCardTypeEnum.TYPE_A_CPU},
                {rfCard('B', 0), RfCardTypeEnum.TYPE_B_CPU},
                {rfCard('A', 0x00), RfCardTypeEnum.MIFARE_ULTRALIGHT},
        };
        // Each placed card is searched on both RF and SWIPE. The result must still name RF and the
        // expected card type.
        for (Object[] placed : cards) {
            RfDevice.card = (RfCard) placed[0];
            Search s = search(5, CardSlotTypeEnum.RF, CardSlotTypeEnum.SWIPE);
            CardInfoEntity card = s.await();
            assertEquals(0, s.ret);
            assertEquals(CardSlotTypeEnum.RF, card.getCardExistslot());
            assertEquals(placed[1], card.getRfCardType());
        }

        RfDevice.card = rfCard('F', 0);
        // Without FeliCa support a type 'F' card is never reported, so the short search ends with
        // a null card.
        Search s = search(1, CardSlotTypeEnum.RF);
        assertNull(s.await());
        reader.setSupportFelica(true, new byte[]{0x00, 0x03}, new byte[]{0x01});
        s = search(5, CardSlotTypeEnum.RF);
        assertEquals(RfCardTypeEnum.FELICA, s.await().getRfCardType());
        // The test expects request code 1, the value of the one byte given as the third argument
        // to setSupportFelica.
        assertEquals(1, RfDevice.felicaRequestCode);

        RfDevice.card = rfCard('A', 0x20);
        RfDevice.secondCard = rfCard('B', 0);
        // With two cards in the field, the reader reports collisions and keeps searching. The loop
        // waits up to 5 seconds for the first onMultipleCards, then checks that no result has been
        // delivered.
        s = search(5, CardSlotTypeEnum.RF);
        long end = System.currentTimeMillis() + 5000;
        while (s.multipleCards.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, s.done.getCount());
        // Removing the second card lets the same search finish with the first card.
        RfDevice.secondCard = null;
        assertEquals(RfCardTypeEnum.TYPE_A_CPU, s.await().getRfCardType());
        assertTrue(s.multipleCards.get() > 0);
    }

    @Test
    public void contactlessCardOnTheExternalReaderWithBeepAndLed() throws Exception {
        // Attaches a PIN pad device at index 0 and opens the engine's link to it before the card
        // is placed there. The OUTER reader type then routes the RF search to the pad.
        ExtPinPadDevice pad = ExtPinPadDevice.attach(0);
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad().initExtPinPad(0, null);
        pad.setCard(ExternalReaderTest.typeACpuCard());
        reader.setReaderType(ReaderTypeEnum.OUTER);
        reader.setBeep(true);

        Search s = search(5, CardSlotTypeEnum.RF);
        CardInfoEntity card = s.await();
        assertEquals(0, s.ret);
        assertEquals(RfCardTypeEnum.TYPE_A_CPU, card.getRfCardType());
        // Fixes what the pad must have been sent: its mode value, its beep value, and a LED
        // pattern with only the first of four LEDs lit.
        assertEquals(3, pad.getMode());
        assertEquals(0x21, pad.getBeep());
        assertTrue(Arrays.equals(new boolean[]{true, false, false, false}, pad.getLeds()));
    }

    @Test
    public void p2peSwipeGivesTheMaskedPanAndCipherTextOrClearTracksToAWhitelistedApp() throws Exception {
        byte[] mk = ByteUtils.hexString2ByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] key = ByteUtils.hexString2ByteArray("1F2E3D4C5B6A79880F1E2D3C4B5A6978");
        PinPad pinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad();
        pinPad.initPinPad(PinPadTypeEnum.INTERNAL);
        pinPad.format();
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        // The master key goes into index 1. The work key is stored encrypted under it with 3DES
        // ECB, and the pad decrypts it back to the clear key that ecb() later uses on the expected
        // data.
        assertEquals(0, pinPad.writeMKey(1, mk, 16));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.ENCRYPTIONKEY, ecb(mk, key), 16));
        P2PEUtils.setP2peConfiguration(PinPadEntryTest.mkskConfiguration());
        // SRED state 0 turns on P2PE for the swipe, with the MK/SK configuration taken from
        // PinPadEntryTest.
        Ddi.sredState = 0;

        Search s = search(5, CardSlotTypeEnum.SWIPE);
        MagReader.swipe(TK1, TK2, null, 0, 0, 0);
        CardInfoEntity card = s.await();
        assertEquals(0, s.ret);
        // The 19-digit PAN keeps its first 6 and last 4 digits, with 9 stars between: 6 + 9 + 4 =
        // 19.
        assertEquals("622848*********0018", card.getMaskCardNo());
        // The expected cipher text is the 19 PAN bytes padded with zero bytes to 24, a multiple of
        // the 8-byte block, then 3DES ECB encrypted and hex encoded. The expiry stays in clear.
        assertEquals(ByteUtils.byteArray2HexString(ecb(key, Arrays.copyOf("6228480402564890018".getBytes(), 24))), card.getCardNo());
        // Track 2 has 37 characters, so it is zero-padded to 40 bytes before encryption.
        assertEquals(ByteUtils.byteArray2HexString(ecb(key, Arrays.copyOf(TK2.getBytes(), 40))), card.getTk2());
        assertEquals("2512", card.getExpiredDate());

        // Whitelist flag 0 marks the app as whitelisted. The same swipe then yields clear track 2
        // and PAN, with the whitelist flag set and no card-BIN match.
        Ddi.sredWhitelist = 0;
        s = search(5, CardSlotTypeEnum.SWIPE);
        MagReader.swipe(TK1, TK2, null, 0, 0, 0);
        card = s.await();
        assertEquals(0, s.ret);
        assertEquals(TK2, card.getTk2());
        assertEquals("6228480402564890018", card.getCardNo());
        assertTrue(card.isAppInSredWhiteList());
        assertFalse(card.isInCardBin());
    }

    @Test
    public void trackTwoGivesCardNumberExpiryServiceCodeAndChipFlag() {
        assertEquals("6228480402564890018", TrackUtils.getCardNo(TK2));
        // A lowercase 'd' also works as the separator between PAN and expiry.
        assertEquals("6228480402564890018", TrackUtils.getCardNo("6228480402564890018d2512201"));
        assertEquals("2512", TrackUtils.getExpiredDate(TK2));
        assertEquals("201", TrackUtils.getServiceCode(TK2));
        assertTrue(TrackUtils.isMagWithIC(TK2));
        // An uppercase 'D' separator with service code 601 counts as a chip card. Code 101 in the
        // next line does not, so a first service-code digit of 2 or 6 gives true here.
        assertTrue(TrackUtils.isMagWithIC("1234D2512601"));
        assertFalse(TrackUtils.isMagWithIC("1234=2512101"));
    }

    @Test
    public void badTrackTwoGivesNullOrFalse() {
        // Null, empty, no separator, and an empty PAN before '=' each give null for every field
        // and false for the chip flag.
        for (String bad : new String[]{null, "", "6228480402564890018", "=2512201"}) {
            assertNull(TrackUtils.getCardNo(bad));
            assertNull(TrackUtils.getExpiredDate(bad));
            assertNull(TrackUtils.getServiceCode(bad));
            assertFalse(TrackUtils.isMagWithIC(bad));
        }
        // Each field needs its full width after '=': three digits are too few for the expiry, four
        // suffice, and one digit after the expiry is no service code.
        assertNull(TrackUtils.getExpiredDate("1234=251"));
        assertEquals("2512", TrackUtils.getExpiredDate("1234=2512"));
        assertNull(TrackUtils.getServiceCode("1234=25122"));
        assertFalse(TrackUtils.isMagWithIC("1234=2512"));
    }

    private static byte[] ecb(byte[] key, byte[] data) throws Exception {
        // NoPadding needs the data length to be a multiple of 8. Callers zero-pad the PAN and
        // track before passing them in.
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return c.doFinal(data);
    }
}
