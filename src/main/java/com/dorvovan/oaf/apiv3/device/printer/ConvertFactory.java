/*
 * Picks the Convert for one entry: the device's dot-matrix fonts when the entry has one, Android's
 * own font rendering when the caller set a typeface, and otherwise the device's vector font.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Typeface;

class ConvertFactory {

    static Convert createConvert(PrinterData printerData, Typeface typeface) {
        if (printerData.getDotMatrixFont() != null) {
            return new DotMatrixConvert();
        }
        if (typeface != null) {
            return new DefaultVectorConvert();
        }
        return new DdiVectorConvert();
    }
}
