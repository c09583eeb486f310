/*
 * Log settings, from DISABLE through single levels to ALL, and ALL_WITH_CMD, which adds command
 * logging.
 */
package com.dorvovan.mdbservice.constant;

public enum LogLevel {

    /**
     * Disable the log feature.
     * */
    DISABLE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    /**
     * Enable combining all log levels.
     * */
    ALL,

    /**
     * Enable combining all log levels and mdb command.
     * */
    ALL_WITH_CMD
}
