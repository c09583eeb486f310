/* Result of amount entry on the external PIN pad: 0 and the amount reply, or an error code. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputAmountListener {

    void onInputAmountResult(int retCode, String amount);
}
