/*
 * Outcomes of a vend, including cancellation and session end.
 */
package com.dorvovan.mdbservice.constant;

public enum VendResult {
    VEND_SUCCESS,
    VEND_FAILURE,
    VEND_CANCEL,
    VEND_END_SESSION,
}
