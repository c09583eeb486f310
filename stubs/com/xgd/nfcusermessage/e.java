/*
 * Stand-in for the NFC user-message library (see NfcUserMessage): a URI record, the URI (a) after
 * the prefix of the NFC Forum URI identifier code (b).
 */
package com.xgd.nfcusermessage;

public class e {
    public String a;
    public int b;
}
