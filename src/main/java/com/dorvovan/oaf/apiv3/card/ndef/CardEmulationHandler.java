/*
 * NFC tag emulation: presents a Type 2 or Type 4 tag holding NDEF data to a reader until the
 * timeout or closeNfc, and builds the NDEF data for each kind of message.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public interface CardEmulationHandler {

    int openNfc(NfcTagTypeEnum type, byte[] ndefDataHex, int timeout, OnCardEmulationListener listener);

    void closeNfc();

    int setUid(NfcTagTypeEnum type, byte[] uid);

    byte[] getNfcDataWithAmt(NfcTagTypeEnum type, String amt, String enCode, String componentName, String data, String pkgName);

    byte[] getNfcDataWithText(NfcTagTypeEnum type, String enCode, String text);

    byte[] getNfcDataWithUri(NfcTagTypeEnum type, int uiProtocol, String uri);

    byte[] getNfcDataWithUserMessage(NfcTagTypeEnum type, NdefUserMessageRecord nfcUserMessageRecord);
}
