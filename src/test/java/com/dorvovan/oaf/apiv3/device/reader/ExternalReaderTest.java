/*
 * The contactless reader of the external PIN pad, on the link the device engine's pad sets up, as
 * the card reader uses it: power on (ATR with its length first, SAK last), activate, APDUs, power off.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.xinguodu.ddiinterface.ExtPinPadDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExternalReaderTest {

    @Test
    public void cardOnTheExternalReader() {
        ExtPinPadDevice pad = ExtPinPadDevice.attach(0);
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad().initExtPinPad(0, null);
        ExtPinPadDevice.Card card = typeACpuCard();
        card.applications.put("A0000000031010", ByteUtils.hexString2ByteArray("6F0A8407A0000000031010A5"));
        card.records.put(1 << 8 | 1, ByteUtils.hexString2ByteArray("70035A0140"));
        ExternalReader reader = new ExternalReader();
        byte[] atr = new byte[16];

        assertNotEquals(0, reader.powerOn(500, atr));
        pad.setCard(card);
        assertEquals(0, reader.powerOn(500, atr));
        assertEquals(7, atr[0]);
        assertEquals(0x20, atr[atr[0]]);
        assertArrayEquals(card.uid, Arrays.copyOfRange(atr, 3, 7));
        assertEquals(0, reader.active());

        byte[] response = new byte[256];
        int[] len = new int[1];
        assertEquals(0, reader.exchangeApdu(ByteUtils.hexString2ByteArray("00A4040007A000000003101000"), response, len, 1000));
        assertEquals("6F0A8407A0000000031010A59000", ByteUtils.byteArray2HexString(Arrays.copyOf(response, len[0])));
        assertEquals(0, reader.exchangeApdu(ByteUtils.hexString2ByteArray("00B2010C00"), response, len, 1000));
        assertEquals("70035A01409000", ByteUtils.byteArray2HexString(Arrays.copyOf(response, len[0])));
        assertEquals(0, reader.powerOff());
    }

    /** A type A CPU card (SAK 0x20) for the external reader. */
    static ExtPinPadDevice.Card typeACpuCard() {
        ExtPinPadDevice.Card card = new ExtPinPadDevice.Card();
        card.uid = ByteUtils.hexString2ByteArray("04A1B2C3");
        card.sak = 0x20;
        card.ats = ByteUtils.hexString2ByteArray("0578807002");
        return card;
    }
}
