/*
 * Stand-in for the terminal's secure processor and peripherals (the vendor's JNI interface). Each
 * call does the plainest real thing that its callers imply; the fields and helpers marked "run"
 * let a run set what the device reports. Each area of the device keeps its calls in its own
 * section below.
 */
package com.xinguodu.ddiinterface;

/**
 * Each device call is a static method that either forwards to an in-memory model for its area
 * (PrinterDevice, SecureModule, PinKeypad, DukptModule, DeviceCommands, SredModule, RsaKeys,
 * ComPort, MagReader, IccSlots, RfDevice), or reads and writes the public static fields here
 * directly. The SRED state, whitelist and blind PIN queries just return their fields, which start
 * at -1. The open and close calls of the inner key, key pad and DUKPT areas change no state and
 * return 0, so calling them in any order has no effect. ddi_innerkey_ioctl_key_check and
 * ddi_pinpad_getpinblock throw NoSuchMethodError while their flags are false.
 */
public class Ddi {

    // ---- system ----

    /** run: the core firmware version that ddi_sys_get_firmwarever reports. */
    public static String firmwareVersion = "V5FCR00S250627038";
    /** run: the last command code and data that ddi_general_interface was given. */
    public static int lastGeneralCmd;
    public static byte[] lastGeneralData;

    /** Writes the firmware version as NUL-terminated text into buf. */
    public static int ddi_sys_get_firmwarever(byte[] buf, int type) {
        byte[] text = firmwareVersion.getBytes();
        int len = Math.min(text.length, buf.length - 1);
        System.arraycopy(text, 0, buf, 0, len);
        buf[len] = 0;
        return 0;
    }

    /** A general device command: recorded, and answered with success and no data. */
    public static int ddi_general_interface(int cmd, int len, byte[] in, int[] status, byte[] out, int[] outLen) {
        lastGeneralCmd = cmd;
        lastGeneralData = in == null ? null : java.util.Arrays.copyOf(in, Math.max(0, Math.min(len, in.length)));
        if (status != null && status.length > 0) {
            status[0] = 0;
        }
        if (outLen != null && outLen.length > 0) {
            outLen[0] = 0;
        }
        return 0;
    }

    // ---- platform ----

    /** run: the beeper mode (0 system, 1 custom, 2 off) and volume last written. */
    public static int beepMode;
    public static int beepVolume;

    /** Keeps the beeper's mode and volume. */
    public static int ddi_write_custom_beep_volum(int mode, int volume) {
        beepMode = mode;
        beepVolume = volume;
        return 0;
    }

    // ---- printer ----
    // The thermal printer; PrinterDevice holds its state and what it was sent.

    public static int ddi_thmprn_open() {
        return PrinterDevice.open();
    }

    public static int ddi_thmprn_close() {
        return PrinterDevice.close();
    }

    public static int ddi_thmprn_get_status() {
        return PrinterDevice.status;
    }

    public static int ddi_thmprn_feed_paper(int length) {
        return PrinterDevice.feed(length);
    }

    public static int ddi_thmprn_ioctl_setGray(int gray) {
        PrinterDevice.gray = gray;
        return 0;
    }

    public static int ddi_thmprn_param_set(byte type, int p1, int p2, int p3, int p4) {
        PrinterDevice.printType = type;
        return 0;
    }

    public static int ddi_thmprn_print_oneBitBMPImageByBuffer(byte[] buf, int len) {
        return PrinterDevice.print(buf, len);
    }

    public static int ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(byte[] buf, int len) {
        return PrinterDevice.print(buf, len);
    }

    // ---- pin pad ----
    // Key store and ciphers: SecureModule; key pad and PIN entry: PinKeypad; TDES DUKPT:
    // DukptModule; device commands: DeviceCommands; SRED: SredModule; RSA: RsaKeys. run:
    // sredState, sredWhitelist and pinBlindSupport are what the secure processor reports about
    // P2PE mode, this app and blind PIN pads. run: newKeyInterface and pinpadPinBlock false are
    // older firmware, whose key check or PIN pad PIN block call does not link.

    public static int sredState = -1;
    public static int sredWhitelist = -1;
    public static int pinBlindSupport = -1;
    public static boolean newKeyInterface = true;
    public static boolean pinpadPinBlock = true;

    public static int ddi_innerkey_open() {
        return 0;
    }

    public static int ddi_innerkey_close() {
        return 0;
    }

    public static int ddi_innerkey_encrypt(int area, int index, int len, byte[] in, byte[] out) {
        return SecureModule.crypt(SecureModule.DES, area, index, true, 0, null, in, len, out);
    }

    public static int ddi_innerkey_decrypt(int area, int index, int len, byte[] in, byte[] out) {
        return SecureModule.crypt(SecureModule.DES, area, index, false, 0, null, in, len, out);
    }

