package com.dorvovan.mdbservice.constant;

/**
 * A class with no members; it defines no modes.
 */
public class DeviceMode {
}
