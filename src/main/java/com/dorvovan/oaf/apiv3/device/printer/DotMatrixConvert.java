/*
 * Sizes and draws dot-matrix fonts. Widths and heights come from the two DotMatrixFontEnum values
 * in the PrinterData's FontEntity: one for characters in the single-byte range and one for the
 * rest, each doubled by the matching zoom flag. drawToBitmap measures the line with these values
 * to find its start. It then passes the text bytes, the unzoomed height of the wide font and the
 * ordinal of the narrow font to a Ddi_BT call, which renders into the bitmap. Underlines and
 * images go through the Canvas.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface2.Ddi_BT;

/**
 * 硬件点阵字体
 */
class DotMatrixConvert implements Convert {

    /**
     * getFont supplies the wide-character metrics and getAscFont the single-byte ones. Zoom
     * doubles the matching axis, so a font 24 high measures 48 with zoomY.
     */
    private int getChFontHeight(PrinterData pd) {
        return pd.getDotMatrixFont().getFont().getHeight() * (pd.isZoomY() ? 2 : 1);
    }

    private int getChFontWidth(PrinterData pd) {
        return pd.getDotMatrixFont().getFont().getWidth() * (pd.isZoomX() ? 2 : 1);
    }

    private int getAscFontWidth(PrinterData pd) {
        return pd.getDotMatrixFont().getAscFont().getWidth() * (pd.isZoomX() ? 2 : 1);
    }

    private int getAscFontHeight(PrinterData pd) {
        return pd.getDotMatrixFont().getAscFont().getHeight() * (pd.isZoomY() ? 2 : 1);
    }

    private Ddi_BT ddiDotMatrix = new Ddi_BT();


    @Override
    public int getFontWidth(Paint paint, PrinterData pd, char c) {
        // The lossless byte round trip covers 0 to 0x7F, and 0xFF80 to 0xFFFF through sign
        // extension; those characters take the narrow font width and all others the wide one.
        if ((char) (byte) c == c) {
            return getAscFontWidth(pd);
        } else {
            return getChFontWidth(pd);
        }
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData pd) {
        // The line height is the taller of the two fonts, so mixed text fits, and the underline is
        // drawn at y plus this value.
        return Math.max(getAscFontHeight(pd), getChFontHeight(pd));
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
        LogUtils.error("sdk_DotMatrixConvert drawToBitmap");
        int zoomX = 1;
        int zoomY = 1;
        int isBlod = 0;
        if (pd.getType() == 1) {
            //图片的对齐方式
            int leftStart = 0;
            switch (pd.getAlignType()) {
                case 0:
                    leftStart = pd.getMarginLeft();
                    break;
                case 1:
                    // Image start is clamped at 0 when the image is wider than 384; a 300-wide
                    // image starts at 84 right-aligned or 42 centered.
                    leftStart = Math.max(0, 384 - pd.getBitmap().getWidth());
                    break;
                case 2:
                    leftStart = Math.max(0, 384 - pd.getBitmap().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(pd.getBitmap(), leftStart, y, null);
        } else {
            FontEntity fontEntity = pd.getDotMatrixFont();
            DotMatrixFontEnum ascFontEnum = fontEntity.getAscFont();
            DotMatrixFontEnum chFontEnum = fontEntity.getFont();
            zoomX = pd.isZoomX() ? 2 : 1;
            zoomY = pd.isZoomY() ? 2 : 1;
            isBlod = pd.getIsBoldFont() ? 1 : 0;
            int ret = -1;
            String strValue = pd.getText();
            int width = getTextWidth(paint, pd, strValue);
            int height = getTextHeight(paint, pd);
            int leftStart = 0;

            switch (pd.getAlignType()) {
                case 0:
                    leftStart = pd.getMarginLeft();
                    break;
                case 1:
                    // Start positions are clamped at 0, so text that is too wide starts at the
                    // left edge. With a narrow width of 12 and a wide width of 24 under zoomX,
                    // "ab中" measures 24 + 24 + 48 = 96 and starts at 288 right-aligned or 144
                    // centered.
                    leftStart = Math.max(0, 384 - width);
                    break;
                case 2:
                    leftStart = Math.max(0, 384 - width) / 2;
                    break;
            }

            // The choice of native call depends on enum declaration order. Fonts declared after
            // CH_SONG_20X20 use drawdottextblod_TW, which always receives the bold flag.
            // Reordering the enum changes this split and the narrow-font ordinal passed.
            if (chFontEnum.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                ret = ddiDotMatrix.drawdottextblod_TW(bitmap, ByteUtils.string2ASCIIByteArray(strValue), chFontEnum.getHeight(),
                        ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY, isBlod);
            } else {
                if (pd.getIsBoldFont()) {
                    // The bold call is tried first. If the native side lacks it, shown by
                    // UnsatisfiedLinkError or NoSuchMethodError, the text is drawn with
                    // drawdottext instead, without bold.
                    try {
                        ret = ddiDotMatrix.drawdottextblod(bitmap, ByteUtils.string2ASCIIByteArray(strValue), chFontEnum.getHeight(),
                                ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY, isBlod);
                    } catch (UnsatisfiedLinkError | NoSuchMethodError error) {
                        ret = ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(strValue), chFontEnum.getHeight(),
                                ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY);
                    }
                } else {
                    ret = ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(strValue), chFontEnum.getHeight(),
                            ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY);
                }
            }
            // Dot-matrix text gets no Paint styling, so the underline is a Canvas line at the
            // bottom of the line box, spanning the measured width.
            if (pd.isUnderline()) {
                canvas.drawLine(leftStart, y + height, leftStart + width, y + height, paint);
            }
            String strRightValue = pd.getRightText();
            if (!TextUtils.isEmpty(strRightValue)) {
                int widthRight = getTextWidth(paint, pd, strRightValue);
                // Right-hand text reuses leftStart as its own start, flush to 384 and clamped at
                // 0. It goes through the same font-dependent choice of native call at the same y.
                leftStart = Math.max(0, 384 - widthRight);
                if (chFontEnum.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                    ddiDotMatrix.drawdottextblod_TW(bitmap, ByteUtils.string2ASCIIByteArray(strRightValue), chFontEnum.getHeight(),
                            ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY, isBlod);
                } else {
                    if (pd.getIsBoldFont()) {
                        try {
                            ret = ddiDotMatrix.drawdottextblod(bitmap, ByteUtils.string2ASCIIByteArray(strRightValue), chFontEnum.getHeight(),
                                    ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY, isBlod);
                            LogUtils.debug("drawdottextblod ret:{}", ret);
                        } catch (UnsatisfiedLinkError | NoSuchMethodError error) {
                            ret = ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(strRightValue), chFontEnum.getHeight(),
                                    ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY);
                        }
                    } else {
                        ret = ddiDotMatrix.drawdottext(bitmap, ByteUtils.string2ASCIIByteArray(strRightValue), chFontEnum.getHeight(),
                                ascFontEnum.ordinal(), leftStart, y, zoomX, zoomY);
                        LogUtils.debug("drawdottext ret:{}", ret);
                    }
                }
                if (pd.isUnderline()) {
                    canvas.drawLine(leftStart, y + height, leftStart + widthRight, y + height, paint);
                }
            }
        }
    }
}
