package com.dorvovan.mdbservice.constant;

/**
 * Device states, from UNKNOWN and INACTIVE through enable, session, vend and error states.
 */
public enum DeviceStatus {
    UNKNOWN,

    INACTIVE,

    DISABLE,
    ENABLE,
    SESSION_IDLE,
    VEND,
    VEND_CANCEL,
    VEND_SUCCESS,

    END_SESSION,

    SERVICE_ERR,

    PROCESS_ON_DESTROY,
}
