/*
 * One-dimensional barcode formats; the value is the format code handed to the code generator.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum BarcodeFormatEnum {
    CODE_128(0), CODE_39(1), CODE_93(2), CODABAR(3), EAN_8(4), EAN_13(5), UPC_A(6), ITF(7);

    private final int value;

    BarcodeFormatEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