    public static int ddi_innerkey_des_encrypt(int area, int index, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return SecureModule.crypt(SecureModule.DES, area, index, true, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_des_decrypt(int area, int index, int target, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return SecureModule.decrypt(SecureModule.DES, area, index, target, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_aes_encrypt(int area, int index, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return SecureModule.crypt(SecureModule.AES, area, index, true, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_aes_decrypt(int area, int index, int target, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return SecureModule.decrypt(SecureModule.AES, area, index, target, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_nes_sm4_encrypt(int area, int index, int mode, byte[] iv, byte[] in, int len, byte[] out, int[] outLen) {
        outLen[0] = len;
        return SecureModule.crypt(SecureModule.SM4, area, index, true, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_nes_sm4_decrypt(int area, int index, int target, int mode, byte[] iv, byte[] in, int len, byte[] out, int[] outLen) {
        outLen[0] = len;
        return SecureModule.decrypt(SecureModule.SM4, area, index, target, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_ioctl_hkey_encrypt(com.xinguodu.ddiinterface.struct.StrHkey hkey) {
        return SecureModule.halfKey(hkey, true);
    }

    public static int ddi_innerkey_ioctl_hkey_decrypt(com.xinguodu.ddiinterface.struct.StrHkey hkey) {
        return SecureModule.halfKey(hkey, false);
    }

    public static int ddi_innerkey_ioctl_for_java(int cmd, int len, byte[] in, int[] outLen, byte[] out) {
        return SecureModule.ioctl(cmd, in, outLen, out);
    }

    public static int ddi_innerkey_ioctl_key_check(int area, int index) {
        if (!newKeyInterface) {
            throw new NoSuchMethodError("ddi_innerkey_ioctl_key_check");
        }
        return SecureModule.key(area, index) != null ? 0 : -1;
    }

    public static int ddi_innerkey_ioctl_tkey_inject(int area, int index) {
        return SecureModule.injectLast(area, index);
    }

    public static int ddi_innerkey_inject(int area, int index, byte[] key) {
        SecureModule.putKey(area, index, key, SecureModule.DES);
        return 0;
    }

    public static int ddi_innerkey_delete_key(int area, int index) {
        return SecureModule.delete(area, index) ? 0 : -1;
    }

    public static int ddi_innerkey_update_mk(int alg, int index, byte[] key, int len) {
        SecureModule.putKey(SecureModule.AREA_MASTER, index, java.util.Arrays.copyOf(key, len), alg);
        return 0;
    }

    public static int ddi_innerkey_update_mk_cipher(int alg, int dekIndex, int mkIndex, int mode, byte[] iv, byte[] in, int len, int macLen, byte[] mac) {
        return SecureModule.unwrap(-1, SecureModule.AREA_MASTER, dekIndex, mode, iv, in, len, SecureModule.AREA_MASTER, mkIndex, alg);
    }

    public static int ddi_innerkey_update_wk(int alg, int mkIndex, int wkIndex, int mode, byte[] iv, byte[] in, int len, byte[] kcv, int kcvLen) {
        return SecureModule.updateWorkKey(alg, mkIndex, wkIndex, mode, iv, in, len, kcv, kcvLen);
    }

    /** Format 0 PIN block under work key index; pan is the PAN field (8 or 16 bytes). */
    public static int ddi_innerkey_get_pinblock_encrypt(int alg, int index, int mode, byte[] iv, int panLen, byte[] pan, int[] outLen, byte[] out) {
        return PinKeypad.pinBlock(0, SecureModule.family(alg), SecureModule.key(SecureModule.AREA_WORK, index), mode, iv,
                null, java.util.Arrays.copyOf(pan, panLen), outLen, out);
    }

    public static int ddi_pin_getonlinepinblock(int alg, int index, int panLen, byte[] pan, byte[] out) {
        return ddi_innerkey_get_pinblock_encrypt(alg, index, 0, null, panLen, pan, null, out);
    }

    /** Data under a DUKPT data key: mode bit 4 response, bit 0 CBC (from iv). */
    public static int ddi_innerkey_account_encrypt(int mode, int group, int index, byte[] in, int len, byte[] iv, byte[] out) {
        return DukptModule.data(group, index, (mode & 0x10) != 0, true, mode & 1, iv, in, len, out, null);
    }

    public static int ddi_auk_data_process(int cry, int alg, int index, int keyType, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return SecureModule.auk(cry, alg, index, keyType, mode, iv, in, len, out);
    }

    public static int ddi_pinpad_opendevice(int dev, int[] handle) {
        handle[0] = dev + 1;
        return 0;
    }

    public static int ddi_pinpad_closedevice(int dev, int[] handle) {
        return 0;
    }

    public static int ddi_pinpad_deal_cmd(int handle, int cmd, int sub, int len, byte[] in, int[] outLen, byte[] out) {
        return DeviceCommands.deal(cmd, sub, in, len, outLen, out);
    }

    /** PIN block: mode's low byte the algorithm, bits 8-14 the ISO format; pan the PAN digits. */
    public static int ddi_pinpad_getpinblock(int handle, int mode, int keyType, int index, int panLen, byte[] pan, int[] len, byte[] out) {
        if (!pinpadPinBlock) {
            throw new NoSuchMethodError("ddi_pinpad_getpinblock");
        }
        return PinKeypad.pinBlock((mode >> 8) & 0x7F, SecureModule.family(mode & 0xFF),
                SecureModule.key(SecureModule.AREA_WORK, index), 0, null, PinKeypad.ascii(pan, panLen), null, len, out);
    }

    public static int ddi_pin_input(int minLen, int maxLen, int timeout, int flag) {
        return PinKeypad.start(minLen, maxLen);
    }

    public static int ddi_pin_input_press(byte[] keyCode) {
        return PinKeypad.press(keyCode);
    }

    public static int ddi_pin_input_cancel() {
        return PinKeypad.cancel();
    }

    public static int ddi_pin_set_random_mode(int mode) {
        PinKeypad.setRandomMode(mode);
        return 0;
    }

    public static int ddi_pin_set_clear_mode(int mode) {
        PinKeypad.setClearMode(mode);
        return 0;
    }

    public static int ddi_pin_getPinRandom(byte[] keyOrder) {
        return PinKeypad.keyOrder(keyOrder);
    }

    public static int ddi_enter_pinMode(int mode, int[] rects) {
        return PinKeypad.layout(mode, rects);
    }

    public static int ddi_exit_pinMode() {
        return PinKeypad.layout(-1, null);
    }

    public static int ddi_key_open() {
        return 0;
    }

    public static int ddi_key_close() {
        return 0;
    }

    public static int ddi_key_clear() {
        return 0;
    }

    public static int ddi_key_read(int[] key) {
        return PinKeypad.readKey(key);
    }

    public static int ddi_dukpt_open() {
        return 0;
    }

    public static int ddi_dukpt_close() {
        return 0;
    }

    public static int ddi_dukpt_inject(int group, int index, int type, byte[] key, int keyLen, byte[] ksn, int ksnLen) {
        return DukptModule.inject(group, index, type, key, keyLen, ksn, ksnLen);
    }

    public static int ddi_dukpt_getksn(int group, int index, int[] ksnLen, byte[] ksn) {
        byte[] k = DukptModule.ksn(group, index);
        if (k == null) {
            return -1;
        }
        System.arraycopy(k, 0, ksn, 0, k.length);
        ksnLen[0] = k.length;
        return 0;
    }

    public static int ddi_dukpt_add_ksncnt(int group, int index, int n) {
        return DukptModule.increase(group, index, n);
    }

    public static int ddi_dukpt_encrypt(int group, int index, int mode, byte[] iv, int response, byte[] in, int len, byte[] out) {
        return DukptModule.data(group, index, response == 1, true, mode, iv, in, len, out, null);
    }

    public static int ddi_dukpt_get_mac(int group, int index, int alg, int response, byte[] data, int len, byte[] mac) {
        return DukptModule.mac(group, index, alg, response == 1, data, len, mac);
    }

    /** Format 0 PIN block; pan holds the 12 PAN digits packed in 6 bytes. */
    public static int ddi_dukpt_get_pin(int group, int index, int format, byte[] pan, byte[] out) {
        byte[] field = new byte[8];
        System.arraycopy(pan, 0, field, 2, 6);
        return DukptModule.pinBlock(group, index, format, null, field, null, out);
    }

    public static int ddi_dukpt_calculate_pinblock(int mode, int algType, int group, int index, int pinAlg, int panLen, byte[] pan, int[] outLen, byte[] out) {
        return GeneralDdi.ddi_dukpt_calculate_pinblock(mode, algType, group, index, pinAlg, panLen, pan, outLen, out);
    }

    public static int ddi_security_rand(int len, byte[] out) {
        byte[] r = new byte[len];
        new java.security.SecureRandom().nextBytes(r);
        System.arraycopy(r, 0, out, 0, len);
        return 0;
    }

    public static int ddi_pinpad_getrsadata(int handle, int mode, int x, int index, int[] outLen, byte[] out) {
        return RsaKeys.publicKey(index, outLen, out);
    }

    public static int ddi_pinpad_rsacaldata(int handle, int mode, int x, int index, int len, byte[] in, int[] outLen, byte[] out) {
        return RsaKeys.calc(mode, index, len, in, outLen, out);
    }

    /** Master key tmkIndex from cipher text under master key kekIndex; mode 0 ECB, 1 CBC (zero IV). */
    public static int ddi_pinpad_loadmkdata(int handle, int tmkIndex, int alg, int kekIndex, int mode, int offlineMode, int len, byte[] in) {
        return SecureModule.unwrap(-1, SecureModule.AREA_MASTER, kekIndex, mode, null, in, len, SecureModule.AREA_MASTER, tmkIndex, alg);
    }

    public static int ddi_security_sred_pan_mask(int preLen, int sufLen, int[] outLen, byte[] out) {
        return SredModule.panMask(preLen, sufLen, outLen, out);
    }

    public static int ddi_security_sred_read_cipher(int cipherType, int aesDukptMode, int keyType, int group, int index, int alg,
                                                    int dukptMode, int cipherMode, byte[] iv, int leftLen, byte[] left,
                                                    int rightLen, byte[] right, int paddingMode, int paddingChar, int[] outLen, byte[] out) {
        return SredModule.readCipher(cipherType, keyType, group, index, alg, dukptMode, cipherMode, iv, left, leftLen, right,
                rightLen, paddingMode, paddingChar, outLen, out);
    }

    public static int ddi_security_sred_read_cipher_transArmor(int aesDukptMode, int keyType, int group, int index, int alg,
                                                               int dukptMode, int cipherMode, byte[] iv, int rulesLen, byte[] rules,
                                                               int paddingMode, int paddingChar, int[] outLen, byte[] out) {
        return SredModule.readCustomized(keyType, group, index, alg, dukptMode, cipherMode, iv, rules, rulesLen, paddingMode,
                paddingChar, outLen, out);
    }

    public static int ddi_sys_input_card_read(byte[] cardLen, byte[] cardNo) {
        return SredModule.inputCardRead(cardLen, cardNo);
    }

    public static int ddi_sys_get_sred_state() {
        return sredState;
    }

    public static int ddi_sys_check_app_sred_whitelist() {
        return sredWhitelist;
    }

    public static int ddi_sys_pin_blind_support() {
        return pinBlindSupport;
    }

    // ---- serial port (external PIN pad) ----

    public static int ddi_com_open(int port, com.xinguodu.ddiinterface.struct.StrComAttr attr) {
        return ComPort.get(port).open(attr);
    }

    public static int ddi_com_close(int port) {
        return ComPort.get(port).close();
    }

    public static int ddi_com_clear(int port) {
        return ComPort.get(port).clear();
    }

    public static int ddi_com_write(int port, byte[] buf, int len) {
        return ComPort.get(port).write(buf, len);
    }

    /** Up to len bytes; -1 while nothing has arrived. */
    public static int ddi_com_read(int port, byte[] buf, int len) {
        return ComPort.get(port).read(buf, len);
    }

    // ---- card reader ----
    // The magnetic stripe reader (MagReader), the contact slots (IccSlots) and the card search on
    // the RF front end (RfDevice); P2PE state as in the pin pad section.

    public static int ddi_mag_open() {
        return MagReader.open();
    }

    public static int ddi_mag_close() {
        return MagReader.close();
    }

    public static int ddi_mag_clear() {
        return MagReader.clear();
    }

    public static int ddi_mag_read(byte[] tk1, byte[] tk2, byte[] tk3) {
        return MagReader.read(tk1, tk2, tk3);
    }

    public static int ddi_iccpsam_open(int slot) {
        return IccSlots.open(slot);
    }

    public static int ddi_iccpsam_close(int slot) {
        return IccSlots.close(slot);
    }

    public static int ddi_iccpsam_get_status(int slot) {
        return IccSlots.status(slot);
    }

    public static int ddi_rf_remove() {
        return 0;
    }

    public static int ddi_rf_ioctl_Sak(byte[] sak) {
        return RfDevice.getSak(sak);
    }

    public static int ddi_rf_iotrl_felica_set_syscode(byte[] code) {
        return RfDevice.setFelicaSystemCode(code);
    }

    public static int ddi_rf_iotrl_felica_set_reqcode(byte code) {
        RfDevice.felicaRequestCode = code;
        return 0;
    }

    // ---- contactless cards and emulation ----
    // The RF front end (RfDevice): the card a run places in the field, and NFC tag emulation.

    public static int ddi_ddi_sys_init() {
        return 0;
    }

    public static int ddi_rf_open() {
        return RfDevice.open();
    }

    public static int ddi_rf_close() {
        return RfDevice.close();
    }

    public static int ddi_rf_poweron(int type) {
        return RfDevice.powerOn(type);
    }

    public static int ddi_rf_poweroff() {
        return RfDevice.powerOff();
    }

    public static int ddi_rf_get_status() {
        return RfDevice.getStatus();
    }

    public static int ddi_rf_ioctl_for_java(int cmd, int inLen, byte[] in, int[] outLen, byte[] out) {
        return RfDevice.ioctl(cmd, inLen, in, outLen, out);
    }

}
