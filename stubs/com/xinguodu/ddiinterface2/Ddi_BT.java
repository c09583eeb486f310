/*
 * Stand-in for the terminal's native font renderer: draws text into a line bitmap with Android's
 * Paint. The vector text comes as UTF-8, the dot-matrix text as GBK. Each character is drawn in
 * its own cell, narrow (ASCII) or wide, so the text takes the widths the SDK measured for it: the
 * vector font's cells are half or all of the font size, the dot-matrix fonts' cells are the sizes
 * of the font the ordinal names. Zoom doubles an axis.
 */
package com.xinguodu.ddiinterface2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorvovan.oaf.apiv3.device.printer.DotMatrixFontEnum;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Ddi_BT {

    /** Vector font of the given size; yBottom is the bottom of the line. */
    public void drawIntoBitmapDouble(Bitmap bitmap, byte[] text, int size, int x, int yBottom,
                                     int zoomX, int zoomY, int bold) {
        draw(bitmap, new String(text, StandardCharsets.UTF_8), x, yBottom, size / 2, size, size, zoomX, zoomY, bold);
    }

    /** Dot-matrix text: chHeight is the wide font's height, ascFont the ASCII font's ordinal. */
    public int drawdottext(Bitmap bitmap, byte[] text, int chHeight, int ascFont, int x, int yTop,
                           int zoomX, int zoomY) {
        return drawdottextblod(bitmap, text, chHeight, ascFont, x, yTop, zoomX, zoomY, 0);
    }

    public int drawdottextblod(Bitmap bitmap, byte[] text, int chHeight, int ascFont, int x, int yTop,
                               int zoomX, int zoomY, int bold) {
        DotMatrixFontEnum asc = DotMatrixFontEnum.values()[ascFont];
        int lineHeight = Math.max(chHeight, asc.getHeight()) * zoomY;
        draw(bitmap, new String(text, Charset.forName("GBK")), x, yTop + lineHeight, asc.getWidth(), chHeight,
                asc.getHeight(), zoomX, zoomY, bold);
        return 0;
    }

    public int drawdottextblod_TW(Bitmap bitmap, byte[] text, int chHeight, int ascFont, int x, int yTop,
                                  int zoomX, int zoomY, int bold) {
        return drawdottextblod(bitmap, text, chHeight, ascFont, x, yTop, zoomX, zoomY, bold);
    }

    private void draw(Bitmap bitmap, String text, int x, int yBottom, int narrow, int wide, int height,
                      int zoomX, int zoomY, int bold) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height);
        paint.setFakeBoldText(bold != 0);
        float descent = paint.getFontMetrics().descent;
        for (char c : text.toCharArray()) {
            int cell = (char) (byte) c == c ? narrow : wide;
            String s = String.valueOf(c);
            float advance = paint.measureText(s);
            canvas.save();
            canvas.translate(x, yBottom);
            canvas.scale(zoomX * (advance > cell ? cell / advance : 1f), zoomY);
            canvas.drawText(s, 0, -descent, paint);
            canvas.restore();
            x += cell * zoomX;
        }
    }
}
