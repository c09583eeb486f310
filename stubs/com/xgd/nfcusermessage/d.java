/*
 * Stand-in for the NFC user-message library (see NfcUserMessage): a text record, its text (a),
 * language code (b) and encoding (c: 0 UTF-8, else UTF-16).
 */
package com.xgd.nfcusermessage;

public class d {
    public String a;
    public String b;
    public int c;
}
