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
     * All flags default to false, so a fresh instance reports power off, no session and no fault
     * until a setter says otherwise.
     */
    private boolean powerOn = false;
    private boolean doorOpen = false;
    private boolean coinAccepted = false;
    private boolean cashAccepted = false;
    private boolean tradeBusy = false;
    private boolean payInProgress = false;
    private boolean timeoutFlag = false;
    private boolean resetDone = false;
    private boolean cardInserted = false;
    private boolean lowBalance = false;
    private boolean fault = false;
    private boolean connected = false;
    private boolean sessionOpen = false;
    private boolean shutdown = false;

    /**
     * Each setter overwrites one field and returns nothing; setting the same value twice has no
     * further effect.
     */
    public void setPowerOn(boolean powerOn) { this.powerOn = powerOn; }
    public void setDoorOpen(boolean doorOpen) { this.doorOpen = doorOpen; }
    public void setCoinAccepted(boolean coinAccepted) {this.coinAccepted = coinAccepted;}
    public void setCashAccepted(boolean cashAccepted) { this.cashAccepted = cashAccepted; }
    public void setTradeBusy(boolean tradeBusy) { this.tradeBusy = tradeBusy; }
    public void setPayInProgress(boolean payInProgress) { this.payInProgress = payInProgress; }
    public void setTimeoutFlag(boolean timeoutFlag) {this.timeoutFlag = timeoutFlag;}
    public void setResetDone(boolean resetDone) { this.resetDone = resetDone; }
    public void setCardInserted(boolean cardInserted) { this.cardInserted = cardInserted; }
    public void setLowBalance(boolean lowBalance) { this.lowBalance = lowBalance; }
    public void setFault(boolean fault) { this.fault = fault; }
    public void setConnected(boolean connected) {this.connected = connected;}
    public void setSessionOpen(boolean sessionOpen) { this.sessionOpen = sessionOpen; }
    public void setShutdown(boolean shutdown) { this.shutdown = shutdown; }

    public boolean getPowerOn() { return powerOn; }
    public boolean getDoorOpen() { return doorOpen; }
    public boolean getCoinAccepted() { return coinAccepted; }
    public boolean getCashAccepted() { return cashAccepted; }
    public boolean getTradeBusy() { return tradeBusy; }
    public boolean getPayInProgress() { return payInProgress; }
    public boolean getTimeoutFlag() { return timeoutFlag; }
    public boolean getResetDone() { return resetDone; }
    public boolean getCardInserted() { return cardInserted; }
    public boolean getLowBalance() { return lowBalance; }
    public boolean getFault() { return fault; }
    public boolean getConnected() { return connected; }
    public boolean getSessionOpen() { return sessionOpen; }
    public boolean getShutdown() { return shutdown; }
}
