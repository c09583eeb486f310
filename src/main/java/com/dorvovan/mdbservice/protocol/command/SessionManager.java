/*
 * Session bookkeeping of the cashless device for the payment app's reports: clear drops every
 * command flag (as a VMC reset does), and setEnabled marks whether a begin-session request is
 * outstanding.
 */
package com.dorvovan.mdbservice.protocol.command;

import com.dorvovan.mdbservice.command.FlagStore;

public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public void clear() {
        FlagStore.getInstance().resetFlags();
    }

    public void setEnabled(boolean enabled) {
        FlagStore.getInstance().setSessionRequested(enabled);
    }
}
