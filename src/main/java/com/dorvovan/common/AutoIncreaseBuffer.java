/*
 * A byte buffer that grows as bytes are written: keypad entry collects key codes in it and the
 * TLV builders append tags, lengths and values.
 */
package com.dorvovan.common;

import java.util.Arrays;

public class AutoIncreaseBuffer {

    private byte[] buf;
    private int count;

    public AutoIncreaseBuffer() {
        this(32);
    }

    public AutoIncreaseBuffer(int capacity) {
        buf = new byte[Math.max(capacity, 1)];
    }

    public void write(byte b) {
        ensure(count + 1);
        buf[count++] = b;
    }

    public void write(byte[] data) {
        ensure(count + data.length);
        System.arraycopy(data, 0, buf, count, data.length);
        count += data.length;
    }

    /** Drops the last byte written, if any. */
    public void backspace() {
        if (count > 0) {
            count--;
        }
    }

    public void reset() {
        count = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    private void ensure(int size) {
        if (size > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(size, buf.length * 2));
        }
    }
}
