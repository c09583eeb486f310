/*
 * Stand-in for the NFC user-message library: builds an NDEF message with android.nfc.NdefRecord /
 * NdefMessage and lays it out as the emulated tag holds it. Tag type 4: the Type 4 Tag NDEF file
 * (2-byte length, then the message). Any other type: the Type 2 Tag memory from page 0 (pages 0-2
 * left to the UID, the capability container in page 3, then the NDEF message TLV and the
 * terminator TLV).
 */
package com.xgd.nfcusermessage;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NfcUserMessage {

    /** An amount as a text record, the activity to start (its name as the type, data as payload), the app. */
    public byte[] getAppWithAmtData(int tagType, String amt, String languageCode, String componentName, String data, String pkgName) {
        NdefRecord activity = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, componentName.getBytes(StandardCharsets.UTF_8),
                null, data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
        return toTag(tagType, text(0, languageCode, amt), activity, NdefRecord.createApplicationRecord(pkgName));
    }

    public byte[] getNfcTextData(int tagType, int encode, String languageCode, String text) {
        return toTag(tagType, text(encode, languageCode, text));
    }

    public byte[] getNfcUriData(int tagType, int uriIdentifierCode, String uri) {
        return toTag(tagType, uri(uriIdentifierCode, uri));
    }

    public byte[] getNfcUserMessage(int tagType, c message) {
        List<NdefRecord> records = new ArrayList<>();
        for (int i = 0; message.a != null && i < message.a.length; i++) {
            records.add(text(message.a[i].c, message.a[i].b, message.a[i].a));
        }
        for (int i = 0; message.b != null && i < message.b.length; i++) {
            records.add(uri(message.b[i].b, message.b[i].a));
        }
        for (int i = 0; message.c != null && i < message.c.length; i++) {
            records.add(NdefRecord.createApplicationRecord(message.c[i].a));
        }
        for (int i = 0; message.d != null && i < message.d.length; i++) {
            records.add(new NdefRecord(message.d[i].a, message.d[i].b, message.d[i].c, message.d[i].d));
        }
        return toTag(tagType, records.toArray(new NdefRecord[0]));
    }

    /** NFC Forum text record: status byte (bit 7: UTF-16, bits 0-5: language code length), language, text. */
    private static NdefRecord text(int encode, String languageCode, String text) {
        byte[] language = (languageCode == null ? "" : languageCode).getBytes(StandardCharsets.US_ASCII);
        byte[] body = text.getBytes(encode == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        byte[] payload = new byte[1 + language.length + body.length];
        payload[0] = (byte) ((encode == 0 ? 0 : 0x80) | language.length);
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(body, 0, payload, 1 + language.length, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, payload);
    }

    /** NFC Forum URI record: the URI identifier code (the prefix it stands for), then the rest of the URI. */
    private static NdefRecord uri(int uriIdentifierCode, String uri) {
        byte[] body = uri.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + body.length];
        payload[0] = (byte) uriIdentifierCode;
        System.arraycopy(body, 0, payload, 1, body.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, payload);
    }

    private static byte[] toTag(int tagType, NdefRecord... records) {
        byte[] message = new NdefMessage(records).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tagType == 4) {
            out.write(message.length >> 8);
            out.write(message.length);
            out.write(message, 0, message.length);
            return out.toByteArray();
        }
        int tlvLength = message.length + (message.length < 0xFF ? 2 : 4) + 1;
        out.write(new byte[12], 0, 12);
        out.write(0xE1);
        out.write(0x10);
        out.write(Math.min(0xFF, (tlvLength + 7) / 8));
        out.write(0x00);
        out.write(0x03);
        if (message.length >= 0xFF) {
            out.write(0xFF);
            out.write(message.length >> 8);
        }
        out.write(message.length);
        out.write(message, 0, message.length);
        out.write(0xFE);
        return out.toByteArray();
    }
}
