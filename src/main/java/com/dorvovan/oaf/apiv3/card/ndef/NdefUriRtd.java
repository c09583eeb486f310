/* An NDEF URI record: the NFC Forum URI identifier code (the prefix) and the rest of the URI. */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefUriRtd {

    private final int uiProtocol;
    private final String uri;

    public NdefUriRtd(int uiProtocol, String uri) {
        this.uiProtocol = uiProtocol;
        this.uri = uri;
    }

    public int getUiProtocol() {
        return uiProtocol;
    }

    public String getUri() {
        return uri;
    }
}
