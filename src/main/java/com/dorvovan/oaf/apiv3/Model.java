/*
 * Hardware traits of the terminal model, by the model name its build sets (ro.xgd.type, else
 * ro.product.model). Models without a key pad board draw the PIN pad on the touch screen through
 * the PIN control, and having no beeper on that board, sound key tones from the speaker.
 */
package com.dorvovan.oaf.apiv3;

import java.util.Arrays;
import java.util.List;

public class Model {

    /** Touch-only models: no key pad board on the secure processor. */
    private static final List<String> TOUCH_ONLY_MODELS = Arrays.asList("N5s", "N6", "N86");

    public static boolean isVirtualPinPad() {
        return isTouchOnly();
    }

    public static boolean isWithoutBeeper() {
        return isTouchOnly();
    }

    private static boolean isTouchOnly() {
        String model = new DeviceInfo().getModel();
        for (String m : TOUCH_ONLY_MODELS) {
            if (m.equalsIgnoreCase(model)) {
                return true;
            }
        }
        return false;
    }
}
