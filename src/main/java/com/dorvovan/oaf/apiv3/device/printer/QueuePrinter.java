/*
 * The printer with a blocking print: the same appends and settings as Printer, and a startPrint
 * that waits for the job and returns its result code.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * Declares the same methods as Printer but does not extend it, so neither type can stand in for
 * the other, and a signature change in one has to be copied into the other by hand.
 */
public interface QueuePrinter {

    int appendBarcode(String code, int barHeight, int height, int level, BarcodeFormatEnum format, AlignEnum align);

    /**
     * Same as the overload above, plus a flag for whether the code's readable text is printed as
     * well.
     */
    int appendBarcode(String code, int barHeight, int height, int level, BarcodeFormatEnum format, AlignEnum align,
                      boolean isPrintReadableText);

    int appendImage(Bitmap bitmap, AlignEnum align);

    /**
     * The one-text overloads take an alignment, while the two-text overloads further down lay out
     * a left and a right column and take none.
     */
    int appendPrnStr(String printText, int fontSize, AlignEnum align, LineOptionEntity lineOptions);

    /**
     * The boolean form covers bold alone; pass a LineOptionEntity to get underline, zoom or a
     * margin.
     */
    int appendPrnStr(String printText, int fontSize, AlignEnum align, boolean isBold);

    int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align);

    int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align, LineOptionEntity lineOptions);

    int appendPrnStr(String leftText, String rightText, int fontSize, LineOptionEntity lineOptions);

    int appendPrnStr(String leftText, String rightText, int fontSize, boolean isBold);

    int appendPrnStr(String leftText, String rightText, FontEntity fontEntity);

    int appendPrnStr(String leftText, String rightText, FontEntity fontEntity, LineOptionEntity lineOptions);

    int appendQRcode(String qrcode, int width, int version, int level, AlignEnum align);

    /**
     * The shorter QR overload takes only a size and leaves version and error level to the
     * implementation.
     */
    int appendQRcode(String qrcode, int size, AlignEnum align);

    void cutPaper();

    void feedPaper(int length);

    int getStatus();

    int initPrinter();

    void setGray(GrayLevelEnum level);

    void setLetterSpacing(int pixels);

    void setTypeface(Typeface typeface);

    /**
     * It blocks until the job ends, so calling it on the Android main thread stalls the UI for the
     * whole print.
     */
    int startPrint(boolean isSafeMode);
}
