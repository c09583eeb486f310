/* Reports the key a finger rests on while a blind PIN pad layout is shown. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnHoverListener {

    void onHoverKey(byte keyCode);
}
