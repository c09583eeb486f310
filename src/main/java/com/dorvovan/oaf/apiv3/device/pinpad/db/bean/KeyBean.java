/*
 * Plain mutable holder pairing a key index with a real index, plus an int flag isTmsKey and four
 * more real indices for the tak, tpk, tdk and tek slots. The work-key slots start at -1, no slot,
 * and the constructors fill only the first two or three fields, so the slots stay -1 until their
 * setters run. Nothing here checks ranges or links the fields to each other; callers decide what each
 * number means.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

public class KeyBean {
    private int mKeyIndex = 0;
    private int mKeyRealIndex = 0;

    private int isTmsKey = 0;
    private int takRealIndex = -1;
    private int tpkRealIndex = -1;
    private int tdkRealIndex = -1;
    private int tekRealIndex = -1;

    public KeyBean() {

    }
    public KeyBean(int mKeyIndex, int mKeyRealIndex) {
        this.mKeyIndex = mKeyIndex;
        this.mKeyRealIndex = mKeyRealIndex;
    }

    /**
     * Delegates to the two-argument constructor first, so both indices are set before the flag;
     * the four per-slot real indices are left at -1.
     */
    public KeyBean(int mKeyIndex, int mKeyRealIndex, int isTmsKey) {
        this(mKeyIndex, mKeyRealIndex);
        this.isTmsKey = isTmsKey;
    }

    public int getIsTmsKey() {
        return isTmsKey;
    }

    public int getTakRealIndex() {
        return takRealIndex;
    }

    public int getTdkRealIndex() {
        return tdkRealIndex;
    }

    public int getTekRealIndex() {
        return tekRealIndex;
    }

    public int getTpkRealIndex() {
        return tpkRealIndex;
    }

    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public int getmKeyRealIndex() {
        return mKeyRealIndex;
    }

    public void setIsTmsKey(int isTmsKey) {
        this.isTmsKey = isTmsKey;
    }

    public void setTakRealIndex(int takRealIndex) {
        this.takRealIndex = takRealIndex;
    }

    public void setTdkRealIndex(int tdkRealIndex) {
        this.tdkRealIndex = tdkRealIndex;
    }

    public void setTekRealIndex(int tekRealIndex) {
        this.tekRealIndex = tekRealIndex;
    }

    public void setTpkRealIndex(int tpkRealIndex) {
        this.tpkRealIndex = tpkRealIndex;
    }

    public void setmKeyIndex(int mKeyIndex) {
        this.mKeyIndex = mKeyIndex;
    }

    public void setmKeyRealIndex(int mKeyRealIndex) {
        this.mKeyRealIndex = mKeyRealIndex;
    }
}
