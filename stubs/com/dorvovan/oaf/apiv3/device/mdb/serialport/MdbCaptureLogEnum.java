/* Stand-in (terminal MDB port driver): starts and stops the driver's traffic capture. */
package com.dorvovan.oaf.apiv3.device.mdb.serialport;

public enum MdbCaptureLogEnum {
    START_CAPTURE,
    STOP_CAPTURE
}
