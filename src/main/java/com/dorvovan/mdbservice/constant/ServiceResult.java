package com.dorvovan.mdbservice.constant;

/**
 * A class with no members; it defines no result values.
 */
public class ServiceResult {
}
