/*
 * Loads a master key sent by a key loader over a serial port. The Ddi serial port calls are not
 * in this build yet, so a load fails (-1).
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

class ImportMkey {

    private final boolean isSm4;

    ImportMkey(boolean isSm4) {
        this.isSm4 = isSm4;
    }

    int byCom(int mKeyIdx, int comPort) {
        return -1;
    }

    void cancel() {
    }
}
