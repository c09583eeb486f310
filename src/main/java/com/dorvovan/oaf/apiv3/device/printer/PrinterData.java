/*
 * Mutable description of one printed line, read by the Convert implementations. They use type to
 * choose between drawing the bitmap and drawing text plus an optional rightText. They read the
 * size, zoom, bold, underline, alignment and dot-matrix font fields to measure and place it. No
 * field is validated; an alignType outside 0 to 2 leaves the converters' start position at 0.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;

/**
 * 打印数据结构
 */
public class PrinterData implements Cloneable {
    /**
     * A value of 1 makes the converters draw the bitmap; any other value is treated as text.
     */
    private int type;
    private byte ddiPrtType;
    private String text;
    private boolean isBoldFont;
    private int fontSize;
    private int letterSpacing;      //字符间距，整型值，默认为０
    private int alignType; //0:左对齐 1:右对齐 2:居中
    private int marginLeft = 0; //只有左对齐的时候，使用该值，指的是距离左边的值
    private boolean isUnderline = false;
    /**
     * Optional second string drawn flush right on the same row; null or empty skips it.
     */
    private String rightText;
    /**
     * Read only by the dot-matrix converter, which needs its font and ascFont entries to be
     * non-null for text lines.
     */
    private FontEntity dotMatrixFont;
    private Bitmap bitmap;

    /**
     * Each flag doubles the matching axis in both measuring and drawing.
     */
    private boolean isZoomX = false;
    private boolean isZoomY = false;

    @Override
    public Object clone() {
        PrinterData copy = null;
        try {
            copy = (PrinterData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    public byte getDdiPrtType() {
        return ddiPrtType;
    }

    public void setDdiPrtType(byte ddiPrtType) {
        this.ddiPrtType = ddiPrtType;
    }

    public boolean isZoomY() {
        return isZoomY;
    }

    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }

    public boolean isZoomX() {
        return isZoomX;
    }

    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public FontEntity getDotMatrixFont() {
        return dotMatrixFont;
    }

    public void setDotMatrixFont(FontEntity dotMatrixFont) {
        this.dotMatrixFont = dotMatrixFont;
    }

    public boolean getIsBoldFont() {
        return isBoldFont;
    }

    public void setIsBoldFont(boolean boldFont) {
        this.isBoldFont = boldFont;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public boolean isUnderline() {
        return isUnderline;
    }

    public void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getAlignType() {
        return alignType;
    }

    public void setAlignType(int alignType) {
        this.alignType = alignType;
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
