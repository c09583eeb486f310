/*
 * A class with no members, holding no data or behaviour.
 */
package com.dorvovan.mdbservice.constant;

public class CmdData {
}
