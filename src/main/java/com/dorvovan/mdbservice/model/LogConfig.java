/*
 * Wraps one MDB log level value from the device library; it is fixed at construction, since there
 * is no setter.
 */
package com.dorvovan.mdbservice.model;

import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbLogLevelEnum;

public class LogConfig {
    private MdbLogLevelEnum logLevel;

    public LogConfig(MdbLogLevelEnum logLevel) {
        this.logLevel = logLevel;
    }

    public MdbLogLevelEnum getLogLevel() {
        return logLevel;
    }
}
