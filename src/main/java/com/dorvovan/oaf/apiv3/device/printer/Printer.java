/*
 * The terminal's thermal printer: text, two-column lines, barcodes, QR codes and images are
 * appended to a queue, and startPrint prints the queue and reports the result to a listener.
 * Append methods return 0 or a negative error code.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public interface Printer {

    int appendBarcode(String code, int barHeight, int height, int level, BarcodeFormatEnum format, AlignEnum align);

    int appendBarcode(String code, int barHeight, int height, int level, BarcodeFormatEnum format, AlignEnum align,
                      boolean isPrintReadableText);

    int appendImage(Bitmap bitmap, AlignEnum align);

    int appendPrnStr(String printText, int fontSize, AlignEnum align, LineOptionEntity lineOptions);

    int appendPrnStr(String printText, int fontSize, AlignEnum align, boolean isBold);

    int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align);

    int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align, LineOptionEntity lineOptions);

    int appendPrnStr(String leftText, String rightText, int fontSize, LineOptionEntity lineOptions);

    int appendPrnStr(String leftText, String rightText, int fontSize, boolean isBold);

    int appendPrnStr(String leftText, String rightText, FontEntity fontEntity);

    int appendPrnStr(String leftText, String rightText, FontEntity fontEntity, LineOptionEntity lineOptions);

    int appendQRcode(String qrcode, int width, int version, int level, AlignEnum align);

    int appendQRcode(String qrcode, int size, AlignEnum align);

    void cutPaper();

    void feedPaper(int length);

    int getStatus();

    int initPrinter();

    void setGray(GrayLevelEnum level);

    void setLetterSpacing(int pixels);

    void setTypeface(Typeface typeface);

    int startPrint(boolean isSafeMode, OnPrintListener onPrintListener);
}
