/*
 * Holds a payload array and done and ready markers for one unit of data; setPayload keeps the
 * given array itself, without copying.
 */
package com.dorvovan.mdbservice.state;

public class Packet {
    boolean done;
    boolean ready;
    byte[] payload;

    public Packet() {
    }

    public void setDone(boolean done) {
        this.done = done;
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
    public byte[] getPayload() {
        return payload;
    }
}
