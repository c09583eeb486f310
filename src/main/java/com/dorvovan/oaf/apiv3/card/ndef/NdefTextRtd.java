/* An NDEF text record: its encoding (0 UTF-8, else UTF-16), language code and text. */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefTextRtd {

    private final int encode;
    private final String languageCode;
    private final String text;

    public NdefTextRtd(int encode, String languageCode, String text) {
        this.encode = encode;
        this.languageCode = languageCode;
        this.text = text;
    }

    public int getEncode() {
        return encode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getText() {
        return text;
    }
}
