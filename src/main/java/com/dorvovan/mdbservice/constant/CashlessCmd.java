/*
 * Builds cashless command bytes. Each one is a fixed low command code OR-ed with a high nibble
 * chosen from the shared DeviceConfig device type.
 */
package com.dorvovan.mdbservice.constant;

import com.dorvovan.mdbservice.state.DeviceConfig;

public class CashlessCmd {
    /********region cashless*****/
    private byte reset = (byte) 0x00;
    private byte setup = (byte) 0x01;
    private byte poll = (byte) 0x02;
    private byte vend = (byte) 0x03;
    private byte reader = (byte) 0x04;
    private byte revalue = (byte) 0x05;
    private byte expansion = (byte) 0x07;

    /********end cashless*****/
    public byte getExpansionCmd(){
        // A device type of exactly 1 gives 0x60|0x07 = 0x67; any other type gives 0x17.
        return (byte) ((DeviceConfig.getInstance().getDeviceType() == 1 ? 0x60 : 0x10) | expansion);
    }

    public byte getResetCmd(){
        return (byte) ((DeviceConfig.getInstance().getDeviceType() == 1 ? 0x60 : 0x10) | reset);
    }

}
