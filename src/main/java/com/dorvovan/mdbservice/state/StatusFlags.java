/*
 * Holds fourteen independent boolean status flags for the device and its current trade, in one
 * lazily created shared instance. Each flag starts false and changes only through its own setter.
 * No setter touches another flag, so callers must clear related flags themselves. Only creation is
 * guarded, by the double-checked lock in getInstance; reads and writes of the flags take no lock.
 */
package com.dorvovan.mdbservice.state;

public class StatusFlags {
    private static volatile StatusFlags instance;
    /**
     * Checks the volatile field once without the lock for the common case, then again inside it,
     * so two threads racing on first use still build only one object.
     */
    public static StatusFlags getInstance() {
        if (instance == null) {
            synchronized (StatusFlags.class) {
                if (instance == null) {
                    instance = new StatusFlags();
                }
            }
        }
        return instance;
    }

    /**
     * All flags default to false, so a fresh instance reports the reader neither initialised nor
     * configured and no reply pending until a setter says otherwise.
     */
    private boolean initDone = false;
    private boolean beginSessionPending = false;
    private boolean cancelSessionPending = false;
    private boolean setupReplyPending = false;
    private boolean peripheralIdPending = false;
    private boolean revalueApprovedPending = false;
    private boolean revalueDeniedPending = false;
    private boolean diagnosticsPending = false;
    private boolean revalueLimitPending = false;
    private boolean virtualPollPending = false;
    private boolean ageVerificationStatusPending = false;
    private boolean pricesConfigured = false;
    private boolean configured = false;
    private boolean virtualSessionCompletePending = false;

    /**
     * Each setter overwrites one field and returns nothing; setting the same value twice has no
     * further effect.
     */
    public void setInitDone(boolean initDone) { this.initDone = initDone; }
    public void setBeginSessionPending(boolean beginSessionPending) { this.beginSessionPending = beginSessionPending; }
    public void setCancelSessionPending(boolean cancelSessionPending) {this.cancelSessionPending = cancelSessionPending;}
    public void setSetupReplyPending(boolean setupReplyPending) { this.setupReplyPending = setupReplyPending; }
    public void setPeripheralIdPending(boolean peripheralIdPending) { this.peripheralIdPending = peripheralIdPending; }
    public void setRevalueApprovedPending(boolean revalueApprovedPending) { this.revalueApprovedPending = revalueApprovedPending; }
    public void setRevalueDeniedPending(boolean revalueDeniedPending) {this.revalueDeniedPending = revalueDeniedPending;}
    public void setDiagnosticsPending(boolean diagnosticsPending) { this.diagnosticsPending = diagnosticsPending; }
    public void setRevalueLimitPending(boolean revalueLimitPending) { this.revalueLimitPending = revalueLimitPending; }
    public void setVirtualPollPending(boolean virtualPollPending) { this.virtualPollPending = virtualPollPending; }
    public void setAgeVerificationStatusPending(boolean ageVerificationStatusPending) { this.ageVerificationStatusPending = ageVerificationStatusPending; }
    public void setPricesConfigured(boolean pricesConfigured) {this.pricesConfigured = pricesConfigured;}
    public void setConfigured(boolean configured) { this.configured = configured; }
    public void setVirtualSessionCompletePending(boolean virtualSessionCompletePending) { this.virtualSessionCompletePending = virtualSessionCompletePending; }

    public boolean getInitDone() { return initDone; }
    public boolean getBeginSessionPending() { return beginSessionPending; }
    public boolean getCancelSessionPending() { return cancelSessionPending; }
    public boolean getSetupReplyPending() { return setupReplyPending; }
    public boolean getPeripheralIdPending() { return peripheralIdPending; }
    public boolean getRevalueApprovedPending() { return revalueApprovedPending; }
    public boolean getRevalueDeniedPending() { return revalueDeniedPending; }
    public boolean getDiagnosticsPending() { return diagnosticsPending; }
    public boolean getRevalueLimitPending() { return revalueLimitPending; }
    public boolean getVirtualPollPending() { return virtualPollPending; }
    public boolean getAgeVerificationStatusPending() { return ageVerificationStatusPending; }
    public boolean getPricesConfigured() { return pricesConfigured; }
    public boolean getConfigured() { return configured; }
    public boolean getVirtualSessionCompletePending() { return virtualSessionCompletePending; }
}
