/* Reports EPS PIN entry: each key pressed, then the result with the open PIN pad handle. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnEpsPinPadInputListener {

    void onInputResult(int retCode, int[] devHandle);

    void onSendKey(byte keyCode);
}
