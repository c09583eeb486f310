package com.dorvovan.mdbservice.constant;

/**
 * Outcomes of a trade: unknown, success, failure and cancel, plus a refund failure case.
 */
public enum TransResult {
    /**
     * no trade result...
     * */
    TRADE_UNKNOWN,
    /**
     * trade success
     * */
    TRADE_SUCCESS,
    /**
     * trade failed
     * */
    TRADE_FAILURE,
    /**
     * trade cancelled
     * */
    TRADE_CANCEL,
    REFUND_FAIL,

}
