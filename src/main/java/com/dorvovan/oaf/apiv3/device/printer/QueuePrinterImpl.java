/*
 * Exposes the device printer through the QueuePrinter interface, forwarding every append, paper
 * and setting call unchanged to the Printer obtained from the device engine, and passing its
 * return codes straight back. Only startPrint behaves differently: it turns the asynchronous
 * print-with-listener call into a blocking one that waits for the listener and returns the
 * listener's result code.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.dorvovan.oaf.apiv3.APIProxy;

import java.util.concurrent.CountDownLatch;

public class QueuePrinterImpl implements QueuePrinter {

    Printer printer;


    /**
     * The Printer is fetched once from this context's device engine, and every call below
     * delegates to it.
     */
    public QueuePrinterImpl(Context context) {
        this.printer = APIProxy.getDeviceEngine(context).getPrinter();
    }

    /**
     * The return values are the underlying printer's codes, passed back unchanged.
     */
    @Override
    public int appendBarcode(String code, int barHeight, int height, int level, BarcodeFormatEnum format,
                             AlignEnum align) {
        return printer.appendBarcode(code, barHeight, height, level, format, align);
    }

    @Override
    public int appendBarcode(String code, int barHeight, int height, int level, BarcodeFormatEnum format,
                             AlignEnum align, boolean isPrintReadableText) {
        return printer.appendBarcode(code, barHeight, height, level, format, align, isPrintReadableText);
    }

    @Override
    public int appendImage(Bitmap bitmap, AlignEnum align) {
        return printer.appendImage(bitmap, align);
    }

    @Override
    public int appendPrnStr(String printText, int fontSize, AlignEnum align, LineOptionEntity lineOptions) {
        return printer.appendPrnStr(printText, fontSize, align, lineOptions);
    }

    @Override
    public int appendPrnStr(String printText, int fontSize, AlignEnum align, boolean isBold) {
        return printer.appendPrnStr(printText, fontSize, align, isBold);
    }

    @Override
    public int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align) {
        return printer.appendPrnStr(printText, fontEntity, align);
    }

    @Override
    public int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align,
                            LineOptionEntity lineOptions) {
        return printer.appendPrnStr(printText, fontEntity, align, lineOptions);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, int fontSize, LineOptionEntity lineOptions) {
        return printer.appendPrnStr(leftText, rightText, fontSize, lineOptions);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, int fontSize, boolean isBold) {
        return printer.appendPrnStr(leftText, rightText, fontSize, isBold);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, FontEntity fontEntity) {
        return printer.appendPrnStr(leftText, rightText, fontEntity);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, FontEntity fontEntity,
                            LineOptionEntity lineOptions) {
        return printer.appendPrnStr(leftText, rightText, fontEntity, lineOptions);
    }

    @Override
    public int appendQRcode(String qrcode, int width, int version, int level, AlignEnum align) {
        return printer.appendQRcode(qrcode, width, version, level, align);
    }

    @Override
    public int appendQRcode(String qrcode, int size, AlignEnum align) {
        return printer.appendQRcode(qrcode, size, align);
    }

    @Override
    public void cutPaper() {
        printer.cutPaper();
    }

    @Override
    public void feedPaper(int length) {
        printer.feedPaper(length);
    }

    @Override
    public int getStatus() {
        return printer.getStatus();
    }

    @Override
    public int initPrinter() {
        return printer.initPrinter();
    }

    @Override
    public void setGray(GrayLevelEnum level) {
        printer.setGray(level);
    }

    @Override
    public void setLetterSpacing(int pixels) {
        printer.setLetterSpacing(pixels);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        printer.setTypeface(typeface);
    }

    /**
     * Blocks the calling thread until onPrintResult runs, then returns the code it received.
     */
    @Override
    public int startPrint(boolean isSafeMode) {
        // The latch is created before printing starts, so a callback that fires at once still
        // finds a latch to count down. A refused start (an empty queue) calls no listener, so
        // its code is returned at once. Each call keeps the code of its own callback, read once
        // the latch opens, which also makes the write from the callback thread visible.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final int[] retCode = {-1001};
        int ret = printer.startPrint(isSafeMode, new OnPrintListener() {
            @Override
            public void onPrintResult(int printResult) {
                retCode[0] = printResult;
                countDownLatch.countDown();
            }
        });
        if (ret != 0) {
            return ret;
        }

        // If the wait is interrupted, the interrupt is kept and startPrint returns -1001.
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return retCode[0];
    }
}
