/*
 * Checks the Ultralight, Ultralight C and Ultralight EV1 handlers from the device engine against
 * an RfCard held in the static RfDevice.card field. placeCard builds a 20-page card with fixed
 * version, signature, password, pack, key and vctid values before each test, so every handler call
 * in a test reads and changes that one card. Tests write pages and counters through one call and
 * read them back through another, and compare answers with the card's own fields. They also expect
 * bad arguments to give -2 or null while the pages and counters stay zero.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.xinguodu.ddiinterface.RfCard;
import com.xinguodu.ddiinterface.RfDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UltralightCardHandlerTest {

    private static final byte[] PAGE = {1, 2, 3, 4};
    /**
     * Sixteen bytes for the compatibility write; the tests check only that its first four, 5 6 7
     * 8, land on page 5.
     */
    private static final byte[] NEXT = {5, 6, 7, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    private DeviceEngine engine;
    private RfCard card;

    @Before
    public void placeCard() {
        engine = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());
        // Twenty four-byte pages: card.pages is 80 bytes long, and page 20, one past the last, is
        // refused.
        card = new RfCard(20);
        card.version = new byte[]{0x00, 0x04, 0x03, 0x01, 0x01, 0x00, 0x0B, 0x03};
        card.signature = new byte[32];
        Arrays.fill(card.signature, (byte) 0x5A);
        card.password = new byte[]{0x11, 0x22, 0x33, 0x44};
        card.pack = new byte[]{(byte) 0x80, (byte) 0x81};
        card.key = "0123456789ABCDEF".getBytes();
        card.vctid = 0x07;
        // Handlers reach the card through this static field, so it is set before any handler call,
        // and each test starts from an unwritten card.
        RfDevice.card = card;
    }

    @Test
    public void ultralightPagesAreWrittenAndReadBack() {
        UltralightCardHandler handler = engine.getUltralightCardHandler();
        assertEquals(0, handler.write((byte) 4, PAGE));
        assertEquals(0, handler.writeWithCompatibility((byte) 5, NEXT));
        byte[] pages = {1, 2, 3, 4, 5, 6, 7, 8};
        assertArrayEquals(pages, Arrays.copyOf(handler.read((byte) 4), 8));
        // fastRead takes an inclusive page range: 4 to 5 gives 8 bytes, 4 to 4 gives one page.
        assertArrayEquals(pages, handler.fastRead((byte) 4, (byte) 5));
        assertArrayEquals(PAGE, handler.fastRead((byte) 4, (byte) 4));
        assertArrayEquals(handler.read((byte) 4), handler.exchangeCmd(new byte[]{0x30, 4}));
        // Page 20 is past the last page, 19, and gives -1, not the -2 kept for invalid arguments.
        assertEquals(-1, handler.write((byte) 20, PAGE));
    }

    @Test
    public void ultralightCountersSignatureVersionAndVcsl() {
        UltralightCardHandler handler = engine.getUltralightCardHandler();
        assertEquals(0, handler.increaseCNT((byte) 1, 0x05));
        assertEquals(0, handler.increaseCNT((byte) 1, 0x0100));
        // Increments 0x05 and 0x0100 make 0x000105, which readCNT gives least significant byte
        // first: 05 01 00.
        assertArrayEquals(new byte[]{0x05, 0x01, 0x00}, handler.readCNT((byte) 1));
        // 0x000105 + 0xFFFFFF exceeds the 24-bit counter range, so the increment is refused.
        assertEquals(-1, handler.increaseCNT((byte) 1, 0xFFFFFF));
        assertArrayEquals(new byte[]{(byte) 0xBD}, handler.checkTearingEvent((byte) 1));
        assertArrayEquals(card.signature, handler.readSIG());
        assertArrayEquals(card.version, handler.getCardVersion());
        assertArrayEquals(new byte[]{0x07}, handler.commandVCSL(new byte[16], new byte[4]));
    }

    @Test
    public void ultralightAuthenticationsCheckTheCardsSecrets() {
        UltralightCardHandler handler = engine.getUltralightCardHandler();
        assertEquals(0, handler.authorityForUltralightC("0123456789ABCDEF".getBytes()));
        assertEquals(-1, handler.authorityForUltralightC("0123456789ABCDEX".getBytes()));
        // The EV1 check returns the card's two pack bytes for a matching password and null when
        // the last byte differs.
        assertArrayEquals(card.pack, handler.authorityForUltralightEV1(card.password));
        assertNull(handler.authorityForUltralightEV1(new byte[]{0x11, 0x22, 0x33, 0x45}));
    }

    @Test
    public void ultralightBadArgumentsLeaveTheCardUntouched() {
        UltralightCardHandler handler = engine.getUltralightCardHandler();
        assertEquals(-2, handler.write((byte) -1, PAGE));
        assertEquals(-2, handler.write((byte) 4, null));
        assertEquals(-2, handler.writeWithCompatibility((byte) 4, new byte[0]));
        assertEquals(-2, handler.increaseCNT((byte) 0, -1));
        assertEquals(-2, handler.increaseCNT((byte) -1, 1));
        assertNull(handler.fastRead((byte) 5, (byte) 4));
        assertNull(handler.fastRead((byte) -1, (byte) 4));
        assertNull(handler.commandVCSL(null, new byte[4]));
        // All 80 page bytes and the three counters still at zero show that no refused call changed
        // the card.
        assertArrayEquals(new byte[80], card.pages);
        assertArrayEquals(new int[3], card.counters);
    }

    @Test
    public void ultralightCBlocksAndAuthentication() {
        UltralightCCardHandler handler = engine.getUltralightCCardHandler();
        assertEquals(0, handler.authority("0123456789ABCDEF".getBytes()));
        assertEquals(-1, handler.authority("0123456789ABCDEX".getBytes()));
        // A wrong 16-byte key gives -1 above; an 8-byte key is refused as a bad argument with -2.
        assertEquals(-2, handler.authority(new byte[8]));
        assertEquals(0, handler.writeBlock((byte) 6, PAGE));
        assertEquals(-2, handler.writeBlock((byte) 6, new byte[]{1, 2}));
        assertArrayEquals(PAGE, Arrays.copyOf(handler.readBlock((byte) 6), 4));
        assertArrayEquals(handler.readBlock((byte) 6), handler.exchangeCmd(new byte[]{0x30, 6}));
        assertNull(handler.readBlock((byte) 20));
    }

    @Test
    public void ultralightEV1Commands() {
        UltralightEV1CardHandler handler = engine.getUltralightEV1CardHandler();
        assertEquals(0, handler.authority(card.password));
        assertEquals(-1, handler.authority(new byte[4]));
        assertEquals(0, handler.write((byte) 4, PAGE, false));
        assertEquals(0, handler.write((byte) 5, NEXT, true));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, handler.fastRead((byte) 4, (byte) 5));
        assertArrayEquals(handler.read((byte) 4), handler.exchangeCmd(new byte[]{0x30, 4}));
        // The EV1 increment is four bytes, least significant first: 3 0 0 0 adds 3 to counter 2.
        assertEquals(0, handler.increaseCNT((byte) 2, new byte[]{3, 0, 0, 0}));
        assertArrayEquals(new byte[]{3, 0, 0}, handler.readCNT((byte) 2));
        assertEquals(0, handler.checkTearingEvent((byte) 2));
        // The card has counters 0 to 2, so counter 3 gives -1.
        assertEquals(-1, handler.checkTearingEvent((byte) 3));
        assertArrayEquals(card.signature, handler.readSIG());
        assertArrayEquals(card.version, handler.getCardVersion());
    }

    @Test
    public void ultralightEV1FastReadOfAllPagesOfALargerCard() {
        // 41 pages make 164 bytes; each byte holds its index, so a shifted or reordered page fails
        // the comparison.
        RfCard large = new RfCard(41);
        for (int i = 0; i < large.pages.length; i++) {
            large.pages[i] = (byte) i;
        }
        RfDevice.card = large;
        assertArrayEquals(large.pages, engine.getUltralightEV1CardHandler().fastRead((byte) 0, (byte) 40));
    }
}
