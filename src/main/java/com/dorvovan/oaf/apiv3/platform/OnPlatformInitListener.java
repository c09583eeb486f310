/*
 * Hears whether the platform's system service is ready: 0 once it is bound, -1 if it cannot be.
 */
package com.dorvovan.oaf.apiv3.platform;

public interface OnPlatformInitListener {

    void onInitResult(int result);
}
