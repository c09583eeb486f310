/*
 * Screen rectangles of the PIN pad keys: the digit keys 1 to 9 and 10 (the 0 key), cancel, clear
 * and confirm. A blind layout may leave cancel unset.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.graphics.Rect;

/**
 * Holds only the key rectangles: nothing here checks that they lie on screen or do not overlap,
 * and the secure key entry layout extends this class to reuse the same fields.
 */
public class PinpadLayoutEntity {

    /**
     * Each field stays null until its setter runs, so any getter can return null for a key the
     * caller never set.
     */
    private Rect key1;
    private Rect key2;
    private Rect key3;
    private Rect key4;
    private Rect key5;
    private Rect key6;
    private Rect key7;
    private Rect key8;
    private Rect key9;
    private Rect key10;
    private Rect keyCancel;
    private Rect keyClear;
    private Rect keyConfirm;

    public Rect getKey1() {
        return key1;
    }

    /**
     * Each setter keeps the caller's Rect object itself rather than a copy, so later changes to
     * that Rect also change this layout.
     */
    public void setKey1(Rect rect) {
        key1 = rect;
    }

    public Rect getKey2() {
        return key2;
    }

    public void setKey2(Rect rect) {
        key2 = rect;
    }

    public Rect getKey3() {
        return key3;
    }

    public void setKey3(Rect rect) {
        key3 = rect;
    }

    public Rect getKey4() {
        return key4;
    }

    public void setKey4(Rect rect) {
        key4 = rect;
    }

    public Rect getKey5() {
        return key5;
    }

    public void setKey5(Rect rect) {
        key5 = rect;
    }

    public Rect getKey6() {
        return key6;
    }

    public void setKey6(Rect rect) {
        key6 = rect;
    }

    public Rect getKey7() {
        return key7;
    }

    public void setKey7(Rect rect) {
        key7 = rect;
    }

    public Rect getKey8() {
        return key8;
    }

    public void setKey8(Rect rect) {
        key8 = rect;
    }

    public Rect getKey9() {
        return key9;
    }

    public void setKey9(Rect rect) {
        key9 = rect;
    }

    public Rect getKey10() {
        return key10;
    }

    public void setKey10(Rect rect) {
        key10 = rect;
    }

    /**
     * Callers reading the cancel key must handle null, because a blind layout can leave it unset.
     */
    public Rect getKeyCancel() {
        return keyCancel;
    }

    public void setKeyCancel(Rect rect) {
        keyCancel = rect;
    }

    public Rect getKeyClear() {
        return keyClear;
    }

    public void setKeyClear(Rect rect) {
        keyClear = rect;
    }

    public Rect getKeyConfirm() {
        return keyConfirm;
    }

    /**
     * Setting a field again replaces the earlier Rect, and passing null clears it.
     */
    public void setKeyConfirm(Rect rect) {
        keyConfirm = rect;
    }
}
