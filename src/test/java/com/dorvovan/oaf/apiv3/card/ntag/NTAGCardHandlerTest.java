/*
 * Places a 45-page RfCard with a set version, signature, password, PACK and counters in the field
 * through RfDevice.card. Then checks each NTAGCardHandler command against those fields.
 */
package com.dorvovan.oaf.apiv3.card.ntag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.xinguodu.ddiinterface.RfCard;
import com.xinguodu.ddiinterface.RfDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NTAGCardHandlerTest {

    @Test
    public void ntagCommandsOnThePlacedTag() {
        RfCard tag = new RfCard(45);
        tag.version = new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03};
        tag.signature[0] = 0x33;
        tag.password = new byte[]{1, 1, 1, 1};
        tag.pack = new byte[]{0x12, 0x34};
        // Counter 0x010203 is read back low byte first, as 03 02 01.
        tag.counters[2] = 0x010203;
        RfDevice.card = tag;
        NTAGCardHandler handler = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getNTAGCardHandler();

        // Only the exact four-byte password returns 0.
        assertEquals(0, handler.authority(new byte[]{1, 1, 1, 1}));
        assertEquals(-1, handler.authority(new byte[]{1, 1, 1, 2}));
        assertEquals(0, handler.write((byte) 43, new byte[]{1, 2, 3, 4}, false));
        // Sixteen bytes are given with true, but only 5 6 7 8 land on page 44. The zeros that
        // follow in the read below are pages 0 and 1.
        assertEquals(0, handler.write((byte) 44, new byte[]{5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, true));
        // Pages run from 0 to 44, so page 45 is refused with -1.
        assertEquals(-1, handler.write((byte) 45, new byte[]{1, 2, 3, 4}, false));
        // READ rolls over past the last page to page 0
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0}, handler.read((byte) 43));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, handler.fastRead((byte) 43, (byte) 44));
        // A FAST_READ range that ends at page 45 returns null.
        assertNull(handler.fastRead((byte) 44, (byte) 45));
        // all 45 pages at once: more than the 32 pages of 128 bytes
        assertArrayEquals(tag.pages, handler.fastRead((byte) 0, (byte) 44));
        assertArrayEquals(new byte[]{0x03, 0x02, 0x01}, handler.readCNT((byte) 2));
        assertArrayEquals(tag.signature, handler.readSIG());
        assertArrayEquals(tag.version, handler.getCardVersion());
        // Raw 0x60, the NTAG GET_VERSION command, returns the same eight version bytes.
        assertArrayEquals(tag.version, handler.exchangeCmd(new byte[]{0x60}));
    }
}
