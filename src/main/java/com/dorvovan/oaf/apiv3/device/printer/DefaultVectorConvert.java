/*
 * Measures and draws text with the Android Paint's own font rendering. Every measuring method
 * first calls setPaintParam, so the Paint passed in is reconfigured from the PrinterData on each
 * call, and its earlier size, scale, bold and underline settings are overwritten. drawToBitmap
 * draws images directly and text with Canvas.drawText, and resets the Paint's alignment to LEFT
 * afterwards.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;

/**
 * 软件矢量字体，使用android的文字输出字库打印文字
 */
class DefaultVectorConvert implements Convert {

    /**
     * 设置Paint画笔的属性
     *
     * @param paint Paint对象
     * @param pd    PrinterData对象
     */
    private void setPaintParam(Paint paint, PrinterData pd) {
        // Scale is reset first so an earlier horizontal zoom does not linger. With fontSize 24,
        // zoomY alone gives size 48 at scale 0.5, which doubles the height while keeping the width
        // near the unzoomed one; zoomX alone gives size 24 at scale 2.
        paint.setTextScaleX(1f);
        if (pd.isZoomX() && pd.isZoomY()) {
            paint.setTextSize(2 * pd.getFontSize());
        } else if (pd.isZoomY()) {
            paint.setTextSize(2 * pd.getFontSize());
            paint.setTextScaleX(0.5f);
        } else if (pd.isZoomX()) {
            paint.setTextSize(pd.getFontSize());
            paint.setTextScaleX(2);
        } else {
            paint.setTextSize(pd.getFontSize());
        }
        paint.setFakeBoldText(pd.getIsBoldFont());
        paint.setUnderlineText(pd.isUnderline());
    }

    @Override
    public int getFontWidth(Paint paint, PrinterData pd, char c) {
        setPaintParam(paint, pd);
        return (int) paint.measureText(new char[]{c}, 0, 1);
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData pd) {
        setPaintParam(paint, pd);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public int getTextWidth(Paint paint, PrinterData pd, String strValue) {
        setPaintParam(paint, pd);
        int len = strValue.length();
        float[] widths = new float[len];
        paint.getTextWidths(strValue, widths);
        int width = 0;
        for (int j = 0; j < len; j++) {
            // Each glyph width is rounded up separately, so the sum can exceed the measured width
            // of the whole string.
            width += (int) Math.ceil(widths[j]);
        }
        return width;
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint paint, int y, PrinterData pd) {
        LogUtils.error("sdk_DefaultVectorConvert drawToBitmap");
        setPaintParam(paint, pd);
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
            Paint.FontMetrics fm = paint.getFontMetrics();
            getTextWidth(paint, pd, strValue);
            int height = getTextHeight(paint, pd);
            // drawText takes a baseline, so this offsets y to centre the glyph box in the line
            // height. With ascent -22, descent 6, top -25 and bottom 7, the height is 28 and the
            // baseline lands at y + (28 - 7 + 25) / 2 = y + 23.
            float topY = y + (height - fm.bottom - fm.top) / 2;

            int leftStart = 0;
            switch (pd.getAlignType()) {
                case 0:
                    leftStart = pd.getMarginLeft();
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 1:
                    // Right and center alignment use the Paint's own text alignment, anchored at
                    // 384 and 192, so no width is needed here. marginLeft applies only to left
                    // alignment.
                    leftStart = 384;
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
                case 2:
                    leftStart = 192;
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
            }
            canvas.drawText(strValue, leftStart, topY, paint);
            String strRightValue = pd.getRightText();
            if (!TextUtils.isEmpty(strRightValue)) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(strRightValue, 384, topY, paint);
            }
            // Resets to left alignment so a later draw with this Paint does not inherit right or
            // center alignment.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

}
