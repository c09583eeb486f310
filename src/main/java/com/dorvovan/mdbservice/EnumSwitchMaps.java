/*
 * Builds two lookup tables that turn a ReportType or LogLevel constant's ordinal into a small case
 * number, so a switch can branch on those numbers instead of on the enum directly. Each table is
 * sized to the enum's current constant count and filled once, in the static initializer, when the
 * class is first used. Every assignment is wrapped in its own try so that a constant missing at
 * run time leaves its slot at 0 instead of failing class setup. A lookup that returns 0 therefore
 * matches no numbered case.
 */
package com.dorvovan.mdbservice;

import com.dorvovan.mdbservice.constant.LogLevel;
import com.dorvovan.mdbservice.constant.ReportType;

/**
 * Ordinal lookup tables for switches over {@link ReportType} and {@link LogLevel}.
 */
class EnumSwitchMaps {
    /**
     * One slot per ReportType constant, indexed by ordinal; slots default to 0 until the static
     * block writes case numbers 1 to 10.
     */
    static final int[] $SwitchMap$com$dorvovan$mdbservice$constant$ReportType = new int[ReportType.values().length];
    /**
     * Assigned exactly once, at the point in the static block after the ReportType entries are
     * filled.
     */
    static final int[] $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel;

    static {
        // Swallowing NoSuchFieldError keeps one absent constant from stopping the rest of the
        // table being built; that constant's slot just stays 0.
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.TRADE_RESULT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.SELECTION_REQUEST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.COUPON_REPORT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.BEGIN_SESSION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.CANCEL_SESSION_REQUEST.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.RESET_DEVICE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.USER_DEFINED_DATA.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.AGE_VERIFICATION_STATUS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.SUPPORT_AGE_VERIFICATION.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$ReportType[ReportType.SET_MDB_LOG_TYPE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        // Sized from LogLevel.values() when this line runs, so the table always covers every
        // constant present.
        $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel = new int[LogLevel.values().length];
        try {
            // For example, looking up LogLevel.DEBUG.ordinal() in this table yields 1, which
            // selects the first numbered case of a switch over log levels.
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.DEBUG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.INFO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.WARN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.ALL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.ALL_WITH_CMD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$dorvovan$mdbservice$constant$LogLevel[LogLevel.DISABLE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
