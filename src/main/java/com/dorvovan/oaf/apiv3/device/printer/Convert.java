/*
 * Measures and draws one PrinterData into a 384-dot-wide line bitmap.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

interface Convert {

    int getFontWidth(Paint paint, PrinterData pd, char c);

    int getTextHeight(Paint paint, PrinterData pd);

    int getTextWidth(Paint paint, PrinterData pd, String strValue);

    void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint paint, int y, PrinterData pd);
}
