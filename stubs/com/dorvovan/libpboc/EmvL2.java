/*
 * Stand-in for the terminal's second native EMV kernel (libpboc, level 2), with only what the SDK
 * calls: it takes the offline PIN cipher as EmvCore does.
 */
package com.dorvovan.libpboc;

public class EmvL2 extends EmvCore {

    private static final EmvL2 INSTANCE = new EmvL2();

    public static EmvL2 getInstance() {
        return INSTANCE;
    }
}
