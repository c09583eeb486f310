/*
 * Holds the USB vendor and product IDs that UsbSerialImpl.open matches against attached devices,
 * plus the baud rate, parity, stop bits and data bits it applies to the chosen port. The no-arg
 * constructor keeps the field defaults, and any field can be changed through its setter before
 * open is called.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public class UsbSerialCfgEntity {



    private int vid = 0x067b;

    private int pid = 0x23a3;

    /**
     * 串口波特率，默认115200
     */
    private int baudRate = 115200;

    private int parity = 0;

    private int stopBits = 1;

    private int dataBits = 8;

    public UsbSerialCfgEntity() {
    }

    /**
     * The argument order puts parity before stopBits, while UsbSerialImpl passes stopBits before
     * parity to the port, so positional callers must follow this order.
     */
    public UsbSerialCfgEntity(int vid, int pid, int baudRate, int dataBits, int parity, int stopBits) {
        this.vid = vid;
        this.pid = pid;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParity() {
        return parity;
    }

    public int getPid() {
        return pid;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getVid() {
        return vid;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }
}
