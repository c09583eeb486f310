/*
 * Stand-in for the NFC user-message library (see NfcUserMessage): a custom record, its TNF (a),
 * type (b), id (c) and payload (d).
 */
package com.xgd.nfcusermessage;

public class b_2 {
    public short a;
    public byte[] b;
    public byte[] c;
    public byte[] d;
}
