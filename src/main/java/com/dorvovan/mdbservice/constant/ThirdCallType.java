package com.dorvovan.mdbservice.constant;

/**
 * A class with no members; it declares no call types.
 */
public class ThirdCallType {
}
