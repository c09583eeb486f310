/* Versions that the external PIN pad reports: boot, core, application and hardware. */
package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * A plain holder with no checks: each getter returns null until its setter runs, and setters
 * accept null. ExternalPinPad.extPinPadGetDeviceInfo tests only whether the entity itself is null,
 * never its fields.
 */
public class ExtPinPadInfoEntity {

    /**
     * The version strings are kept as given, with no parsing or format check.
     */
    private String bootVersion;
    private String coreVersion;
    private String appVersion;
    private String hardwareVersion;

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
