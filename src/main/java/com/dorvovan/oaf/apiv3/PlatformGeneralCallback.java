/*
 * Hears the data that the system service sends back while it runs a general method.
 */
package com.dorvovan.oaf.apiv3;

public interface PlatformGeneralCallback {

    void onCallbackMethod(byte[] data);
}
