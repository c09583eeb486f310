/*
 * Stand-in for the terminal's thermal printer, behind Ddi's ddi_thmprn_* calls. It keeps every
 * 1-bit BMP it is sent, in order, and stacks them into the printed page, which a run can look at
 * as a Bitmap or save as a PNG. A run plays the device through status: 1 ready, 2 busy (prints
 * are taken and the caller waits until it is set back), 3 out of paper, 4 overheated.
 */
package com.xinguodu.ddiinterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterDevice {

    /** run: the status the device reports. */
    public static volatile int status = 1;
    /** run: the last gray level and print type the device was given, -1 before any. */
    public static volatile int gray = -1;
    public static volatile int printType = -1;
    /** run: every BMP printed and every paper feed length, in order. */
    public static final List<byte[]> images = new CopyOnWriteArrayList<>();
    public static final List<Integer> feeds = new CopyOnWriteArrayList<>();
    private static volatile boolean isOpen;

    /** run: a fresh device. */
    public static void reset() {
        status = 1;
        gray = -1;
        printType = -1;
        images.clear();
        feeds.clear();
        isOpen = false;
    }

    static int open() {
        isOpen = true;
        return 0;
    }

    static int close() {
        isOpen = false;
        return 0;
    }

    static int feed(int length) {
        if (!isOpen || (status != 1 && status != 2)) {
            return -1;
        }
        feeds.add(length);
        return 0;
    }

    /**
     * Takes a 1-bit BMP; 0 when printed, 1 when taken while busy, -1 when refused. A null buffer
     * is the SDK's probe of this call and is refused without printing.
     */
    static int print(byte[] buf, int len) {
        if (buf == null || !isOpen || (status != 1 && status != 2)) {
            return -1;
        }
        images.add(Arrays.copyOf(buf, len));
        return status == 2 ? 1 : 0;
    }

    /** run: one printed BMP as a bitmap; a set bit is white and a clear bit black. */
    public static Bitmap toBitmap(byte[] bmp) {
        int offset = readInt(bmp, 10);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        int lineBytes = ((width + 31) & ~31) >> 3;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = offset + (height - 1 - y) * lineBytes;
            for (int x = 0; x < width; x++) {
                boolean white = (bmp[row + (x >> 3)] & (0x80 >> (x & 7))) != 0;
                pixels[y * width + x] = white ? Color.WHITE : Color.BLACK;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** run: the page, every printed image stacked top to bottom. */
    public static Bitmap page() {
        int height = 0;
        for (byte[] bmp : images) {
            height += readInt(bmp, 22);
        }
        Bitmap page = Bitmap.createBitmap(384, Math.max(1, height), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(page);
        int y = 0;
        for (byte[] bmp : images) {
            Bitmap line = toBitmap(bmp);
            canvas.drawBitmap(line, 0, y, null);
            y += line.getHeight();
        }
        return page;
    }

    /** run: saves the page as a PNG. */
    public static void savePng(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            page().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
