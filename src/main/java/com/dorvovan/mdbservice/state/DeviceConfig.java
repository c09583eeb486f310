/*
 * Holds the settings the payment app gives queryStatus (country code, scale factor, decimal
 * places, response time, option bits, device type and mode, timers), the feature level, monetary
 * format and idle mode the VMC negotiates, and what the core firmware supports, all in
 * one lazily created shared instance. Fields are package-private, so classes in this package can
 * read or write them directly without the accessors. Creation is guarded by the double-checked
 * lock in getInstance, but field access takes no lock. No method checks or links values, so
 * callers must keep them consistent.
 */
package com.dorvovan.mdbservice.state;

public class DeviceConfig {

    private static volatile DeviceConfig instance;

    public static DeviceConfig getInstance() {
        if (instance == null) {
            synchronized (DeviceConfig.class) {
                if (instance == null) {
                    instance = new DeviceConfig();
                }
            }
        }
        return instance;
    }

    /**
     * The country code and identity strings start null until set; model has a setter but no
     * getter here.
     */
    String countryCode;
    String vendorId;
    String model;
    String serialNumber;
    /**
     * respondAckFirst, notifyStatus and supportCashSale start true, so a fresh instance reports
     * all three as on before any configuration call.
     */
    boolean respondAckFirst = true;
    boolean notifyStatus = true;
    boolean supportCashSale = true;
    /**
     * deviceMode and monetaryFormat have no initializer and read as 0 until set; no unit or
     * range is enforced.
     */
    int deviceMode;
    int monetaryFormat;
    int deviceType = 0;
    int delayTime = 0;
    int waitEndSessionTime = 0;

    /**
     * alwaysIdle, requestRefunds and revalueApproved rely on Java's false default, the same value
     * the explicitly initialized flags get.
     */
    boolean newCoreVersion = false;
    boolean alwaysIdle;
    boolean requestRefunds;
    boolean revalueApproved;
    boolean supportRemoteVend = false;
    boolean supportMultiVend = false;

    boolean initAlwaysIdle = false;
    boolean respondInSp = false;

    /**
     * An int set freely through setInitMonetaryFormat; no transitions are checked.
     */
    int initMonetaryFormat = 0;
    byte scaleFactor;

    /**
     * These byte fields start at 0 and accept any byte value. A value above 127 in unsigned terms
     * reads back negative when widened to int.
     */
    byte decimalPlaces;
    byte miscOptions;
    byte initFeatureLevel;
    byte featureLevel;
    byte responseTime;

    /**
     * Fixed at 5 s: there is a getter but no setter, so only same-package code can change it.
     */
    int sessionCompleteDelay = 5;
    int versionCode;

    boolean needUpdate = false;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DeviceConfig() {}

    public boolean getSupportCashSale() { return supportCashSale; }
    public boolean getSupportMultiVend() { return supportMultiVend; }
    public boolean getSupportRemoteVend() { return supportRemoteVend; }

    public int getInitMonetaryFormat() { return initMonetaryFormat; }
    public void setDecimalPlaces(byte decimalPlaces) { this.decimalPlaces = decimalPlaces; }
    public void setInitMonetaryFormat(int initMonetaryFormat) { this.initMonetaryFormat = initMonetaryFormat; }

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public void setInitAlwaysIdle(boolean initAlwaysIdle) { this.initAlwaysIdle = initAlwaysIdle; }

    public String getCountryCode() { return countryCode; }
    public void setMiscOptions(byte miscOptions) { this.miscOptions = miscOptions; }
    public void setDelayTime(int delayTime) { this.delayTime = delayTime; }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public void setAlwaysIdle(boolean alwaysIdle) { this.alwaysIdle = alwaysIdle; }

    public byte getDecimalPlaces() { return decimalPlaces; }
    public void setInitFeatureLevel(byte initFeatureLevel) { this.initFeatureLevel = initFeatureLevel; }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public void setVendorId(String vendorId) { this.vendorId = vendorId; }
    public void setNeedUpdate(boolean needUpdate) { this.needUpdate = needUpdate; }
    public int getDeviceMode() { return deviceMode; }
    public void setFeatureLevel(byte featureLevel) { this.featureLevel = featureLevel; }

    /**
     * deviceType and waitEndSessionTime are stored as given; nothing here checks or compares them
     * with sessionCompleteDelay.
     */
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public void setModel(String model) { this.model = model; }
    public void setNewCoreVersion(boolean newCoreVersion) { this.newCoreVersion = newCoreVersion; }
    public String getSerialNumber() { return serialNumber; }
    public void setResponseTime(byte responseTime) { this.responseTime = responseTime; }
    public void setMonetaryFormat(int monetaryFormat) { this.monetaryFormat = monetaryFormat; }
    public void setNotifyStatus(boolean notifyStatus) { this.notifyStatus = notifyStatus; }
    public int getDeviceType() { return deviceType; }
    public void setScaleFactor(byte scaleFactor) { this.scaleFactor = scaleFactor; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }

    public void setRespondInSp(boolean respondInSp) {
        this.respondInSp = respondInSp;
    }

    public void setRequestRefunds(boolean requestRefunds) { this.requestRefunds = requestRefunds; }
    public void setWaitEndSessionTime(int waitEndSessionTime) {this.waitEndSessionTime = waitEndSessionTime;}

    public String getVendorId() { return vendorId; }
    public void setRespondAckFirst(boolean respondAckFirst) { this.respondAckFirst = respondAckFirst; }

    public byte getMiscOptions() { return miscOptions; }
    public void setRevalueApproved(boolean revalueApproved) {
        this.revalueApproved = revalueApproved;
    }
    public int getMonetaryFormat() { return monetaryFormat; }
    public void setSupportCashSale(boolean supportCashSale) { this.supportCashSale = supportCashSale; }
    public byte getInitFeatureLevel() { return initFeatureLevel; }
    public void setSupportMultiVend(boolean supportMultiVend) { this.supportMultiVend = supportMultiVend; }
    public byte getFeatureLevel() { return featureLevel; }
    public void setSupportRemoteVend(boolean supportRemoteVend) { this.supportRemoteVend = supportRemoteVend; }
    public byte getResponseTime() { return responseTime; }
    public byte getScaleFactor() { return scaleFactor; }
    public int getSessionCompleteDelay() { return sessionCompleteDelay; }
    public int getVersionCode() { return versionCode; }
    public int getWaitEndSessionTime() { return waitEndSessionTime; }
    public boolean getInitAlwaysIdle() { return initAlwaysIdle; }
    public boolean getAlwaysIdle() { return alwaysIdle; }
    public boolean getNeedUpdate() { return needUpdate; }
    public boolean getNewCoreVersion() { return newCoreVersion; }
    public boolean getNotifyStatus() { return notifyStatus; }
    public boolean getRespondInSp() { return respondInSp; }
    public boolean getRequestRefunds() { return requestRefunds; }
    public boolean getRespondAckFirst() { return respondAckFirst; }
    public boolean getRevalueApproved() { return revalueApproved; }

}
