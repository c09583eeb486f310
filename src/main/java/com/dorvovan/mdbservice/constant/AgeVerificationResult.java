/*
 * Possible outcomes of an age verification check, starting with UNKNOWN.
 */
package com.dorvovan.mdbservice.constant;

public enum AgeVerificationResult {
    UNKNOWN,
    VALID_CARD,
    INVALID_CARD,
    LESS_THAN_AGE,
}
