/* Whether P2PE returns the expiry date in clear or encrypted. */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public enum P2PEExpiredDateMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
