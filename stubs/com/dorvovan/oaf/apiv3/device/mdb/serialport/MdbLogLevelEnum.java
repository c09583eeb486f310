/* Stand-in (terminal MDB port driver): how much of the MDB traffic the driver logs. */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbLogLevelEnum {
    MDB_LOG_LEVEL_NORMAL,
    MDB_LOG_LEVEL_ALL
}
