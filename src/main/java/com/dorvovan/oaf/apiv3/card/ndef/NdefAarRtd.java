/* An Android application record: the package that a reading phone opens. */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefAarRtd {

    private final String packageName;

    public NdefAarRtd(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
