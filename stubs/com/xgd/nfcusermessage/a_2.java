/*
 * Stand-in for the NFC user-message library (see NfcUserMessage): an Android application record,
 * its package name (a).
 */
package com.xgd.nfcusermessage;

public class a_2 {
    public String a;
}
