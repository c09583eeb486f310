/* Reports manual card entry on the PIN pad: each key pressed, then the result with the field typed. */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;

public interface OnPinPadManualInputListener {

    void onInputResult(int retCode, ManualInputInfoEntity manualInputInfo);

    void onSendKey(byte keyCode);
}
