/*
 * Stand-in for the secure processor's half-key cipher request: data, its length, which half of a
 * double-length DES key (0 first, 1 last), and the key's area and index; the result comes back in
 * outdata.
 */
package com.xinguodu.ddiinterface.struct;

public class StrHkey {

    private byte[] indata;
    private int len;
    private int half;
    private int area;
    private int index;
    private byte[] outdata;

    public byte[] getIndata() {
        return indata;
    }

    public void setIndata(byte[] indata) {
        this.indata = indata;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getHalf() {
        return half;
    }

    public void setHalf(int half) {
        this.half = half;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getOutdata() {
        return outdata;
    }

    public void setOutdata(byte[] outdata) {
        this.outdata = outdata;
    }
}
