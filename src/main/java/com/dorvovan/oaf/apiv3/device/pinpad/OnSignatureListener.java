/* Reports an electronic signature taken on the external PIN pad. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnSignatureListener {

    void onSignatureResult(int retCode, byte[] signData);
}
