/*
 * Stand-in for a contactless card that a run places in the RF field (RfDevice.card): a card of the
 * MIFARE Ultralight family (Ultralight, C, EV1, NTAG) by default, or, by its type and SAK, another
 * type A card, a type B CPU card or a FeliCa card with its system code, as a card search finds it.
 * It answers the Ultralight family's card commands on its own pages, counters, signature, version
 * and password, which the run sets; a command it refuses gives no answer (null), as a NAK does.
 */
package com.xinguodu.ddiinterface;

import java.util.Arrays;

public class RfCard {

    private static final byte[] ACK = {0x0A};

    /** run: the card memory, four bytes a page. */
    public final byte[] pages;
    /** run: the three 24-bit one-way counters. */
    public final int[] counters = new int[3];
    /** run: the tearing flag of each counter (0xBD: the last increment completed). */
    public final byte[] tearingFlags = {(byte) 0xBD, (byte) 0xBD, (byte) 0xBD};
    /** run: the originality signature, the GET_VERSION answer and the VCSL answer (VCTID). */
    public byte[] signature = new byte[32];
    public byte[] version = new byte[8];
    public byte vctid;
    /** run: the EV1/NTAG password and its acknowledge, and the Ultralight C 3DES key. */
    public byte[] password = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public byte[] pack = {0, 0};
    public byte[] key = new byte[16];
    /** run: how the card answers a search: 'A' (ISO 14443 type A, with its SAK), 'B' or 'F' (FeliCa). */
    public char type = 'A';
    public byte sak = 0x00;
    public byte[] systemCode = {0x00, 0x03};

    public RfCard(int pageCount) {
        pages = new byte[pageCount * 4];
    }

    /** Ultralight C authentication: succeeds when both sides hold the same 3DES key. */
    public boolean authenticate(byte[] readerKey) {
        return Arrays.equals(key, readerKey);
    }

    /** Answers one card command (command code first), or null where the card refuses it. */
    public byte[] transceive(byte[] cmd) {
        int pageCount = pages.length / 4;
        int arg = cmd.length > 1 ? cmd[1] & 0xFF : -1;
        switch (cmd[0] & 0xFF) {
            case 0x60: // GET_VERSION
                return version.clone();
            case 0x30: // READ: four pages, rolling over to page 0 past the end
                if (arg < 0 || arg >= pageCount) {
                    return null;
                }
                byte[] data = new byte[16];
                for (int i = 0; i < 16; i++) {
                    data[i] = pages[(arg * 4 + i) % pages.length];
                }
                return data;
            case 0x3A: // FAST_READ: start to end page, both included
                int end = cmd.length > 2 ? cmd[2] & 0xFF : -1;
                if (arg < 0 || end < arg || end >= pageCount) {
                    return null;
                }
                return Arrays.copyOfRange(pages, arg * 4, end * 4 + 4);
            case 0xA2: // WRITE one page
            case 0xA0: // COMPATIBILITY_WRITE: 16 bytes sent, the first four written
                if (arg < 0 || arg >= pageCount || cmd.length < 6) {
                    return null;
                }
                System.arraycopy(cmd, 2, pages, arg * 4, 4);
                return ACK;
            case 0x39: // READ_CNT, low byte first
                if (arg < 0 || arg > 2) {
                    return null;
                }
                return new byte[]{(byte) counters[arg], (byte) (counters[arg] >> 8), (byte) (counters[arg] >> 16)};
            case 0xA5: // INCR_CNT by a 24-bit value, low byte first; refused past 0xFFFFFF
                if (arg < 0 || arg > 2 || cmd.length < 5) {
                    return null;
                }
                int value = (cmd[2] & 0xFF) | (cmd[3] & 0xFF) << 8 | (cmd[4] & 0xFF) << 16;
                if (counters[arg] + value > 0xFFFFFF) {
                    return null;
                }
                counters[arg] += value;
                return ACK;
            case 0x1B: // PWD_AUTH
                return Arrays.equals(password, Arrays.copyOfRange(cmd, 1, cmd.length)) ? pack.clone() : null;
            case 0x3C: // READ_SIG
                return signature.clone();
            case 0x3E: // CHECK_TEARING_EVENT
                return arg >= 0 && arg <= 2 ? new byte[]{tearingFlags[arg]} : null;
            case 0x4B: // VCSL: 16-byte random ID and 4-byte PCD capabilities
                return cmd.length == 21 ? new byte[]{vctid} : null;
            default:
                return null;
        }
    }
}
