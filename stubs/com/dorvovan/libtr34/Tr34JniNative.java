/*
 * Stand-in for the terminal's native TR-34 library: binding, unbinding and two-pass key token
 * messages handled by the secure processor.
 */
package com.dorvovan.libtr34;

public class Tr34JniNative {

    public static int ddi_security_pinpad_tr34_cmd_deal(int dev, int cmd, int inLen, byte[] in, int[] outLen, byte[] out, int outCap) {
        return -1;
    }
}
