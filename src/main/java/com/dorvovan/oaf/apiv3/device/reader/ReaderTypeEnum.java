/* Where contactless cards are searched: the terminal's own reader or the external PIN pad's. */
package com.dorvovan.oaf.apiv3.device.reader;

public enum ReaderTypeEnum {
    INNER,
    OUTER
}
