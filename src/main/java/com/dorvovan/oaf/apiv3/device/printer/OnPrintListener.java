/*
 * Receives the result of a print job: 0, or a negative printer error code.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public interface OnPrintListener {

    void onPrintResult(int retCode);
}
