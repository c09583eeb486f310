/*
 * Holds the fields of a pin pad frame (CLA, status, instruction, P2, data, trailer) and computes
 * one-byte additive checksums over them. The three compute methods differ only in how P2 is
 * counted: computeSumSimple adds P2 for instruction 0xDD, computeSumPlusOne adds P2 plus 1 for
 * 0xDD, and computeSumAlt adds P2 plus 1 for 0xDD or 0xDB. Which method applies is chosen by the
 * caller.
 */
package app.comm;

class FrameFields {
    /**
     * 指令码
     */
    private byte ins;

    /**
     * 数据字段
     */
    private byte[] data;

    /**
     * 结束符
     */
    private byte trailer;

    /**
     * 第二参数
     */
    private byte p2;

    /**
     * 应答码
     */
    private byte sw;

    /**
     * CLA
     */
    private byte cla;

    /**
     * 返回指令码
     *
     * @return
     */
    public byte getIns() {
        return ins;
    }

    /**
     * 设置指令码
     *
     * @param ins
     */
    public void setIns(byte ins) {
        this.ins = ins;
    }

    /**
     * 设置数据字段
     *
     * @param data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * 设置结束符
     *
     * @param trailer
     */
    public void setTrailer(byte trailer) {
        this.trailer = trailer;
    }

    /**
     * 返回数据字段
     *
     * @return
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取结束符
     *
     * @return
     */
    public byte getTrailer() {
        return trailer;
    }

    /**
     * 设置第二参数
     *
     * @param p2
     */
    public void setP2(byte p2) {
        this.p2 = p2;
    }

    /**
     * 返回第二参数
     *
     * @return
     */
    public byte getP2() {
        return p2;
    }

    /**
     * 设置应答码
     *
     * @param sw
     */
    public void setSw(byte sw) {
        this.sw = sw;
    }

    /**
     * 返回应答码
     *
     * @return
     */
    public byte getSw() {
        return sw;
    }

    /**
     * 设置CLA
     *
     * @param cla
     */
    public void setCla(byte cla) {
        this.cla = cla;
    }

    /**
     * 返回CLA
     *
     * @return
     */
    public byte getCla() {
        return cla;
    }

    /**
     * 计算累加校验和
     *
     * @return 校验和
     */
    public byte computeSumSimple() {
        // The sum is kept in a byte, so it wraps modulo 256; data adds its length as a high and a
        // low byte and then each byte, and the trailer is left out when sw is 0x13. Example: CLA
        // 0x10, SW 0x00, INS 0xDD, P2 0x05, no data and trailer 0x03 give 0xF5.
        byte tmp = 0x00;
        tmp += cla;
        tmp += sw;
        tmp += ins;
        if (ins == (byte) 0xDD){
            tmp += p2;
        }
        // Null and empty data give the same sum, since an empty array adds two zero length bytes.
        if (data != null) {
            // Example: 300 data bytes add 0x01 and 0x2C.
            tmp += (byte)(data.length/256);
            tmp += (byte) (data.length&0xFF);
            for (byte b : data) {
                tmp += b;
            }
        }
        if (sw != (byte) 0x13){
            tmp += trailer;
        }
        return tmp;
    }

    /**
     * 计算累加校验和, 指令码0xDD时额外加1
     *
     * @return 校验和
     */
    public byte computeSumPlusOne() {
        // Same sum as computeSumSimple plus one more for 0xDD; the earlier example gives 0xF6.
        byte tmp = 0x00;
        tmp += cla;
        tmp += sw;
        tmp += ins;
        if (ins == (byte) 0xDD){
            tmp += p2;
            tmp += 0x01;
        }
        if (data != null) {
            tmp += (byte)(data.length/256);
            tmp += (byte) (data.length&0xFF);
            for (byte b : data) {
                tmp += b;
            }
        }
        if (sw != (byte) 0x13){
            tmp += trailer;
        }
        return tmp;
    }

    /**
     * 计算累加校验和, 指令码0xDD或0xDB时额外加1
     *
     * @return 校验和
     */
    public byte computeSumAlt() {
        byte tmp = 0x00;
        tmp += cla;
        tmp += sw;
        tmp += ins;
        // 0xDB also adds P2 and 1 here, while the other two methods leave P2 out for it.
        if ((ins == (byte) 0xDD) || (ins == (byte) 0xDB)){
            tmp += p2;
            tmp += 0x01;
        }
        if (data != null) {
            tmp += (byte)(data.length/256);
            tmp += (byte) (data.length&0xFF);
            for (byte b : data) {
                tmp += b;
            }
        }
        if (sw != (byte) 0x13){
            tmp += trailer;
        }
        return tmp;
    }
}
