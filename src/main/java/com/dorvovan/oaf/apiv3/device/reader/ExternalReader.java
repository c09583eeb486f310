/*
 * Drives an external card reader over the pin pad's communication channel. Each operation builds a
 * short command whose first byte selects the action ('A', '@', 'B' or 'C') and sends it through
 * PinPadComm with the same two header bytes. powerOn waits for an ack, a text reply and then a
 * data frame. exchangeApdu sends one frame and reads one reply. Both close the shared channel when
 * they reach their end.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import app.comm.PinPadComm;
import app.pinpad.comm.CommDevice;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;

import java.util.Arrays;

public class ExternalReader {

    private final CommDevice mCommInterface;
    private final PinPadComm mReaderFrame;

    public ExternalReader() {
        // Reuses the static channel held by ExtPinPadImpl, so it must be set before this
        // constructor runs; both fields then work on that one channel.
        mCommInterface = ExtPinPadImpl.mCommInterface;
        mReaderFrame = new PinPadComm(mCommInterface);
    }

    /**
     * 检测卡片
     */
    public int active() {

        int ret;
        byte[] sndData = new byte[8];
        byte[] recvData = new byte[64];

        sndData[0] = 'A';
        // Only the single command byte is sent, with a 1000 ms wait. The result code is returned
        // unchanged, and the reply is only logged (its first 32 bytes).
        ret = mReaderFrame.sendFrameAndReceive((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sndData, 1), recvData, 1000);
        LogUtils.debug("active {}", ret);
        LogUtils.debug("active response data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(recvData, 32)));

        return ret;
    }


    public int exchangeApdu(byte[] sndData, byte[] recvData, int[] resLen, int timeOutMs) {
        int ret;
        int recvDataLen = 0;
        byte[] request = new byte[512];
        byte[] reply = new byte[512];
        int tmpIndex = 0;

        // The request is the command byte, a zero selector byte, then the APDU. With a 512-byte
        // buffer, that leaves room for an APDU of up to 510 bytes.
        request[tmpIndex++] = 'B';//command code
        request[tmpIndex++] = 0;//dataSelect
        System.arraycopy(sndData, 0, request, tmpIndex, sndData.length);
        tmpIndex += sndData.length;


        ret = mReaderFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(request, tmpIndex));

        if (ret != 0) {
            LogUtils.debug("exchangeApdu err {}", ret);
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            return -1;
        }

        ret = mReaderFrame.receiveFrame(reply, timeOutMs);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        // A valid reply echoes 'B' and 0 in its first two bytes and carries the response APDU from
        // offset 3. For example, ret 7 gives resLen 4 and copies reply[3..6]. A negative receive
        // code is returned as is; a short, oversized or wrongly headed reply yields -1.
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
        } else if (ret >= 3 && ret <= reply.length && ret - 3 <= recvData.length
                && reply[0] == 'B' && reply[1] == 0) {
            recvDataLen = ret - 3;
            resLen[0] = recvDataLen;
            System.arraycopy(reply, 3, recvData, 0, recvDataLen);

            LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(reply, 3, ret)));
            ret = 0;
        } else {
            ret = -1;
        }

        LogUtils.debug("before clear buffer");
        // Runs after every received reply, good or bad, so leftover bytes are dropped and the
        // channel is closed before the next command.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        LogUtils.debug("after clear buffer");

        return ret;
    }


    //IC卡下电
    public int powerOff() {

        int ret;

        byte[] sndData = new byte[1];
        sndData[0] = 'C';

        ret = mReaderFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, sndData);
        LogUtils.debug("powerOff {}", ret);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }

        // No data frame is read here; the receiveText result is what the caller gets.
        ret = mReaderFrame.receiveText(200, 12);
        LogUtils.debug("powerOff ret:{}", ret);

        return ret;
    }


    public int powerOn(int timeOutMs, byte[] atr) {
        int ret;
        byte[] sndData = new byte[8];
        byte[] recvData = new byte[16];
        byte[] sn = new byte[4];

        // Two-byte command: '@' followed by 3.
        sndData[0] = '@';
        sndData[1] = 3;
        ret = mReaderFrame.sendFrameOnly((byte) 0x12, (byte) 0xdb, Arrays.copyOf(sndData, 2));
        LogUtils.debug("sendFrameData ret:{}", ret);
        if (ret == 0) {
            // The ack must arrive within 100 ms; otherwise the channel is closed and -1 is
            // returned at once.
            if (mReaderFrame.receiveAck(100) != 0) {
                LogUtils.debug("Ack err ");
                mCommInterface.commClose();
                return -1;
            }

            ret = mReaderFrame.receiveText(timeOutMs, 12);
            LogUtils.debug("powerOn ret:{}", ret);
            if (ret != 0) {
                mCommInterface.commClose();
                return ret;
            }


            ret = mReaderFrame.receiveFrame(recvData, timeOutMs);
            if (ret < 0) {
                LogUtils.debug("search ret = {}", ret);
            } else {
                int i = 0;
                byte status, cid, cardType, sak;

                LogUtils.debug("search card ret:{} response data:{}", ret, ByteUtils.byteArray2HexString(recvData));

                // The reply must start with 0x46, and its length must fit both the 16-byte buffer
                // and atr. After this test i is already 1, so the fields below are read from
                // offset 1.
                if (recvData[i++] != 0x46 || ret < 2 || ret > recvData.length || ret - 2 >= atr.length) {
                    ret = -1;
                } else {
                    status = recvData[i++];
                    cid = recvData[i++];
                    cardType = recvData[i++];
                    System.arraycopy(recvData, i, sn, 0, 4);
                    sak = recvData[ret - 1];
                    LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", status, cid, cardType, sak, ByteUtils.byteArray2HexString(sn));

                    // Bytes from offset 2 up to ret go into atr after its length byte. For example,
                    // ret 10 copies recvData[2..9], which is 8 bytes, to atr[1..8], and then 0 is
                    // returned.
                    ret -= 2;
                    atr[0] = (byte) ret;
                    System.arraycopy(recvData, 2, atr, 1, ret);
                    ret = 0;
                }
            }
        } else {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }

        mCommInterface.commClose();
        return ret;
    }
}
