/*
 * Holds one process-wide enabled switch in a lazily created singleton. The double-checked lock in
 * getInstance builds it once, and the volatile field hands other threads a fully built object.
 */
package com.dorvovan.mdbservice.state;

public class FeatureFlags {
    private static volatile FeatureFlags instance;

    private FeatureFlags() {}

    public static FeatureFlags getInstance() {
        if (instance == null) {
            synchronized (FeatureFlags.class) {
                if (instance == null) {
                    instance = new FeatureFlags();
                }
            }
        }
        return instance;
    }

    boolean enabled = false;
    boolean locked = false;

    public void setEnabled(boolean enabled) { this.enabled = enabled;}
    public boolean getEnabled() { return enabled; }
}
