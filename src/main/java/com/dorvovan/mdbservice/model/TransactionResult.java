/*
 * Pairs a trade outcome with a message text. Both are set once in the constructor and only read
 * afterward, and either may be null.
 */
package com.dorvovan.mdbservice.model;

import com.dorvovan.mdbservice.constant.TransResult;

public class TransactionResult {
    private TransResult result;
    private String message;

    public TransactionResult(TransResult result, String message) {
        this.result = result;
        this.message = message;
    }

    public TransResult getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
