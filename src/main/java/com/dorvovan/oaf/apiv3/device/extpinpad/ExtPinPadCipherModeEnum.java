/* The block cipher mode of an external PIN pad calculation. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum ExtPinPadCipherModeEnum {
    ECB,
    CBC
}
