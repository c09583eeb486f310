/* Screen rectangles of the PIN pad keys for secure key entry; the same keys as a PIN layout. */
package com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadLayoutEntity;

public class PinpadSecureKeyLayoutEntity extends PinpadLayoutEntity {
}
