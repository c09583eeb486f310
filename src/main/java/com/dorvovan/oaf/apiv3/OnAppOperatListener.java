/*
 * Hears the result of an app install or uninstall: 0 on success, otherwise the SDK's error code.
 */
package com.dorvovan.oaf.apiv3;

public interface OnAppOperatListener {

    void onOperatResult(int result);
}
