/* Which part of a double-length DES key is used: the first half, the last half, or the whole key. */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DesKeyModeEnum {
    KEY_FIRST,
    KEY_LAST,
    KEY_ALL
}
