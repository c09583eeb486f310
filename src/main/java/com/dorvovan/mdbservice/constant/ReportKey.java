package com.dorvovan.mdbservice.constant;

/**
 * A class with no members; it declares no report keys.
 */
public class ReportKey {
}
