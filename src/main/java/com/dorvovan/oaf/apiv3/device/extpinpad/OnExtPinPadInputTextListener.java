/* Result of text entry on the external PIN pad: 0 and the text, or an error code. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public interface OnExtPinPadInputTextListener {

    void onInputTextResult(int retCode, String text);
}
