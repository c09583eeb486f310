/* Result of PIN entry on the external PIN pad: 0 and the PIN block, or an error code. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputPinListener {

    void onInputPinResult(int retCode, byte[] data);
}
