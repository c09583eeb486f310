/*
 * Stand-in for the terminal's magnetic stripe reader behind Ddi's ddi_mag_* calls. A run swipes a
 * card while the reader is open (swipe: three tracks and the head's status byte per track, 0 read
 * well) and the next read reports it once: the tracks as NUL-ended text and the statuses packed
 * (track 1 << 16 | track 2 << 8 | track 3, the top byte 0 for a swipe); -8 for a swipe the head
 * could not take (badSwipe); -1 while there is none. Opening or clearing the reader drops a
 * swipe not yet read. In P2PE mode (Ddi.sredState 0) the card goes to the SRED side (SredModule)
 * and its tracks reach the app only for a clear BIN (-41) or a whitelisted app (-16), else -40.
 */
package com.xinguodu.ddiinterface;

import java.nio.charset.StandardCharsets;

public class MagReader {

    private static boolean open;
    private static String[] tracks;
    private static int status;
    private static boolean badSwipe;

    /** run: swipes a card with these tracks (null: none on the card) and track statuses. */
    public static synchronized void swipe(String tk1, String tk2, String tk3, int tk1Status, int tk2Status, int tk3Status) {
        tracks = new String[]{tk1, tk2, tk3};
        status = (tk1Status & 0xFF) << 16 | (tk2Status & 0xFF) << 8 | tk3Status & 0xFF;
    }

    /** run: a swipe the head could not take. */
    public static synchronized void badSwipe() {
        badSwipe = true;
    }

    static synchronized int open() {
        open = true;
        return clear();
    }

    static synchronized int close() {
        open = false;
        return 0;
    }

    static synchronized int clear() {
        tracks = null;
        badSwipe = false;
        return 0;
    }

    static synchronized int read(byte[] tk1, byte[] tk2, byte[] tk3) {
        if (open && badSwipe) {
            badSwipe = false;
            return -8;
        }
        if (!open || tracks == null) {
            try {
                MagReader.class.wait(1); // the head's poll time; a swipe may come meanwhile
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        String[] card = tracks;
        tracks = null;
        int ret = status;
        if (Ddi.sredState == 0) {
            String pan = card[1] == null ? null : card[1].split("[=Dd]")[0];
            String expiry = pan == null || card[1].length() < pan.length() + 5 ? null
                    : card[1].substring(pan.length() + 1, pan.length() + 5);
            SredModule.setCard(pan, card[0], card[1], card[2], expiry);
            boolean inBin = false;
            for (String bin : SredModule.clearBins) {
                inBin |= pan != null && pan.startsWith(bin);
            }
            if (!inBin && Ddi.sredWhitelist != 0) {
                return -40;
            }
            ret = inBin ? -41 : -16;
        }
        text(card[0], tk1);
        text(card[1], tk2);
        text(card[2], tk3);
        return ret;
    }

    private static void text(String track, byte[] out) {
        byte[] b = track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, b.length);
        out[b.length] = 0;
    }
}
