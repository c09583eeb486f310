/*
 * Sends one command frame over a CommDevice and collects the reply, either blocking in sendSync or
 * through a new thread with ReceiveTask in sendAsync. Both open the device, wrap the command and
 * data in a Frame with STX 0x02 and ETX 0x03, write it in one call, then poll for a reply whose
 * CMD equals cmdRec and whose LRC matches. The cancelled flag is shared with ReceiveTask: each
 * send clears it and cancel() sets it, so a cancel only ends the reply wait in progress. Results
 * are 0 on success, -1 on I/O or frame errors, -3 on timeout, -6 on cancel, or a nonzero commOpen
 * value.
 */
package app.comm;

import app.pinpad.comm.CommDevice;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 * 发送/接收数据帧
 */
public class Transceiver {

    /**
     * 取消标志
     */
    volatile boolean cancelled = false;
    /**
     * 通信接口对象
     */
    CommDevice device;

    /**
     * 构造方法
     *
     * @param device 通信接口对象
     */
    public Transceiver(CommDevice device) {
        this.device = device;
    }

    /**
     * 异步发送接收
     *
     * @param command  待发送命令
     * @param param    数据
     * @param cmdRec   期待的应答命令
     * @param callback 异步回调对象
     * @param timeout  超时时间
     * @return 执行结果
     */
    public int sendAsync(byte command, byte[] param, byte cmdRec, final CommCallback callback, int timeout) {
        // Taken before open and write, so the timeout covers the send as well as the wait for the
        // reply.
        final long startTime = System.currentTimeMillis();
        // Cleared before each send so that an earlier cancel does not abort this exchange.
        cancelled = false;

        // A nonzero open result is returned unchanged before anything is sent.
        int ret = device.commOpen();
        if (ret != 0) {
            return ret;
        }

        Frame frame = new Frame();
        frame.setStx((byte) 0x02);
        frame.setCmd(command);
        frame.setData(param);
        frame.setEtx((byte) 0x03);

        byte[] sData = frame.toBytes();
        LogUtils.debug("发送：{}", ByteUtils.byteArray2HexString(sData));

        int res = device.commWrite(sData, sData.length);
        // A short write counts as a failure and no receive thread is started.
        if (res != sData.length)
            return -1;

        // Returns 0 once the frame is written; the reply's result reaches callback later, on the
        // new thread.
        new Thread(new ReceiveTask(this, timeout, startTime, callback, cmdRec)).start();

        return 0;
    }


    /**
     * 同步发送接收
     *
     * @param command  待发送命令
     * @param param    数据
     * @param cmdRec   期待的应答命令
     * @param response 应答数据
     * @param timeout  超时时间
     * @return 执行结果
     */
    public int sendSync(byte command, byte[] param, byte cmdRec, byte[] response, int timeout) {
        int res;
        byte[] tmpData;
        byte[] header = new byte[4];
        int got = 0;
        long startTime = System.currentTimeMillis();

        cancelled = false;

        int ret = device.commOpen();
        if (ret != 0) {
            return ret;
        }

        Frame frame = new Frame();
        frame.setStx((byte) 0x02);
        frame.setCmd(command);
        frame.setData(param);
        frame.setEtx((byte) 0x03);

        byte[] sData = frame.toBytes();
        LogUtils.debug("发送：{}", ByteUtils.byteArray2HexString(sData));

        res = device.commWrite(sData, sData.length);
        if (res != sData.length)
            return -1;

        // Polls every 50 ms, checking the timeout in seconds (none when 0 or less) and the cancel
        // flag before each read.
        while (true) {
            if (timeout > 0) {
                if (System.currentTimeMillis() > startTime + timeout * 1000) {
                    //超时
                    return -3;
                }
            }

            if (cancelled) {
                //已取消
                return -6;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            tmpData = new byte[header.length - got];
            res = device.commRead(tmpData, tmpData.length);
            if (res == 0) {
                continue;
            } else if (res == -1) {
                return -1;
            } else {

                // Headers that do not start with STX are dropped and polling continues; a header
                // that came in part waits for the rest.
                System.arraycopy(tmpData, 0, header, got, res);
                got = header[0] == 0x02 ? got + res : 0;
                if (got < header.length) {
                    continue;
                }

                int iLen = (header[1] << 8 & 0xFF00) | (header[2] & 0xFF);
                tmpData = new byte[iLen];
                LogUtils.debug("length = {}", tmpData.length);
                // The rest of the frame (DATA, ETX and LRC after the CMD already in header) is read
                // until it is all there, with the same timeout and cancel checks.
                res = 0;
                while (res < tmpData.length) {
                    if (timeout > 0 && System.currentTimeMillis() > startTime + timeout * 1000) {
                        return -3;
                    }
                    if (cancelled) {
                        return -6;
                    }
                    byte[] part = new byte[tmpData.length - res];
                    int n = device.commRead(part, part.length);
                    if (n < 0) {
                        return -1;
                    }
                    System.arraycopy(part, 0, tmpData, res, n);
                    res += n;
                    if (res < tmpData.length) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (res < 2) { //至少包含CMD和LRC两个字节
                    return -1;
                }

                byte[] total = new byte[tmpData.length + 4];
                System.arraycopy(header, 0, total, 0, header.length);
                System.arraycopy(tmpData, 0, total, header.length, tmpData.length);

                LogUtils.debug("接收：{}", ByteUtils.byteArray2HexString(total));
                Frame lrcFrame = new Frame(total);
                // A bad STX or ETX ends the call with -1 rather than waiting for another frame.
                if (lrcFrame.getStx() != 0x02 || lrcFrame.getEtx() != 0x03) {
                    LogUtils.error("STX、ETX 不符合");
                    LogUtils.error(String.format("接收数据 STX = 0x%02x, ETX = 0x%02x", lrcFrame.getStx(), lrcFrame.getEtx()));
                    return -1;
                }
                if ((lrcFrame.getCmd() == cmdRec) && (lrcFrame.computeLrc() == total[total.length - 1])) {
                    // Copies at most response.length bytes: a longer reply is cut off, a shorter
                    // one leaves the rest of response unchanged, and the return value does not
                    // carry the reply length.
                    if (response != null && lrcFrame.getData() != null) {
                        if (lrcFrame.getData().length > response.length) {
                            System.arraycopy(lrcFrame.getData(), 0, response, 0, response.length);
                        } else {
                            System.arraycopy(lrcFrame.getData(), 0, response, 0, lrcFrame.getData().length);
                        }
                    }
                    return 0;
                } else {
                    LogUtils.error(String.format("CMD %02x, %02x", lrcFrame.getCmd(), cmdRec));
                    LogUtils.error(String.format("LRC %02x, %02x", lrcFrame.computeLrc(), total[total.length - 1]));
                    return -1;
                }

            }
        }
    }

    /**
     * 取消方法
     */
    public void cancel() {
        // Only sets the flag; a read already in progress is not interrupted, so the cancel takes
        // effect at the next poll.
        this.cancelled = true;
    }
}
