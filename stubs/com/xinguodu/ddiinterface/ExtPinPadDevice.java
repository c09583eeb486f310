/*
 * Stand-in for the external PIN pad at the far end of a serial port (ComPort), with the
 * contactless reader built into it. It reads the terminal's frames (H H H H 01 INS [LEN] BODY SUM,
 * H 12/13/15; LEN 1 byte, 2 when H is 15, none when H is 13; SUM adds H once, the rest and 03),
 * and answers with its own frames (01 x5, T, INS, [LEN], [P2 for DD], PAYLOAD, [03], SUM; T 12, 15
 * for a 2-byte length, 13 for a short frame without length or trailer): an ACK (13 06) first for
 * the commands that wait for one, then the reply. DD replies carry the sub-command in P2 and a
 * status first in the payload, DB replies echo the sub-command and then a status, DC replies echo
 * the 4-byte command header.
 * Keys written are kept by index; ciphers and the DUKPT IPEK (TDES, ANSI X9.24-1) are computed by
 * the secure processor stand-in's helpers (SecureModule, DukptModule). PIN, amount, text and key
 * entry take the keys a run sets (setKeys); without them the entry waits, and a cancel frame
 * (13 8C) ends it with 13 BC.
 * The screen, LEDs, beeper and loaded images are kept for the run to read; a run places a card on
 * the reader (setCard). Each write of the terminal is taken to hold whole frames.
 */
package com.xinguodu.ddiinterface;

