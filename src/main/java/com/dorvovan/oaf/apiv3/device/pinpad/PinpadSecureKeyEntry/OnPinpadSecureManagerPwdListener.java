/* Reports manager password entry for secure key entry: each key pressed, then the result. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public interface OnPinpadSecureManagerPwdListener {

    void onInputPasswordResult(int retCode);

    void onSendKey(byte keyCode);
}
