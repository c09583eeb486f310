package com.dorvovan.mdbservice.constant;

/**
 * A class with no members; it defines no parameters.
 */
public class TransParam {
}
