/* The key injected for DUKPT: an initial key (IPEK) or the base derivation key (BDK). */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptKeyTypeEnum {
    IPEK,
    BDK
}
