/* Reports PIN pad input: each key pressed, then the result (0 and the PIN block, or an error code). */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadInputListener {

    void onInputResult(int retCode, byte[] data);

    void onSendKey(byte keyCode);
}
