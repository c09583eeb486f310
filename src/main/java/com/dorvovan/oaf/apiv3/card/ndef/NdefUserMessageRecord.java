/* The records of one NDEF user message: text, URI, Android application and custom records (each may be null). */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefUserMessageRecord {

    private final NdefTextRtd[] textArray;
    private final NdefUriRtd[] uriArray;
    private final NdefAarRtd[] aarArray;
    private final NdefCustomRecord[] customArray;

    public NdefUserMessageRecord(NdefTextRtd[] textArray, NdefUriRtd[] uriArray, NdefAarRtd[] aarArray, NdefCustomRecord[] customArray) {
        this.textArray = textArray;
        this.uriArray = uriArray;
        this.aarArray = aarArray;
        this.customArray = customArray;
    }

    public NdefTextRtd[] getTextArray() {
        return textArray;
    }

    public NdefUriRtd[] getUriArray() {
        return uriArray;
    }

    public NdefAarRtd[] getAarArray() {
        return aarArray;
    }

    public NdefCustomRecord[] getCustomArray() {
        return customArray;
    }
}
