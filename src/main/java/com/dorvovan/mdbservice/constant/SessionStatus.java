package com.dorvovan.mdbservice.constant;

/**
 * Session events: begin, cancel, device reset and age verification status.
 */
public enum SessionStatus {
    BEGIN_SESSION,
    CANCEL_SESSION,
    RESET_DEVICE,
    AGE_VERIFICATION_STATUS,
}
