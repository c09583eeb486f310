/*
 * Stand-in for the terminal's contactless front end, behind Ddi's ddi_rf_* calls and CardsJni: the
 * RF field with the card a run places in it (card, and secondCard for two cards), which a search
 * (power-on 1 type A, 2 type B, 3 both, 4 both and FeliCa of the system code set) finds, and
 * listen mode (power-on 0x80000000), in which the terminal emulates the NFC tag that LM_CONFIG set
 * up for a reader the run plays (readerActivate, readerSend). When the configuration carries the
 * tag's data the front end answers the reader itself (Type 2 READ; Type 4 SELECT and READ BINARY of
 * the NDEF file); otherwise each reader command goes to the app (LM_GET_CMD) and the app's
 * LM_SET_RESPONSE goes back to the reader.
 */
package com.xinguodu.ddiinterface;

import java.util.Arrays;
import java.util.LinkedList;

public class RfDevice {

    private static final int LISTEN = 0x80000000;
    private static final byte[] NDEF_APP = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};

    /** run: the card in the field, or null. */
    public static RfCard card;
    /** run: whether a reader is in the field (set by readerActivate). */
    public static boolean readerInField;
    /** run: a second card in the field; the last FeliCa request code set. */
    public static RfCard secondCard;
    public static byte felicaRequestCode;

    private static boolean open;
    private static boolean listening;
    private static int searchType;
    private static byte[] felicaSystemCode = {(byte) 0xFF, (byte) 0xFF};
    private static byte[] tagUid;
    private static byte tagSak;
    private static byte[] tagData;
    private static byte[] selectedFile;
    private static final LinkedList<byte[]> readerCommands = new LinkedList<>();
    private static byte[] appResponse;

    static synchronized int open() {
        open = true;
        return 0;
    }

    static synchronized int close() {
        open = false;
        listening = false;
        return 0;
    }

    static synchronized int powerOn(int mode) {
        if (!open) {
            return -1;
        }
        listening = mode == LISTEN;
        searchType = listening ? 0 : mode;
        RfDevice.class.notifyAll();
        return 0;
    }

    static synchronized int powerOff() {
        listening = false;
        searchType = 0;
        return 0;
    }

    /**
     * Listen mode: 20 while a reader talks to an emulated Type 2 tag, 21 to a Type 4 (ISO-DEP) tag.
     * Search: 0 no card, 2 two cards; the card found: 3 type A with SAK bit 0x20 (ISO 14443-4),
     * 5 another type A card (its SAK through ddi_rf_ioctl_Sak), 4 type B, 7 FeliCa.
     */
    static synchronized int getStatus() {
        pause(1);
        if (listening) {
            return !readerInField ? 0 : (tagSak & 0x20) != 0 ? 21 : 20;
        }
        RfCard found = answers(card) ? card : null;
        if (answers(secondCard)) {
            if (found != null) {
                return 2;
            }
            found = secondCard;
        }
        return found == null ? 0 : found.type == 'B' ? 4 : found.type == 'F' ? 7 : (found.sak & 0x20) != 0 ? 3 : 5;
    }

    /** Whether the card answers the search the front end is powered on for (FF in the system code: any). */
    private static boolean answers(RfCard c) {
        if (c == null || !open || searchType == 0) {
            return false;
        }
        if (c.type == 'F') {
            return searchType == 4 && (felicaSystemCode[0] == (byte) 0xFF || felicaSystemCode[0] == c.systemCode[0])
                    && (felicaSystemCode[1] == (byte) 0xFF || felicaSystemCode[1] == c.systemCode[1]);
        }
        return c.type == 'B' ? searchType >= 2 : searchType != 2;
    }

    static synchronized int getSak(byte[] sak) {
        if (!answers(card) || card.type != 'A') {
            return -1;
        }
        sak[0] = card.sak;
        return 0;
    }

    static synchronized int setFelicaSystemCode(byte[] code) {
        felicaSystemCode = code.clone();
        return 0;
    }

    /** The card in the field answers a command, or null (no card, or the card refuses it). */
    public static synchronized byte[] transceive(byte[] cmd) {
        return card == null ? null : card.transceive(cmd);
    }

    static synchronized int ioctl(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        byte[] answer;
        switch (cmd) {
            case 0x10: // the front end's automatic activation of a card it finds (always on here)
                return 0;
            case 0x50: // LM_CONFIG: 01, UID[10], UID length, ATQA[2], SAK, ... [78]; then data length[2], data
                tagUid = Arrays.copyOfRange(in, 1, 1 + in[11]);
                tagSak = in[14];
                tagData = inLen > 78 ? Arrays.copyOfRange(in, 80, 80 + ((in[78] & 0xFF) << 8 | in[79] & 0xFF)) : null;
                readerCommands.clear();
                outLen[0] = 0;
                return 0;
            case 0x51: // LM_GET_CMD: the reader's next frame, -2 while there is none
                if (readerCommands.isEmpty()) {
                    pause(1);
                }
                answer = readerCommands.poll();
                if (answer == null) {
                    return -2;
                }
                break;
            case 0x52: // LM_SET_RESPONSE
                appResponse = Arrays.copyOf(in, inLen);
                RfDevice.class.notifyAll();
                return 0;
            case 60: // Ultralight C READ of the block in[0]
                answer = transceive(new byte[]{0x30, in[0]});
                break;
            case 61: // Ultralight C WRITE of block in[0] with the out_len[0] bytes in out
                byte[] write = new byte[2 + outLen[0]];
                write[0] = (byte) 0xA2;
                write[1] = in[0];
                System.arraycopy(out, 0, write, 2, outLen[0]);
                answer = transceive(write);
                break;
            case 62: // Ultralight C 3DES authentication with the 16-byte key in in
                return card != null && card.authenticate(Arrays.copyOf(in, 16)) ? 0 : -1;
            case 63: // Ultralight C exchange: 4-byte length, high byte first, then the command
                int len = (in[0] & 0xFF) << 24 | (in[1] & 0xFF) << 16 | (in[2] & 0xFF) << 8 | in[3] & 0xFF;
                answer = transceive(Arrays.copyOfRange(in, 4, 4 + len));
                break;
            default:
                return -1;
        }
        if (answer == null) {
            return -1;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        outLen[0] = answer.length;
        return 0;
    }

    /** run, the reader: enters the field and waits up to waitMs for an emulated tag; its UID, or null. */
    public static synchronized byte[] readerActivate(long waitMs) {
        readerInField = true;
        long end = System.currentTimeMillis() + waitMs;
        while (!listening && System.currentTimeMillis() < end) {
            pause(end - System.currentTimeMillis());
        }
        return listening ? tagUid.clone() : null;
    }

    /** run, the reader: sends a frame to the emulated tag; its answer, or null when none comes in waitMs. */
    public static synchronized byte[] readerSend(byte[] frame, long waitMs) {
        if (!listening || !readerInField) {
            return null;
        }
        if (tagData != null) {
            return (tagSak & 0x20) != 0 ? type4Answer(frame) : type2Answer(frame);
        }
        appResponse = null;
        readerCommands.add(withCrcA(frame));
        long end = System.currentTimeMillis() + waitMs;
        while (appResponse == null && System.currentTimeMillis() < end) {
            pause(end - System.currentTimeMillis());
        }
        return appResponse;
    }

    /** READ (30 page): 16 bytes from the page on, rolling over to the start past the end. */
    private static byte[] type2Answer(byte[] frame) {
        if (frame[0] != 0x30) {
            return null;
        }
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++) {
            data[i] = tagData[((frame[1] & 0xFF) * 4 + i) % tagData.length];
        }
        return data;
    }

    /** SELECT of the NDEF application, of its capability container E103 or NDEF file E104; READ BINARY. */
    private static byte[] type4Answer(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4) {
            byte[] id = Arrays.copyOfRange(apdu, 5, 5 + apdu[4]);
            if (apdu[2] == 0x04) {
                selectedFile = null;
                return Arrays.equals(id, NDEF_APP) ? SW_OK : SW_NOT_FOUND;
            }
            int size = tagData.length;
            selectedFile = Arrays.equals(id, new byte[]{(byte) 0xE1, 0x03})
                    ? new byte[]{0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x04, 0x06, (byte) 0xE1, 0x04,
                            (byte) (size >> 8), (byte) size, 0x00, (byte) 0xFF}
                    : Arrays.equals(id, new byte[]{(byte) 0xE1, 0x04}) ? tagData : null;
            return selectedFile != null ? SW_OK : SW_NOT_FOUND;
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0xB0 && selectedFile != null) {
            int offset = Math.min((apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF, selectedFile.length);
            int end = Math.min(offset + (apdu[4] & 0xFF), selectedFile.length);
            byte[] answer = Arrays.copyOfRange(selectedFile, offset, end + 2);
            System.arraycopy(SW_OK, 0, answer, end - offset, 2);
            return answer;
        }
        return new byte[]{0x6D, 0x00};
    }

    /** The frame as the front end receives it: ISO/IEC 14443-3 CRC_A (low byte first) appended. */
    private static byte[] withCrcA(byte[] frame) {
        int crc = 0x6363;
        for (byte b : frame) {
            int x = (b ^ crc) & 0xFF;
            x = (x ^ (x << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (x << 8) ^ (x << 3) ^ (x >> 4)) & 0xFFFF;
        }
        byte[] out = Arrays.copyOf(frame, frame.length + 2);
        out[frame.length] = (byte) crc;
        out[frame.length + 1] = (byte) (crc >> 8);
        return out;
    }

    /** Waits on the front end (a radio frame's time) and lets the other side run meanwhile. */
    private static void pause(long ms) {
        try {
            RfDevice.class.wait(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
