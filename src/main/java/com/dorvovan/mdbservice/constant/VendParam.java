/*
 * Keys for vend settings: price limits, idle mode and feature level.
 */
package com.dorvovan.mdbservice.constant;

public enum VendParam {
    /**
     * vend max price...
     * */
    MAX_PRICE,
    /**
     * vend min price...
     * */
    MIN_PRICE,
    IDLE_MODE,
    FEATURE_LEVEL,
}
