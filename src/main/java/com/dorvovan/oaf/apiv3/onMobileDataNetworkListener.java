/*
 * Hears the mobile network: the service state with a description, the data connection state and
 * the signal strength.
 */
package com.dorvovan.oaf.apiv3;

import java.util.Map;

public interface onMobileDataNetworkListener {

    void onServiceStatusChanged(int state, String description);

    void onStatusChanged(Map data);

    void onStrengthChanged(Map strength);
}
