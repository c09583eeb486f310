package com.dorvovan.oaf.apiv3.card.ndef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.xinguodu.ddiinterface.RfDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardEmulationTest {

    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final OnCardEmulationListener listener = (code, message) -> results.add(code);
    private CardEmulationHandler emulation;

    @Before
    public void setUp() {
        RfDevice.readerInField = false;
        emulation = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardEmulationHandler();
    }

    @After
    public void tearDown() {
        emulation.closeNfc();
        ((CardEmulationImpl) emulation).setDataHandleMode(true);
    }

    @Test
    public void ndefPayloadsParseBackToTheirRecords() throws Exception {
        NdefRecord[] text = records(NfcTagTypeEnum.T4T, emulation.getNfcDataWithText(NfcTagTypeEnum.T4T, "en", "hello"));
        assertArrayEquals(NdefRecord.RTD_TEXT, text[0].getType());
        assertArrayEquals("\u0002enhello".getBytes(StandardCharsets.US_ASCII), text[0].getPayload());

        NdefRecord[] uri = records(NfcTagTypeEnum.T2T, emulation.getNfcDataWithUri(NfcTagTypeEnum.T2T, 0x04, "example.com/pay"));
        assertEquals("https://example.com/pay", uri[0].toUri().toString());

        NdefRecord[] amt = records(NfcTagTypeEnum.T2T, emulation.getNfcDataWithAmt(NfcTagTypeEnum.T2T, "12.50", "en", "com.pay/.Main", "order=7", "com.pay"));
        assertArrayEquals("\u0002en12.50".getBytes(StandardCharsets.US_ASCII), amt[0].getPayload());
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, amt[1].getTnf());
        assertArrayEquals("com.pay/.Main".getBytes(), amt[1].getType());
        assertArrayEquals("order=7".getBytes(), amt[1].getPayload());
        assertEquals(NdefRecord.createApplicationRecord("com.pay"), amt[2]);

        NdefUserMessageRecord message = new NdefUserMessageRecord(new NdefTextRtd[]{new NdefTextRtd(1, "de", "Grüße")},
                new NdefUriRtd[]{new NdefUriRtd(0x03, "a.b")}, new NdefAarRtd[]{new NdefAarRtd("com.app")},
                new NdefCustomRecord[]{new NdefCustomRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[]{7}, new byte[]{1, 2})});
        NdefRecord[] user = records(NfcTagTypeEnum.T4T, emulation.getNfcDataWithUserMessage(NfcTagTypeEnum.T4T, message));
        assertEquals(4, user.length);
        byte[] payload = user[0].getPayload();
        assertEquals((byte) 0x82, payload[0]);
        assertEquals("Grüße", new String(payload, 3, payload.length - 3, StandardCharsets.UTF_16));
        assertEquals("http://a.b", user[1].toUri().toString());
        assertEquals(NdefRecord.createApplicationRecord("com.app"), user[2]);
        assertEquals(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[]{7}, new byte[]{1, 2}), user[3]);
        assertNull(emulation.getNfcDataWithUserMessage(NfcTagTypeEnum.T4T, new NdefUserMessageRecord(null, null, null, null)));
    }

    @Test
    public void type2TagServesItsPagesToAReaderUntilClosed() throws Exception {
        byte[] data = emulation.getNfcDataWithText(NfcTagTypeEnum.T2T, "en", "hello");
        assertEquals(0, emulation.setUid(NfcTagTypeEnum.T2T, UID));
        assertEquals(0, emulation.openNfc(NfcTagTypeEnum.T2T, data, 10, listener));
        assertArrayEquals(UID, RfDevice.readerActivate(2000));
        assertArrayEquals(data, readPages(data.length));
        emulation.closeNfc();
        assertNull(RfDevice.readerSend(new byte[]{0x30, 0x00}, 100));
        assertTrue(results.isEmpty());
    }

    @Test
    public void type4TagServesItsNdefFileThenTimesOut() throws Exception {
        byte[] data = emulation.getNfcDataWithUri(NfcTagTypeEnum.T4T, 0x04, "example.com");
        assertEquals(0, emulation.setUid(NfcTagTypeEnum.T4T, UID));
        assertEquals(0, emulation.openNfc(NfcTagTypeEnum.T4T, data, 1, listener));
        assertArrayEquals(UID, RfDevice.readerActivate(2000));
        byte[] selectApp = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00};
        assertArrayEquals(SW_OK, RfDevice.readerSend(selectApp, 1000));
        assertArrayEquals(SW_OK, RfDevice.readerSend(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) 0xE1, 0x04}, 1000));
        byte[] file = RfDevice.readerSend(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, (byte) data.length}, 1000);
        assertArrayEquals(data, Arrays.copyOf(file, data.length));
        assertEquals(Integer.valueOf(-3), results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void appAnswersTheReaderAgainAfterAHaltAndTheTimeoutEndsTheSession() throws Exception {
        ((CardEmulationImpl) emulation).setDataHandleMode(false);
        byte[] data = emulation.getNfcDataWithText(NfcTagTypeEnum.T2T, "en", "a longer text over pages");
        assertEquals(0, emulation.openNfc(NfcTagTypeEnum.T2T, data, 2, listener));
        RfDevice.readerActivate(2000);
        assertArrayEquals(data, readPages(data.length));
        // HLTA (no answer), then the reader selects the tag again and reads it once more
        assertNull(RfDevice.readerSend(new byte[]{0x50, 0x00}, 100));
        RfDevice.readerActivate(2000);
        assertArrayEquals(data, readPages(data.length));
        // the reader stays in the field and sends nothing more
        assertEquals(Integer.valueOf(-3), results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void invalidArgumentsAreRefused() {
        assertEquals(-2, emulation.openNfc(NfcTagTypeEnum.T2T, new byte[16], 0, listener));
        assertEquals(-2, emulation.openNfc(null, new byte[16], 5, listener));
        assertEquals(-2, emulation.setUid(NfcTagTypeEnum.T2T, new byte[7]));
    }

    /** Reads the emulated Type 2 tag from page 0, four pages a READ. */
    private static byte[] readPages(int length) {
        byte[] read = new byte[(length + 15) / 16 * 16];
        for (int page = 0; page * 4 < length; page += 4) {
            System.arraycopy(RfDevice.readerSend(new byte[]{0x30, (byte) page}, 2000), 0, read, page * 4, 16);
        }
        return Arrays.copyOf(read, length);
    }

    /** The records of a Type 4 NDEF file (length first) or of the NDEF TLV in Type 2 tag memory. */
    private static NdefRecord[] records(NfcTagTypeEnum type, byte[] data) throws Exception {
        if (type == NfcTagTypeEnum.T4T) {
            return new NdefMessage(Arrays.copyOfRange(data, 2, 2 + ((data[0] & 0xFF) << 8 | data[1] & 0xFF))).getRecords();
        }
        assertEquals((byte) 0xE1, data[12]);
        assertEquals(0x03, data[16]);
        return new NdefMessage(Arrays.copyOfRange(data, 18, 18 + (data[17] & 0xFF))).getRecords();
    }
}
