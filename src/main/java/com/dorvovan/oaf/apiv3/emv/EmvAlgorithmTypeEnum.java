/* The algorithm family of an EMV transaction (SM2: the Chinese national algorithms). */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvAlgorithmTypeEnum {
    SM2
}
