/*
 * Stand-in for the NFC user-message library (see NfcUserMessage): the records of one message,
 * text (a), URI (b), Android application (c) and custom records (d).
 */
package com.xgd.nfcusermessage;

public class c {
    public d[] a;
    public e[] b;
    public a_2[] c;
    public b_2[] d;
}
