/*
 * Runs one exchange on a PinPadComm away from the caller's thread and turns the frames left in its
 * cmdFrame and dataFrame into a single callback. A nonzero sendAndReceive result is passed through
 * unchanged. Otherwise error indications in the frames map to -1, instruction 0xBC maps to -6, and
 * any other data frame maps to 0 with its data.
 */
package app.comm;

import com.dorvovan.common.LogUtils;

class FrameDataTask implements Runnable{
    final byte[] frameBytes;
    final int timeoutMs;
    final CommCallback callback;

    final PinPadComm channel;

    FrameDataTask(PinPadComm channel, byte[] frameBytes, int timeoutMs, CommCallback callback){
        this.channel = channel;
        this.frameBytes = frameBytes;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
    }
    @Override
    public void run() {
        int res = channel.sendAndReceive(frameBytes, timeoutMs, true);
        if (res != 0){
            callback.onCommResult(res, null);
            return;
        }

        //应答码0x13且指令码为错误指示
        if ((channel.cmdFrame.getSw() == 0x13) && ((channel.cmdFrame.getIns() == (byte) 0xF3) ||
                (channel.cmdFrame.getIns() == 0x2F)
                || (channel.cmdFrame.getIns() == (byte) 0xE4 ))) {
            LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
            callback.onCommResult(-1, null);
        } else {
            // A missing data frame after a successful exchange is reported as -1.
            if (channel.dataFrame != null) {
                if ((channel.dataFrame.getIns() == (byte) 0xF3) ||
                        (channel.dataFrame.getIns() == (byte) 0xE4)) {
                    LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                    callback.onCommResult(-1, null);
                } else if (channel.dataFrame.getIns() == (byte) 0xBC) {
                    LogUtils.debug("Recv FrameData FRAME_CMD_PIN_CANCEL ");
                    callback.onCommResult(-6, null);
                } else if (channel.dataFrame.getIns() == (byte) 0xE5) {
                    callback.onCommResult(0, channel.dataFrame.getData());
                } else {
                    // res is always 0 here, so this branch and the 0xE5 branch both report success
                    // with the data frame's bytes.
                    callback.onCommResult(res, channel.dataFrame.getData());
                }
            } else {
                callback.onCommResult(-1, null);
            }
        }
    }
}
