/*
 * Holds one serial frame laid out as STX, two-byte big-endian length, CMD, DATA, ETX and an XOR
 * LRC, and converts between that layout and separate fields. toBytes builds the frames that
 * Transceiver sends. The byte-array constructor parses replies, after which callers check getStx
 * and getEtx and compare computeLrc with the last received byte.
 */
package app.comm;

import java.util.Arrays;

/**
 * 数据帧对象
 * <p/>
 * <pre>
 * STX | LEN0 | LEN1 | CMD | DATA | ETX | LRC
 * </pre>
 */
class Frame {

    /**
     * 起始符
     */
    private byte stx;

    /**
     * 命令
     */
    private byte cmd;

    /**
     * 结束符
     */
    private byte etx;

    /**
     * 数据字段
     */
    private byte[] data;

    /**
     * 构造方法
     */
    public Frame() {
    }

    /**
     * 构造方法
     *
     * @param src 数据帧字节串
     */
    public Frame(byte[] src) {
        // On input that is too short or has an impossible length, the fields keep their defaults
        // (STX and ETX 0, data null), which callers reject through the STX/ETX check.
        if (src.length < 6) {
            return; //最小长度为6
        }
        int iLen = (src[1] << 8 & 0xFF00) | (src[2] & 0xFF);
        if (iLen < 2 || 2 + iLen >= src.length) {
            return;
        }
        stx = src[0];
        cmd = src[3];
        // Example: iLen 5 makes data src[4..6] (3 bytes), ETX src[7], and the LRC, which is not
        // stored, src[8].
        data = Arrays.copyOfRange(src, 4, 2 + iLen); //注意，iLen仅包含CMD、DATA、ETX三个字段，未包含STX、LEN和LRC
        etx = src[2 + iLen];
    }

    /**
     * 返回命令字段
     *
     * @return 命令字段
     */
    public byte getCmd() {
        return cmd;
    }

    /**
     * 设置命令字段
     *
     * @param cmd 命令字段
     */
    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    /**
     * 设置数据字段
     *
     * @param data 数据字段
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * 设置结束符
     *
     * @param etx 结束符
     */
    public void setEtx(byte etx) {
        this.etx = etx;
    }

    /**
     * 返回数据字段
     *
     * @return 数据字段
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 返回结束符
     *
     * @return 结束符
     */
    public byte getEtx() {
        return etx;
    }

    /**
     * 设置起始符
     *
     * @param stx 起始符
     */
    public void setStx(byte stx) {
        this.stx = stx;
    }

    /**
     * 计算LRC, 除STX外的所有字段异或操作的结果
     *
     * @return LRC的计算结果
     */
    public byte computeLrc() {
        // The length bytes are recomputed from data, not taken from the received frame. Example:
        // CMD 0x31, no data and ETX 0x03 give 0x00^0x02^0x31^0x03 = 0x30.
        short len = 2; //CMD + ETX
        if (data != null) {
            len += data.length;
        }

        byte tmp = 0x00;
        tmp ^= ((len >> 8) & 0xFF);
        tmp ^= (len & 0xFF);
        tmp ^= cmd;

        if (data != null) {
            for (byte b : data) {
                tmp ^= b;
            }
        }
        tmp ^= etx;
        return tmp;
    }

    /**
     * 获取起始符
     *
     * @return 起始符
     */
    public byte getStx() {
        return stx;
    }

    /**
     * 将对象转换为字节串
     *
     * @return 数据帧的字节表示
     */
    public byte[] toBytes() {
        short len = 2; //CMD + ETX
        // An empty data array is treated like null, giving no DATA bytes and a length of 2.
        if (data != null && data.length > 0) {
            len += data.length;
        }

        // Example: 3 data bytes give len 5 and a 9-byte frame.
        byte[] ret = new byte[len + 4];//STX + LEN0 + LEN1 + CMD + DATA + ETX + LRC
        int index = 0;
        ret[index++] = stx;
        ret[index++] = (byte) ((len >> 8) & 0xFF);
        ret[index++] = (byte) (len & 0xFF);
        ret[index++] = cmd;

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, ret, index, data.length);
            index += data.length;
        }

        ret[index++] = etx;
        ret[index++] = computeLrc();
        return ret;
    }

}
