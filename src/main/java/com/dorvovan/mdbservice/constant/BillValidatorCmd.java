/*
 * A class with no members; it defines no command values.
 */
package com.dorvovan.mdbservice.constant;

public class BillValidatorCmd {
}
