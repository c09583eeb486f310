/* The PIN block format (ISO 9564 formats 0 to 4). */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinAlgorithmModeEnum {
    ISO9564FMT0,
    ISO9564FMT1,
    ISO9564FMT2,
    ISO9564FMT3,
    ISO9564FMT4
}
