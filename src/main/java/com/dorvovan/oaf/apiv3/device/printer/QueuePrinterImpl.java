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
    public int appendBarcode(String s, int i, int i1, int i2, BarcodeFormatEnum barcodeFormatEnum,
                             AlignEnum alignEnum) {
        return printer.appendBarcode(s, i, i1, i2, barcodeFormatEnum, alignEnum);
    }

    @Override
    public int appendBarcode(String s, int i, int i1, int i2, BarcodeFormatEnum barcodeFormatEnum,
                             AlignEnum alignEnum, boolean b) {
        return printer.appendBarcode(s, i, i1, i2, barcodeFormatEnum, alignEnum, b);
    }

    @Override
    public int appendImage(Bitmap bitmap, AlignEnum alignEnum) {
        return printer.appendImage(bitmap, alignEnum);
    }

    @Override
    public int appendPrnStr(String s, int i, AlignEnum alignEnum, LineOptionEntity lineOptionEntity) {
        return printer.appendPrnStr(s, i, alignEnum, lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String s, int i, AlignEnum alignEnum, boolean b) {
        return printer.appendPrnStr(s, i, alignEnum, b);
    }

    @Override
    public int appendPrnStr(String s, FontEntity fontEntity, AlignEnum alignEnum) {
        return printer.appendPrnStr(s, fontEntity, alignEnum);
    }

    @Override
    public int appendPrnStr(String s, FontEntity fontEntity, AlignEnum alignEnum,
                            LineOptionEntity lineOptionEntity) {
        return printer.appendPrnStr(s, fontEntity, alignEnum, lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String s, String s1, int i, LineOptionEntity lineOptionEntity) {
        return printer.appendPrnStr(s, s1, i, lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String s, String s1, int i, boolean b) {
        return printer.appendPrnStr(s, s1, i, b);
    }

    @Override
    public int appendPrnStr(String s, String s1, FontEntity fontEntity) {
        return printer.appendPrnStr(s, s1, fontEntity);
    }

    @Override
    public int appendPrnStr(String s, String s1, FontEntity fontEntity,
                            LineOptionEntity lineOptionEntity) {
        return printer.appendPrnStr(s, s1, fontEntity, lineOptionEntity);
    }

    @Override
    public int appendQRcode(String s, int i, int i1, int i2, AlignEnum alignEnum) {
        return printer.appendQRcode(s, i, i1, i2, alignEnum);
    }

    @Override
    public int appendQRcode(String s, int i, AlignEnum alignEnum) {
        return printer.appendQRcode(s, i, alignEnum);
    }

    @Override
    public void cutPaper() {
        printer.cutPaper();
    }

    @Override
    public void feedPaper(int i) {
        printer.feedPaper(i);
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
    public void setGray(GrayLevelEnum grayLevelEnum) {
        printer.setGray(grayLevelEnum);
    }

    @Override
    public void setLetterSpacing(int i) {
        printer.setLetterSpacing(i);
    }

    @Override
    public void setTypeface(Typeface typeface) {
        printer.setTypeface(typeface);
    }

    /**
     * Blocks the calling thread until onPrintResult runs, then returns the code it received.
     */
    @Override
    public int startPrint(boolean b) {
        // The latch is created before printing starts, so a callback that fires at once still
        // finds a latch to count down. A refused start (an empty queue) calls no listener, so
        // its code is returned at once. Each call keeps the code of its own callback, read once
        // the latch opens, which also makes the write from the callback thread visible.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final int[] retCode = {-1001};
        int ret = printer.startPrint(b, new OnPrintListener() {
            @Override
            public void onPrintResult(int i) {
                retCode[0] = i;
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
