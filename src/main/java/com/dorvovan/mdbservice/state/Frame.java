/*
 * Carries one frame as raw bytes with its type, length and checksum, all filled in by the caller
 * through setters.
 */
package com.dorvovan.mdbservice.state;

public class Frame {
    /**
     * Stored by reference, not copied, so later writes to the caller's array show through getData.
     */
    private byte[] data;
    private byte frameType;
    private int dataLength;
    private byte checksum;
    private boolean valid;

    public Frame() {

    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void setChecksum(byte checksum) {
        this.checksum = checksum;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLength() {
        return dataLength;
    }

    public byte getChecksum() {
        return checksum;
    }

    public byte getFrameType() {
        return frameType;
    }
}
