/* The EMV transaction flow: simplified, full, or the contactless quick flow. */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvTransFlowEnum {
    SIMPLE,
    FULL,
    QPASS
}
