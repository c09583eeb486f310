package com.dorvovan.mdbservice.constant;

/**
 * A class with no members; it defines no payment methods.
 */
public class PaymentMethod {
}