import static com.xinguodu.ddiinterface.SecureModule.DES;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ExtPinPadDevice implements ComPort.FarEnd {

    private static final int ACK = 0x06, CANCELLED = 0xBC, FRAME_ERROR = 0xF3;

    /** A key and its algorithm (DES, SM4 or AES). */
    private static class Key {
        final int alg;
        final byte[] value;

        Key(int alg, byte[] value) {
            this.alg = alg;
            this.value = value;
        }
    }

    /** A contactless card on the reader: UID, SAK, ATS and its ISO 7816-4 content. */
    public static class Card {
        public byte[] uid;
        public byte sak;
        public byte[] ats;
        /** Application identifier (hex) to the FCI that SELECT returns. */
        public final Map<String, byte[]> applications = new HashMap<>();
        /** (SFI << 8) | record number to the record that READ RECORD returns. */
        public final Map<Integer, byte[]> records = new HashMap<>();
    }

    private final Map<Integer, Key> masterKeys = new HashMap<>();
    private final Map<Integer, Key> workKeys = new HashMap<>();
    /** DUKPT keys by bank * 10 + index: the IPEK and the KSN. */
    private final Map<Integer, byte[][]> dukptKeys = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final String[] screen = new String[8];
    private final int[] screenAttr = new int[8];
    private final ByteArrayOutputStream imageLoad = new ByteArrayOutputStream();
    private ComPort port;
    private int[] line = {38400, 0, 8, 1};
    private String keys;
    private Function<String, byte[]> waitingEntry;
    private byte[] offlineRandom;
    private Card card;
    private String shownImage;
    private int mode;
    private int beep = -1;
    private int volume = -1;
    private boolean[] leds = new boolean[4];
    /** run: the pad's serial number and versions. */
    public String serialNumber = "EXT00012345";
    public String[] versions = {"BOOT-1.0", "CORE-2.1", "APP-3.2", "HW-A1"};

    /** run: a new pad on the port (38400 8N1), in place of any other. */
    public static ExtPinPadDevice attach(int portNumber) {
        ExtPinPadDevice pad = new ExtPinPadDevice();
        ComPort.attach(portNumber, pad);
        return pad;
    }

    /** run: the pad's own line settings; the terminal must open the port with the same. */
    public synchronized void setLine(int baud, int parity, int dataBits, int stopBits) {
        line = new int[]{baud, parity, dataBits, stopBits};
    }

    /** run: what the user keys in at the next entry ("" is Enter alone); a waiting entry takes it at once. */
    public synchronized void setKeys(String pressed) {
        if (waitingEntry != null) {
            Function<String, byte[]> entry = waitingEntry;
            waitingEntry = null;
            send(entry.apply(pressed));
        } else {
            keys = pressed;
        }
    }

    /** run: places a card on the reader, or takes it away (null). */
    public synchronized void setCard(Card placed) {
        card = placed;
    }

    /** run: the text on a screen line (from 0), or null. */
    public synchronized String getText(int row) {
        return screen[row];
    }

    /** run: the attribute byte of a screen line: 04/08/10 left/center/right, +1 inverse. */
    public synchronized int getTextAttr(int row) {
        return screenAttr[row];
    }

    /** run: the image on the screen ("name x,y wxh"), the mode (3 peripheral), beep, volume, LEDs. */
    public synchronized String getShownImage() {
        return shownImage;
    }

    public synchronized byte[] getImage(String name) {
        return images.get(name);
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized int getBeep() {
        return beep;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean[] getLeds() {
        return leds.clone();
    }

    @Override
    public synchronized void receive(ComPort from, byte[] b) {
        port = from;
        if (!from.isSetTo(line[0], line[1], line[2], line[3])) {
            return; // other line settings: the pad reads noise
        }
        int p = 0;
        while (b.length - p >= 7) {
            int h = b[p] & 0xFF;
            if ((h != 0x12 && h != 0x13 && h != 0x15) || b[p + 1] != b[p] || b[p + 2] != b[p]
                    || b[p + 3] != b[p] || b[p + 4] != 1) {
                p++;
                continue;
            }
            int lenBytes = h == 0x13 ? 0 : h == 0x15 ? 2 : 1;
            int start = p + 6 + lenBytes;
            int len = lenBytes == 0 ? 0 : lenBytes == 1 ? b[p + 6] & 0xFF : (b[p + 6] & 0xFF) << 8 | b[p + 7] & 0xFF;
            if (start + len >= b.length) {
                return;
            }
            int sum = 3;
            for (int i = p + 3; i < start + len; i++) {
                sum += b[i];
            }
            try {
                if ((sum & 0xFF) != (b[start + len] & 0xFF)) {
                    throw new IllegalArgumentException("checksum");
                }
                handle(h, b[p + 5] & 0xFF, Arrays.copyOfRange(b, start, start + len));
            } catch (RuntimeException e) { // a bad checksum or a body the command cannot take
                send(frame(0x13, FRAME_ERROR, 0, null));
            }
            p = start + len + 1;
        }
    }

    private void handle(int h, int ins, byte[] body) {
        if (ins == 0x8C) {
            if (waitingEntry != null) {
                waitingEntry = null;
                send(frame(0x13, CANCELLED, 0, null));
            }
        } else if (ins == 0x8B) {
            offlineRandom = body;
            send(frame(0x13, ACK, 0, null));
        } else if (ins == 0xE9) {
            send(frame(0x13, ACK, 0, null));
            // 00 no PIN, 01 and the cipher, 02 a PIN longer than the maximum (first body byte): refused
            entry(pin -> frame(0x12, 0xE9, 0, pin.isEmpty() ? new byte[1] : pin.length() > body[0] ? new byte[]{2}
                    : cat(new byte[]{1}, offlinePinCipher(pin))));
        } else if (ins == 0xDD) {
            keysAndPin(body);
        } else if (ins == 0xDB && h == 0x15) {
            loadImage(body);
        } else if (ins == 0xDB) {
            screenAndReader(body);
        } else if (ins == 0xDC) {
            send(frame(0x13, ACK, 0, null));
            send(frame(0x15, 0xDC, 0, cat(Arrays.copyOf(body, 4), command(body))));
        } else {
            send(frame(0x13, FRAME_ERROR, 0, null));
        }
    }

    /** DD: keys, ciphers, PIN entry and DUKPT. */
    private void keysAndPin(byte[] b) {
        int sub = b[0] & 0xFF;
        byte[] reply;
        try {
            switch (sub) {
                case 0x90: // type, index, length, key
                    masterKeys.put(b[2] & 0xFF, new Key(SecureModule.family(b[1]), Arrays.copyOfRange(b, 4, 4 + b[3])));
                    reply = ok();
                    break;
                case 0x91: { // type, master index, work index, cbc, length, 00, iv length, iv, key
                    int ivLen = b[7];
                    byte[] iv = Arrays.copyOfRange(b, 8, 8 + ivLen);
                    byte[] wk = Arrays.copyOfRange(b, 8 + ivLen, 8 + ivLen + b[5]);
                    byte[] plain = crypt(key(masterKeys, b[2]), b[4] == 1, iv, wk, false);
                    workKeys.put(b[3] & 0xFF, new Key(SecureModule.family(b[1]), plain));
                    reply = ok();
                    break;
                }
                case 0x92:
                case 0x94: { // work key?, index, cbc, length, iv length, iv, data
                    int ivLen = b[6];
                    byte[] data = Arrays.copyOfRange(b, 7 + ivLen, 7 + ivLen + u16(b, 4));
                    Key key = key(b[1] == 1 ? workKeys : masterKeys, b[2]);
                    reply = cat(ok(), crypt(key, b[3] == 1, Arrays.copyOfRange(b, 7, 7 + ivLen), data, true));
                    break;
                }
                case 0x93:
                case 0x95: { // work key?, index, target master index, cbc, length, iv length, iv, data
                    int ivLen = b[7];
                    byte[] data = Arrays.copyOfRange(b, 8 + ivLen, 8 + ivLen + u16(b, 5));
                    Key key = key(b[1] == 1 ? workKeys : masterKeys, b[2]);
                    byte[] plain = crypt(key, b[4] == 1, Arrays.copyOfRange(b, 8, 8 + ivLen), data, false);
                    if (b[1] == 1) {
                        reply = cat(ok(), plain);
                    } else { // a master key sent under another
                        masterKeys.put(b[3] & 0xFF, new Key(key.alg, plain));
                        reply = ok();
                    }
                    break;
                }
                case 0x9F: { // ..., work key?, index (4 bytes)
                    int idx = (int) u32(b, 10);
                    reply = new byte[]{(byte) ((b[9] == 1 ? workKeys : masterKeys).containsKey(idx) ? 0 : 1)};
                    break;
                }
                case 0xA5: { // key type, format, work index, min, max, timeout, 01, 01, card length, card
                    send(frame(0x13, ACK, 0, null));
                    Key key = key(workKeys, b[3]);
                    String pan = new String(b, 10, b[9], StandardCharsets.US_ASCII);
                    entry(pin -> frame(0x12, 0xDD, sub, pinReply(pin, b[2], pan, key.value, key.alg)));
                    return;
                }
                case 0xA7: { // 00, alg, key type, IPEK 1 / BDK 2, bank, index, length, key, ksn length, ksn
                    byte[] key = Arrays.copyOfRange(b, 8, 8 + b[7]);
                    byte[] ksn = Arrays.copyOfRange(b, 9 + b[7], 9 + b[7] + b[8 + b[7]]);
                    if (b[2] != 0 || ksn.length != 10) {
                        reply = new byte[]{2}; // only TDES DUKPT
                        break;
                    }
                    dukptKeys.put(b[5] * 10 + b[6], new byte[][]{b[4] == 1 ? key : DukptModule.ipek(key, ksn), ksn});
                    reply = ok();
                    break;
                }
                case 0xA8: // 00, alg, bank, index
                    reply = cat(new byte[]{0, 10}, dukpt(b[3], b[4])[1]);
                    break;
                case 0xA9: { // 00, alg, bank, index, 01
                    byte[] ksn = dukpt(b[3], b[4])[1];
                    long counter = (u32(ksn, 6) & 0x1FFFFF) + 1;
                    ksn[9] = (byte) counter;
                    ksn[8] = (byte) (counter >> 8);
                    ksn[7] = (byte) (ksn[7] & 0xE0 | (counter >> 16) & 0x1F);
                    reply = ok();
                    break;
                }
                case 0xAA:
                case 0xAD: { // 00, alg, key type, format, 01, bank, index, 00, card length, card, min, max, timeout[, align, line, length, text]
                    send(frame(0x13, ACK, 0, null));
                    byte[][] dk = dukpt(b[6], b[7]);
                    String pan = new String(b, 10, b[9], StandardCharsets.US_ASCII);
                    if (sub == 0xAD) {
                        int t = 13 + b[9];
                        screen[b[t + 1]] = new String(b, t + 3, b[t + 2], StandardCharsets.UTF_8);
                    }
                    entry(pin -> frame(0x12, 0xDD, sub, pinReply(pin, b[4], pan, variant(dukptKey(dk), 7), DES)));
                    return;
                }
                case 0xAC: { // 00, DES/AES, bank, index, cbc, 00, iv length, iv, length, data
                    byte[] key = variant(dukptKey(dukpt(b[3], b[4])), 5);
                    key = crypt(new Key(DES, key), false, null, key, true);
                    int ivLen = b[7];
                    byte[] data = Arrays.copyOfRange(b, 10 + ivLen, 10 + ivLen + u16(b, 8 + ivLen));
                    byte[] cipher = crypt(new Key(DES, key), b[5] == 1, Arrays.copyOfRange(b, 8, 8 + ivLen), data, true);
                    reply = cat(new byte[]{0, (byte) (cipher.length >> 8), (byte) cipher.length}, cipher);
                    break;
                }
                default:
                    reply = new byte[]{1};
            }
        } catch (IllegalStateException | GeneralSecurityException e) { // no such key, or data the cipher does not take
            reply = new byte[]{1};
        }
        send(frame(0x12, 0xDD, sub, reply));
    }

    /** DB: screen, entry, LEDs, mode, serial number and the contactless reader. */
    private void screenAndReader(byte[] b) {
        int sub = b[0] & 0xFF;
        byte[] status = {(byte) sub, 0};
        switch (sub) {
            case 0xA0: // line, column, attribute, reverse, text, 00
                send(frame(0x13, ACK, 0, null));
                screen[b[1]] = new String(b, 5, b.length - 6, StandardCharsets.UTF_8);
                screenAttr[b[1]] = b[3];
                break;
            case 0xB0:
                send(frame(0x13, ACK, 0, null));
                Arrays.fill(screen, null);
                shownImage = null;
                break;
            case 0xA1: // x, y, width, height, file name, 00
            case 0xB7: // x, y, width, height, name (20 bytes)
                if (sub == 0xA1) {
                    send(frame(0x13, ACK, 0, null));
                }
                String name = new String(b, 17, b.length - 17, StandardCharsets.UTF_8).split("\0")[0];
                status[1] = (byte) (images.containsKey(name) ? 0 : 1);
                if (status[1] == 0) {
                    shownImage = name + " " + u32(b, 1) + "," + u32(b, 5) + " " + u32(b, 9) + "x" + u32(b, 13);
                }
                break;
            case 0xB1:
                send(frame(0x13, ACK, 0, null));
                mode = b[1];
                break;
            case 0x04:
                send(frame(0x13, ACK, 0, null));
                status = cat(status, serialNumber.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x69:
                leds = new boolean[]{b[1] == 1, b[2] == 1, b[3] == 1, b[4] == 1};
                break;
            case 0xB2: // line, decimals, minimum, maximum, attribute: the amount in minor units, 6 bytes BCD
                entry(amount -> frame(0x12, 0xDB, 0, PinKeypad.hex(String.format("%012d", Long.parseLong("0" + amount)))));
                return;
            case 0xB8: // line, attribute
                entry(text -> frame(0x12, 0xDB, 0, cat(new byte[1], text.getBytes(StandardCharsets.UTF_8))));
                return;
            case 0xB3: { // count, key codes
                String codes = new String(b, 2, b[1], StandardCharsets.ISO_8859_1);
                entry(pressed -> frame(0x12, 0xDB, 0, new byte[]{(byte) pressed.chars()
                        .filter(c -> codes.indexOf(c) >= 0).findFirst().orElse(0xFF)}));
                return;
            }
            case '@': // search: ACK, a status, then the card found
                send(frame(0x13, ACK, 0, null));
                send(frame(0x12, 0xDB, 0, status));
                if (card != null) {
                    send(frame(0x12, 0xDB, 0, cat(new byte[]{0x46, 0, 1, 'A'}, cat(card.uid, new byte[]{card.sak}))));
                }
                return;
            case 'A': // activate: ACK, then the status and the ATS
                send(frame(0x13, ACK, 0, null));
                status = card == null ? new byte[]{'A', 1} : cat(status, card.ats);
                break;
            case 'B': // 00, APDU
                status = cat(new byte[]{'B', 0, 0}, apdu(Arrays.copyOfRange(b, 2, b.length)));
                break;
            case 'C':
                break;
            default:
                status[1] = 1;
        }
        send(frame(0x12, 0xDB, 0, status));
    }

    /** 15 DB P2 B5: mode, x, y, width, height, count, number, [name (20 bytes)] bitmap. */
    private void loadImage(byte[] b) {
        int total = b[18] & 0xFF, seq = b[19] & 0xFF;
        if (seq == 1) {
            imageLoad.reset();
        }
        imageLoad.write(b, 20, b.length - 20);
        if (seq == total) {
            byte[] all = imageLoad.toByteArray();
            String name = new String(all, 0, 20, StandardCharsets.UTF_8).split("\0")[0];
            images.put(name, Arrays.copyOfRange(all, 20, all.length));
            if (b[1] == 1) {
                shownImage = name + " " + u32(b, 2) + "," + u32(b, 6) + " " + u32(b, 10) + "x" + u32(b, 14);
            }
        }
        send(frame(0x12, 0xDB, 0, new byte[]{(byte) 0xB5, (byte) (seq == total ? 0 : 0xAA)}));
    }

    /** DC: 01, opt, mod, cla, data; the payload after the echoed header. */
    private byte[] command(byte[] b) {
        int cmd = (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
        try {
            switch (cmd) {
                case 0x101012: // 01, 01, time
                    beep = b[6] & 0xFF;
                    return ok();
                case 0x101013:
                    volume = b[4];
                    return ok();
                case 0x101018: {
                    ByteArrayOutputStream tlv = new ByteArrayOutputStream();
                    int[] tags = {0, 1, 3, 6};
                    for (int i = 0; i < tags.length; i++) {
                        byte[] v = versions[i].getBytes(StandardCharsets.US_ASCII);
                        tlv.write(tags[i]);
                        tlv.write(v.length);
                        tlv.write(v, 0, v.length);
                    }
                    return tlv.toByteArray();
                }
                case 0x111032: // work index, CBC 0 / X9.19 1, 00, length, 00, data
                    return cat(ok(), mac(key(workKeys, b[4]), b[5] == 1, Arrays.copyOfRange(b, 10, 10 + u16(b, 7))));
                case 0x111031: { // 00, alg, key type, bank, index, CBC 4 / X9.19 5, 00, length, data
                    if (b[9] != 4 && b[9] != 5) {
                        return new byte[]{1};
                    }
                    byte[] key = variant(dukptKey(dukpt(b[7], b[8])), 6);
                    byte[] mac = mac(new Key(DES, key), b[9] == 5, Arrays.copyOfRange(b, 13, 13 + u16(b, 11)));
                    return cat(new byte[]{0, (byte) mac.length}, mac);
                }
                default:
                    return new byte[]{1};
            }
        } catch (IllegalStateException e) {
            return new byte[]{1};
        }
    }

    /** The card's answer to an APDU: SELECT by name and READ RECORD. */
    private byte[] apdu(byte[] c) {
        byte[] data = null;
        int sw = 0x6D00;
        if (card == null) {
            sw = 0x6F00;
        } else if (c[1] == (byte) 0xA4 && c[2] == 4) {
            data = card.applications.get(hex(Arrays.copyOfRange(c, 5, 5 + c[4])));
            sw = data == null ? 0x6A82 : 0x9000;
        } else if (c[1] == (byte) 0xB2) {
            data = card.records.get((c[3] & 0xFF) >> 3 << 8 | c[2] & 0xFF);
            sw = data == null ? 0x6A83 : 0x9000;
        }
        return cat(data == null ? new byte[0] : data, new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    /** Runs an entry now with the keys set, or keeps it until they are. */
    private void entry(Function<String, byte[]> reply) {
        if (keys != null) {
            String pressed = keys;
            keys = null;
            send(reply.apply(pressed));
        } else {
            waitingEntry = reply;
        }
    }

    /** 00, length, PIN block (ISO 9564 format 0) under the key; 00 alone for no PIN; 02 for another format. */
    private static byte[] pinReply(String pin, byte format, String pan, byte[] key, int alg) {
        if (pin.isEmpty()) {
            return new byte[1];
        }
        if (format != 0) {
            return new byte[]{2};
        }
        byte[] block = PinKeypad.xor(PinKeypad.hex(String.format("0%X%-14s", pin.length(), pin).replace(' ', 'F')),
                PinKeypad.panField(pan, 8));
        byte[] cipher = crypt(new Key(alg, key), false, null, Arrays.copyOf(block, alg == DES ? 8 : 16), true);
        return cat(new byte[]{0, (byte) cipher.length}, cipher);
    }

    /** The EMV plaintext offline PIN block (2, length, PIN, F fill) under single DES with the random as key. */
    private byte[] offlinePinCipher(String pin) {
        byte[] block = PinKeypad.hex(String.format("2%X%-14s", pin.length(), pin).replace(' ', 'F'));
        return crypt(new Key(DES, offlineRandom), false, null, block, true);
    }

    /** CBC MAC (zero IV, last block) or ANSI X9.19 (single DES chain, triple DES last block). */
    private static byte[] mac(Key key, boolean x919, byte[] data) {
        int block = key.alg == DES ? 8 : 16;
        data = Arrays.copyOf(data, (data.length + block - 1) / block * block);
        if (!x919) {
            byte[] chain = crypt(key, true, null, data, true);
            return Arrays.copyOfRange(chain, chain.length - block, chain.length);
        }
        byte[] last = Arrays.copyOfRange(data, data.length - 8, data.length);
        if (data.length > 8) {
            byte[] chain = crypt(new Key(DES, Arrays.copyOf(key.value, 8)), true, null, Arrays.copyOf(data, data.length - 8), true);
            last = PinKeypad.xor(last, Arrays.copyOfRange(chain, chain.length - 8, chain.length));
        }
        return crypt(key, false, null, last, true);
    }

    /** The key's cipher, ECB or CBC from iv (zeros when none); an IV other than one block is refused. */
    private static byte[] crypt(Key key, boolean cbc, byte[] iv, byte[] data, boolean encrypt) {
        try {
            if (cbc && iv != null && iv.length > 0 && iv.length != SecureModule.blockSize(key.alg)) {
                throw new InvalidAlgorithmParameterException("IV of " + iv.length + " bytes");
            }
            return SecureModule.cipher(key.alg, key.value, encrypt, cbc ? 1 : 0, iv, data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ANSI X9.24-1: the key of the current KSN, from the IPEK one counter bit at a time. */
    private static byte[] dukptKey(byte[][] dk) {
        byte[] key = dk[0];
        byte[] reg = Arrays.copyOfRange(dk[1], 2, 10);
        long counter = u32(dk[1], 6) & 0x1FFFFF;
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                for (int i = 0; i < 3; i++) {
                    reg[7 - i] |= (byte) (bit >> (8 * i));
                }
                byte[] other = PinKeypad.xor(key, PinKeypad.hex("C0C0C0C000000000C0C0C0C000000000"));
                key = cat(halfKey(other, reg), halfKey(key, reg));
            }
        }
        return key;
    }

    private static byte[] halfKey(byte[] key, byte[] reg) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return PinKeypad.xor(crypt(new Key(DES, Arrays.copyOf(key, 8)), false, null, PinKeypad.xor(reg, right), true), right);
    }

    /** The key with byte i and i + 8 inverted: 7 PIN, 6 MAC, 5 data. */
    private static byte[] variant(byte[] key, int i) {
        byte[] v = key.clone();
        v[i] ^= (byte) 0xFF;
        v[i + 8] ^= (byte) 0xFF;
        return v;
    }

    private byte[][] dukpt(int bank, int index) {
        byte[][] dk = dukptKeys.get(bank * 10 + index);
        if (dk == null) {
            throw new IllegalStateException("no DUKPT key");
        }
        return dk;
    }

    private static Key key(Map<Integer, Key> keys, byte index) {
        Key key = keys.get(index & 0xFF);
        if (key == null) {
            throw new IllegalStateException("no key");
        }
        return key;
    }

    private void send(byte[] frame) {
        if (port != null && port.isSetTo(line[0], line[1], line[2], line[3])) {
            port.send(frame);
        }
    }

    private static byte[] frame(int type, int ins, int p2, byte[] payload) {
        int len = type == 0x13 ? 0 : payload.length + (ins == 0xDD ? 1 : 0);
        type = len > 255 ? 0x15 : type;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(new byte[]{1, 1, 1, 1, 1, (byte) type, (byte) ins}, 0, 7);
        if (type != 0x13) {
            if (type == 0x15) {
                f.write(len >> 8);
            }
            f.write(len);
            if (ins == 0xDD) {
                f.write(p2);
            }
            f.write(payload, 0, payload.length);
            f.write(3);
        }
        byte[] bytes = f.toByteArray();
        int sum = 0;
        for (int i = 4; i < bytes.length; i++) {
            sum += bytes[i];
        }
        f.write(sum);
        return f.toByteArray();
    }

    private static byte[] ok() {
        return new byte[1];
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static long u32(byte[] b, int off) {
        return (long) u16(b, off) << 16 | u16(b, off + 2);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
