/*
 * Three kinds of vend: sale, cash sale and revalue.
 */
package com.dorvovan.mdbservice.constant;

public enum VendType {
    SALE, CASH_SALE, REVALUE
}
