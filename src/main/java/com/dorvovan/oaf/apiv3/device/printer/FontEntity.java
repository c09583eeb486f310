/*
 * A dot-matrix font choice: the font for wide (non-ASCII) characters, the font for ASCII
 * characters, the zoom of each axis and bold.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public class FontEntity {

    private DotMatrixFontEnum font;
    private DotMatrixFontEnum ascFont;
    private boolean isZoomX;
    private boolean isZoomY;
    private boolean isBold;

    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont, boolean isZoomX, boolean isZoomY) {
        this.font = font;
        this.ascFont = ascFont;
        this.isZoomX = isZoomX;
        this.isZoomY = isZoomY;
    }

    public DotMatrixFontEnum getFont() {
        return font;
    }

    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }

    public void setAscFont(DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
    }

    public boolean isZoomX() {
        return isZoomX;
    }

    public boolean isZoomY() {
        return isZoomY;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }
}
