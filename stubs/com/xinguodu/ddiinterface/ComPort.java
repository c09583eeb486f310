/*
 * Stand-in for the terminal's serial ports behind Ddi.ddi_com_*: each port number is an in-memory
 * line. What the terminal writes goes to the device attached at the far end (run: attach); what
 * that device sends waits in the port's input until the terminal reads it. A closed port loses what
 * arrives. The far end compares its own line settings with those the port was opened with.
 */
package com.xinguodu.ddiinterface;

import com.xinguodu.ddiinterface.struct.StrComAttr;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ComPort {

    /** The device at the far end of a line: it is handed each write of the terminal. */
    public interface FarEnd {
        void receive(ComPort port, byte[] data);
    }

    private static final Map<Integer, ComPort> PORTS = new HashMap<>();

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final StrComAttr attr = new StrComAttr();
    private boolean open;
    private FarEnd farEnd;

    static synchronized ComPort get(int port) {
        return PORTS.computeIfAbsent(port, p -> new ComPort());
    }

    /** run: puts a device at the far end of the port, in place of any other. */
    public static void attach(int port, FarEnd device) {
        ComPort line = get(port);
        synchronized (line) {
            line.farEnd = device;
        }
    }

    synchronized int open(StrComAttr settings) {
        attr.setBaud(settings.getBaud());
        attr.setParity(settings.getParity());
        attr.setDatabits(settings.getDatabits());
        attr.setStopbits(settings.getStopbits());
        open = true;
        return 0;
    }

    synchronized int close() {
        open = false;
        input.reset();
        return 0;
    }

    synchronized int clear() {
        input.reset();
        return 0;
    }

    /** Hands the bytes to the far end; -2 when the port is not open. */
    int write(byte[] buf, int len) {
        FarEnd device;
        synchronized (this) {
            if (!open) {
                return -2;
            }
            device = farEnd;
        }
        if (device != null) {
            device.receive(this, Arrays.copyOf(buf, len));
        }
        return len;
    }

    /** Takes up to len waiting bytes: their count, -1 when none has arrived, -2 when not open. */
    synchronized int read(byte[] buf, int len) {
        if (!open) {
            return -2;
        }
        byte[] waiting = input.toByteArray();
        if (waiting.length == 0) {
            return -1;
        }
        int n = Math.min(Math.min(len, buf.length), waiting.length);
        System.arraycopy(waiting, 0, buf, 0, n);
        input.reset();
        input.write(waiting, n, waiting.length - n);
        return n;
    }

    /** Far end: sends bytes to the terminal. */
    public synchronized void send(byte[] data) {
        if (open) {
            input.write(data, 0, data.length);
        }
    }

    /** Far end: whether the port was opened with these settings. */
    public synchronized boolean isSetTo(int baud, int parity, int dataBits, int stopBits) {
        return attr.getBaud() == baud && attr.getParity() == parity && attr.getDatabits() == dataBits
                && attr.getStopbits() == stopBits;
    }
}
