/* An NDEF record given as it stands: TNF, type, id and payload. */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefCustomRecord {

    private final short tnf;
    private final byte[] type;
    private final byte[] id;
    private final byte[] payLoad;

    public NdefCustomRecord(short tnf, byte[] type, byte[] id, byte[] payLoad) {
        this.tnf = tnf;
        this.type = type;
        this.id = id;
        this.payLoad = payLoad;
    }

    public short getTnf() {
        return tnf;
    }

    public byte[] getType() {
        return type;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getPayLoad() {
        return payLoad;
    }
}
