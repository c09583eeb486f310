/*
 * Stand-in for the PIN control that draws the PIN pad on the touch screen and reports its touches
 * as events: 4 a digit (kept by the secure key pad, shown as '*'), 5 clear, 1 cancel, 2 confirm.
 * The touches are the key presses a run queues on PinKeypad.
 */
package com.xinguodu.pincontrol;

import com.xinguodu.ddiinterface.PinKeypad;

public class PinControl {

    /** run: whether the pad is shown, its mode, and the asterisks it shows. */
    public static boolean shown;
    public static int pinMode;
    public static int asterisks;

    public int open_pincontrol() {
        return 0;
    }

    public int set_asterisk_count(int minLen, int maxLen) {
        return 0;
    }

    public int set_pinmode(int mode) {
        pinMode = mode;
        return 0;
    }

    public int show_new_pad() {
        shown = true;
        return 0;
    }

    /** The next touch: 1 with an event in evt[0], 0 with none. */
    public int get_next_event(int[] evt, int[] len, byte[] buf) {
        int event = PinKeypad.touch();
        if (event == 0) {
            return 0;
        }
        evt[0] = event;
        len[0] = 0;
        return 1;
    }

    public int display_asterisk(int count) {
        asterisks = count;
        return 0;
    }

    public int exit_check() {
        return 0;
    }

    public int hide_surface() {
        shown = false;
        return 0;
    }

    public int close_pincontrol() {
        return 0;
    }
}
