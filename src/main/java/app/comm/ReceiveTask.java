/*
 * Runs on the thread that Transceiver.sendAsync starts, reads one reply frame from the
 * transceiver's device and reports the outcome once through the callback. It polls for a 4-byte
 * header (STX, two length bytes, CMD) every 50 ms until it has all four, starting with 0x02, then
 * reads the bytes that the length announces, joins them to the header and parses the result with
 * Frame. The callback gets 0 with the frame data on success, -3 on timeout, -6 on cancel or a 0xC2
 * reply, and -1 on read or frame errors.
 */
package app.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 * 应答数据解析线程
 */
class ReceiveTask implements Runnable {
    /**
     * 超时时间
     */
    final int timeout;
    /**
     * 开始时间
     */
    final long startTime;
    /**
     * 异步回调对象
     */
    final CommCallback callback;
    /**
     * 期待的应答命令
     */
    final byte command;
    /**
     * 通信接口对象
     */
    final Transceiver transceiver;

    ReceiveTask(Transceiver transceiver, int timeout, long startTime, CommCallback callback,
                byte command) {
        this.transceiver = transceiver;
        this.timeout = timeout;
        this.startTime = startTime;
        this.callback = callback;
        this.command = command;
    }

    @Override
    public void run() {
        byte[] tmpData;
        byte[] chunk;
        byte[] header = new byte[4];
        int len = 0;
        int length;
        do {
            // timeout is in seconds and counted from startTime, which sendAsync takes before
            // writing; zero or a negative value waits with no limit.
            if (timeout > 0) {
                if (System.currentTimeMillis() > startTime + timeout * 1000) {
                    //超时
                    callback.onCommResult(-3, null);
                    return;
                }
            }

            // The flag is set by Transceiver.cancel and is checked once per poll, so a cancel is
            // noticed only between reads.
            if (transceiver.cancelled) {
                //已取消
                callback.onCommResult(-6, null);
                return;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            tmpData = new byte[header.length - len];
            length = transceiver.device.commRead(tmpData, tmpData.length);
            // A zero-length read means nothing has arrived yet; -1 ends the task and is passed
            // through as the result.
            if (length == 0) {
                continue;
            } else if (length == -1) {
                callback.onCommResult(length, null);
                return;
            }
            // A header that does not start with STX is dropped; one that came in part waits for
            // the rest.
            System.arraycopy(tmpData, 0, header, len, length);
            len = header[0] == 0x02 ? len + length : 0;
        } while (len < header.length);

        // Big-endian length covering CMD, DATA and ETX; CMD is already in header, so what remains is
        // DATA, ETX and LRC, which is also iLen bytes. Example: header 02 00 05 31 gives iLen 5.
        int iLen = (header[1] << 8 & 0xFF00) | (header[2] & 0xFF);
        LogUtils.error(String.format("len = 0x%02x%02x", header[1], header[2]));
        tmpData = new byte[iLen];
        LogUtils.debug("length = {}", iLen);

        len = 0;
        // Makes at most 10 reads of up to 512 bytes, 50 ms apart, so a body over 5120 bytes or one
        // that arrives too slowly ends with -1; the overall timeout is not checked in this loop.
        for (int i = 0; i < 10; i++) {
            chunk = new byte[512];
            int remaining = tmpData.length - len;
            int iRet = transceiver.device.commRead(chunk, Math.min(chunk.length, remaining));
            if (iRet < 0) {
                callback.onCommResult(-1, null);
                return;
            }
            // Keeps the copy inside tmpData even if the device reports more bytes than were
            // requested.
            if (iRet > remaining) {
                iRet = remaining;
            }
            System.arraycopy(chunk, 0, tmpData, len, iRet);
            len = len + iRet;
            if (len == tmpData.length) {
                break;
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtils.debug("receive {}", len);
        if (len != tmpData.length) {
            callback.onCommResult(-1, null);
            return;
        }

        byte[] total = new byte[tmpData.length + 4];
        System.arraycopy(header, 0, total, 0, 4);
        System.arraycopy(tmpData, 0, total, 4, tmpData.length);

        LogUtils.debug("接收：{}", ByteUtils.byteArray2HexString(total));

        Frame frame = new Frame(total);
        if (frame.getStx() != 0x02 || frame.getEtx() != 0x03) {
            LogUtils.error("STX、ETX 不符合");
            LogUtils.error(String.format("接收数据 STX = 0x%02x, ETX = 0x%02x", frame.getStx(), frame.getEtx()));
            callback.onCommResult(-1, null);
            return;
        }
        // The LRC is recomputed from the parsed fields and compared with the last received byte.
        if ((frame.getCmd() == command) && (frame.computeLrc() == total[total.length - 1])) {
            callback.onCommResult(0, frame.getData());
        } else {
            LogUtils.error(String.format("CMD %02x, %02x", frame.getCmd(), command));
            //取消应答
            if (frame.getCmd() == (byte) 0xC2) {
                callback.onCommResult(-6, null);
                return;
            }

            LogUtils.error(String.format("LRC %02x, %02x", frame.computeLrc(), total[total.length - 1]));
            callback.onCommResult(-1, null);
            return;
        }

    }
}
