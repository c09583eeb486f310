/* The algorithm of a key on the external PIN pad; DES and AES also take their size from the key length. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum ExtPinPadKeyAlgTypeEnum {
    DES,
    AES,
    SM4
}
