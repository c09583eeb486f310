/*
 * Options of one printed line: underline, bold, double width (zoomX), double height (zoomY) and a
 * left margin in dots for left-aligned text.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public class LineOptionEntity {

    private boolean isUnderline;
    private boolean isBold;
    private boolean isZoomX;
    private boolean isZoomY;
    private int marginLeft;

    public boolean isUnderline() {
        return isUnderline;
    }

    public void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public boolean isZoomX() {
        return isZoomX;
    }

    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    public boolean isZoomY() {
        return isZoomY;
    }

    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }
}
