/*
 * Measures text by fixed arithmetic on the font size and hands glyph drawing to a Ddi_BT instance,
 * using the Android Canvas only for images and underlines. drawToBitmap places text with
 * getTextWidth and getTextHeight, which go through getFontWidth, so these measuring rules decide
 * where the drawn text starts. The measuring methods ignore the Paint argument, which is used only
 * for underlines. All alignment treats 384 as the right edge of the line.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface2.Ddi_BT;

import java.io.UnsupportedEncodingException;

class DdiVectorConvert implements Convert {

    private Ddi_BT ddiVector = new Ddi_BT();

    @Override
    public int getFontWidth(Paint paint, PrinterData pd, char c) {
        int zoomX = pd.isZoomX() ? 2 : 1;
        int fontWidth = 1 * pd.getFontSize() * zoomX;
        // The byte round trip is lossless for 0 to 0x7F, and also for 0xFF80 to 0xFFFF because the
        // cast sign-extends; those characters count as half width. For example, fontSize 24 with
        // zoomX gives 48 for a wide character and 24 for 'A'.
        return (char) (byte) c == c ? fontWidth / 2 : fontWidth;
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData pd) {
        int zoomY = pd.isZoomY() ? 2 : 1;
        return pd.getFontSize() * zoomY;
    }

    @Override
    public int getTextWidth(Paint paint, PrinterData pd, String strValue) {
        int width = 0;
        for (char ch : strValue.toCharArray()) {
            width += getFontWidth(paint, pd, ch);
        }
        return width;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint paint, int y, PrinterData pd) {
        LogUtils.error("sdk_DdiVectorConvert drawToBitmap");
        int zoomX = 1;
        int zoomY = 1;
        int isBlod = 0;
        zoomX = pd.isZoomX() ? 2 : 1;
        zoomY = pd.isZoomY() ? 2 : 1;
        isBlod = pd.getIsBoldFont() ? 1 : 0;
        if (pd.getType() == 1) {
            //图片的对齐方式
            int leftStart = 0;
            switch (pd.getAlignType()) {
                case 0:
                    leftStart = pd.getMarginLeft();
                    break;
                case 1:
                    leftStart = Math.max(0, 384 - pd.getBitmap().getWidth());
                    break;
                case 2:
                    leftStart = Math.max(0, 384 - pd.getBitmap().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(pd.getBitmap(), leftStart, y, null);
        } else {
            String strValue = pd.getText();
            int width = getTextWidth(paint, pd, strValue);
            int height = getTextHeight(paint, pd);

            int leftStart = 0;

            switch (pd.getAlignType()) {
                case 0:
                    leftStart = pd.getMarginLeft();
                    break;
                case 1:
                    // Text start is not clamped, so text wider than 384 gets a negative start.
                    // With fontSize 24 and no zoom, "A中" is 12 + 24 = 36 wide, giving a start of
                    // 348 right-aligned or 174 centered.
                    leftStart = 384 - width;
                    break;
                case 2:
                    leftStart = (384 - width) / 2;
                    break;
            }
            try {
                // The y passed is y + height, the bottom of the line box, and the underline uses
                // that same y. drawIntoBitmapDouble receives the UTF-8 bytes of the text.
                ddiVector.drawIntoBitmapDouble(bitmap, strValue.getBytes("utf-8"), pd.getFontSize(), leftStart, y + height, zoomX, zoomY, isBlod);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (pd.isUnderline()) {
                canvas.drawLine(leftStart, y + height, leftStart + width, y + height, paint);
            }

            String strRightValue = pd.getRightText();
            if (!TextUtils.isEmpty(strRightValue)) {
                int widthRight = getTextWidth(paint, pd, strRightValue);
                // Right-hand text is always flush to 384 on the same row, whatever alignment the
                // main text uses.
                int rightStart = 384 - widthRight;
                try {
                    ddiVector.drawIntoBitmapDouble(bitmap, strRightValue.getBytes("utf-8"), pd.getFontSize(), rightStart,
                            y + height, zoomX, zoomY, isBlod);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (pd.isUnderline()) {
                    canvas.drawLine(rightStart, y + height, rightStart + widthRight, y + height, paint);
                }
            }
        }
    }
}
