/* Stand-in (terminal MDB port driver): the two sides of the terminal's MDB port. */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbModeEnum {
    MDB_MODE_SLAVE,
    MDB_MODE_MASTER
}
