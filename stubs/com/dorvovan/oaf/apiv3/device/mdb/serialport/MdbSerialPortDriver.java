/*
 * Stand-in for the terminal's MDB port driver: an in-memory MDB line. Each side of the port
 * (slave: the cashless device facing the VMC; master: the bus side) carries a stream of
 * [mode byte, data byte] pairs, mode 01 on the address byte of a command. The VMC end is played by
 * whoever holds the port: vmcSend puts a command on the line as a VMC would, and takeWrite returns
 * what the service wrote, in order. While capture is on, the traffic is kept for mdbGetLog.
 */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MdbSerialPortDriver {

    private static final long READ_WAIT_MS = 20;

    private final LinkedBlockingQueue<Byte>[] lines = new LinkedBlockingQueue[]{new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>()};
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
    private boolean capturing = false;
    private MdbLogLevelEnum logLevel;

    public int mdbOpen(MdbModeEnum mode) {
        return 0;
    }

    public int mdbClose(MdbModeEnum mode) {
        return 0;
    }

    public int mdbClearBuffer(MdbModeEnum mode) {
        lines[mode.ordinal()].clear();
        return 0;
    }

    /** Reads up to buf.length bytes of [mode, data] pairs; waits briefly and gives 0 when idle. */
    public int mdbRead(MdbModeEnum mode, byte[] buf) {
        LinkedBlockingQueue<Byte> line = lines[mode.ordinal()];
        int count = 0;
        try {
            Byte first = line.poll(READ_WAIT_MS, TimeUnit.MILLISECONDS);
            if (first == null) {
                return 0;
            }
            buf[count++] = first;
            while (count < buf.length) {
                Byte b = line.poll(READ_WAIT_MS, TimeUnit.MILLISECONDS);
                if (b == null) {
                    break;
                }
                buf[count++] = b;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record(Arrays.copyOf(buf, count));
        return count;
    }

    public int mdbWrite(byte[] data) {
        return mdbWrite(MdbModeEnum.MDB_MODE_SLAVE, data);
    }

    public int mdbWrite(MdbModeEnum mode, byte[] data) {
        written.add(data.clone());
        record(data);
        return 0;
    }

    public int mdbSetLogLevel(MdbLogLevelEnum level) {
        logLevel = level;
        return 0;
    }

    public MdbLogLevelEnum getLogLevel() {
        return logLevel;
    }

    public synchronized int mdbSetCaptureLog(MdbCaptureLogEnum action) {
        capturing = action == MdbCaptureLogEnum.START_CAPTURE;
        if (capturing) {
            capture.reset();
        }
        return 0;
    }

    /** Copies the captured traffic between start and end into buf; gives the count copied. */
    public synchronized int mdbGetLog(int start, int end, byte[] buf) {
        byte[] log = capture.toByteArray();
        int count = Math.max(0, Math.min(Math.min(end, log.length) - start, buf.length));
        System.arraycopy(log, Math.min(start, log.length), buf, 0, count);
        return count;
    }

    private synchronized void record(byte[] data) {
        if (capturing) {
            capture.write(data, 0, data.length);
        }
    }

    /** The VMC sends a command: address byte with mode 01, the rest with mode 00, then the checksum. */
    public void vmcSend(byte[] command) {
        int sum = 0;
        for (int i = 0; i < command.length; i++) {
            lines[0].add((byte) (i == 0 ? 1 : 0));
            lines[0].add(command[i]);
            sum += command[i] & 0xFF;
        }
        lines[0].add((byte) 0);
        lines[0].add((byte) sum);
    }

    /** The VMC acknowledges a reply. */
    public void vmcAck() {
        lines[0].add((byte) 0);
        lines[0].add((byte) 0);
    }

    /** The next bytes the service wrote to the port, or null after waitMs with none. */
    public byte[] takeWrite(long waitMs) throws InterruptedException {
        return written.poll(waitMs, TimeUnit.MILLISECONDS);
    }
}
