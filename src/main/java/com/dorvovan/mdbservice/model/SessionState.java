/*
 * Wraps one SessionStatus value, fixed at construction and read through getStatus.
 */
package com.dorvovan.mdbservice.model;

import com.dorvovan.mdbservice.constant.SessionStatus;

public class SessionState {
    private SessionStatus status;

    public SessionState(SessionStatus status) {
        this.status = status;
    }

    public SessionStatus getStatus() {
        return status;
    }
}
