/*
 * Stand-in for the terminal's contact card slots (IC card and PSAM) behind Ddi's ddi_iccpsam_*
 * calls: a run inserts or removes a chip card (insert); an open slot's status is 2 while a card is
 * in it, 0 while it is empty; a closed slot reports -1.
 */
package com.xinguodu.ddiinterface;

public class IccSlots {

    private static final boolean[] cards = new boolean[4];
    private static final boolean[] open = new boolean[4];

    /** run: a chip card inserted in (true) or removed from (false) the slot. */
    public static synchronized void insert(int slot, boolean inserted) {
        cards[slot] = inserted;
    }

    static synchronized int open(int slot) {
        open[slot] = true;
        return 0;
    }

    static synchronized int close(int slot) {
        open[slot] = false;
        return 0;
    }

    static synchronized int status(int slot) {
        return !open[slot] ? -1 : cards[slot] ? 2 : 0;
    }
}
