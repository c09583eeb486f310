/* Result of waiting for a key on the external PIN pad: 0 and the key code, or an error code. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadKeyEchoListener {

    void onKeyEchoResult(int retCode, byte keyCode);
}
