/* Whether P2PE returns the CVV in clear or encrypted. */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PECvvMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
