/* Reports card number entry on the PIN pad: each key pressed, then the result with the card. */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

public interface OnPinPadCardNumberInputListener {

    void onInputResult(int retCode, CardInfoEntity cardInfo);

    void onSendKey(byte keyCode);
}
