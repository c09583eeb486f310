/*
 * Stand-in for the terminal's secure processor and peripherals (the vendor's JNI interface). Each
 * call does the plainest real thing that its callers imply; the fields and helpers marked "run"
 * let a run set what the device reports. Each area of the device keeps its calls in its own
 * section below.
 */
package com.xinguodu.ddiinterface;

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
