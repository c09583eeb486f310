/*
 * Barcode symbologies; the value is the key under which the camera-decode service reads whether
 * the symbology is enabled.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public enum SymbolEnum {
    QR("qr"),
    CODE128("code128"),
    PDF417("pdf417"),
    RSS("rss"),
    INT25("int25"),
    EAN13("ean13"),
    UPCA("upca"),
    UPCE0("upce0"),
    UPCE1("upce1"),
    EAN8("ean8"),
    CODABAR("codabar"),
    CODE93("code93"),
    CODE39("code39"),
    DATAMATRIX("datamatrix"),
    COMPOSITE("composite");

    private final String value;

    SymbolEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
