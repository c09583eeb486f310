/* The DUKPT key variant: the request (terminal to host) key, the response key, or both ways. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptKeyModeEnum {
    REQUEST,
    RESPONSE,
    BOTH
}
