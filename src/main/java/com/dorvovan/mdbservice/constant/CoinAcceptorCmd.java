/*
 * A class with no members; it declares no constants.
 */
package com.dorvovan.mdbservice.constant;

public class CoinAcceptorCmd {
}
