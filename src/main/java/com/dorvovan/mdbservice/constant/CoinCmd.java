/*
 * A class with no members and no command values.
 */
package com.dorvovan.mdbservice.constant;

public class CoinCmd {
}
