package com.dorvovan.mdbservice.constant;

/**
 * Kinds of report: trade results, selection and session requests, age verification and log
 * settings.
 */
public enum ReportType {

    TRADE_RESULT,
    SELECTION_REQUEST,

    COUPON_REPORT,
    BEGIN_SESSION,
    CANCEL_SESSION_REQUEST,
    COMMAND_DATA,
    RESET_DEVICE,
    USER_DEFINED_DATA,
    SUPPORT_AGE_VERIFICATION,
    AGE_VERIFICATION_STATUS,

    SET_MDB_LOG_TYPE
}
