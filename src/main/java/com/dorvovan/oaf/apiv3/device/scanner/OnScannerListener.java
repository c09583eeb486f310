/*
 * Receives the scanner's init result and each scan result (code and decoded text).
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public interface OnScannerListener {

    void onInitResult(int retCode);

    void onScannerResult(int retCode, String data);
}
