/* Reports secure key component entry: each key pressed, then the result with the component. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

public interface OnPinpadSecureKeyComponentEntryListener {

    void onInputKeyComponentResult(int retCode, byte[] keyComponent);

    void onSendKey(byte keyCode);
}
