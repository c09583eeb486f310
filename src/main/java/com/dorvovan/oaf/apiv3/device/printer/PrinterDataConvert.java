/*
 * Turns a list of PrinterData items into 1-bit BMP byte arrays on a background looper thread and
 * hands each array to a Handler supplied by the caller. convert starts the thread and posts
 * MSG_START. Each MSG_START takes the next item, and handleStart queues one or more MSG_CONVERT
 * messages for it, splitting long text into lines, and then queues the next MSG_START, so an
 * item's pieces are always rendered before the next item starts. MSG_CONVERT draws the piece
 * through its Convert into a 384-dot-wide Bitmap, encodes it and posts it out. When the iterator
 * runs dry, MSG_OVER signals completion and stops the thread, while MSG_TERMINATE drops pending
 * work and stops it at once.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PrinterDataConvert {

    /**
     * Message codes for the worker Handler; messages posted to the caller's Handler use
     * PrinterImpl's codes, as handleConvert and handleOver show.
     */
    public static final int MSG_START = 0;
    public static final int MSG_CONVERT = 1;
    public static final int MSG_OVER = 2;
    public static final int MSG_TERMINATE = 3;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Handed to ConvertFactory for every item; null until setTypeface is called.
     */
    private Typeface typeface;
    private List<PrinterData> printerDataList;
    private final Paint paint;
    /**
     * Worker Handler bound to the Printer_Convert thread; non-null only from convert until
     * MSG_OVER or MSG_TERMINATE is handled.
     */
    private Handler mHandler;
    /**
     * Set when the native spacing-adjusted print call is unavailable; toBmpBytes then pads the
     * image height up to a multiple of 8 rows.
     */
    private boolean isSupply8 = false;

    public PrinterDataConvert(List<PrinterData> printerDataList) {

        // The caller's list is wrapped, not copied, so the iterator that convert creates walks the
        // caller's own list.
        this.printerDataList = Collections.synchronizedList(printerDataList);
        paint = new Paint();

        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        paint.setColor(Color.BLACK);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Probes the native library once per instance, at construction time.
        setIsSupply8();
    }

    /**
     * Runs on the worker thread and posts the encoded bytes to the caller with what=MSG_START,
     * arg1 set to the item type and obj set to the byte array.
     */
    private void handleConvert(Convert convert, PrinterData printerData, Handler mainHandler) {
        byte[] printerDataByte = toFormatBmpBytes(convert, printerData);
        Message msg = mainHandler.obtainMessage(PrinterImpl.MSG_START, printerData.getType(), 0, printerDataByte);
        mainHandler.sendMessage(msg);
    }

    /**
     * what=MSG_OVER with both args 0 is the completion signal, and it is posted before
     * stopping; quitSafely still runs messages already due, and once the thread ends a new convert
     * call is needed for more work.
     */
    private void handleOver(Handler mainHandler) {
        Message msg = mainHandler.obtainMessage(PrinterImpl.MSG_OVER, 0, 0);
        mainHandler.sendMessage(msg);

        mHandler.getLooper().quitSafely();
        mHandler = null;
    }

    private void handleStart(PrinterData printerData) {

        Convert convert = ConvertFactory.createConvert(printerData, typeface);
        // Type 0 is text and type 1 is an image; any other type produces no output and the loop
        // simply moves on to the next item.
        if (printerData.getType() == 0) {
            // Only text wider than the 384-dot line minus the left margin is split; narrower text
            // is converted as one piece.
            if (convert.getTextWidth(paint, printerData, printerData.getText()) + printerData.getMarginLeft() > 384) {
                // split the text into lines that fit the paper width
                int width = 0;
                int lastIndex = 0;
                char[] chars = printerData.getText().toCharArray();
                // Greedy wrap: char widths are summed, and when char i makes the sum overflow, the
                // text before i becomes one line and char i starts the next. With margin 0 and
                // 24-dot chars, 16 chars give 384, which is not over; char 16 makes 408, so chars
                // 0-15 are queued and width restarts at 24.
                for (int i = 0; i < chars.length; i++) {
                    int charWidth = convert.getFontWidth(paint, printerData, chars[i]);
                    width += charWidth;
                    if (width > 384 - printerData.getMarginLeft()) {
                        String text = printerData.getText().substring(lastIndex, i);
                        PrinterData linePrinterData = (PrinterData) printerData.clone();
                        linePrinterData.setText(text);
                        // Only the final piece keeps the right-hand text; every earlier line drops
                        // it.
                        linePrinterData.setRightText(null);
                        Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, linePrinterData));
                        mHandler.sendMessage(msg);
                        lastIndex = i;
                        width = charWidth;
                    }
                }
                // If lastIndex is still 0, no break was made, so the whole item is queued
                // unchanged.
                if (lastIndex != 0) {
                    String text = printerData.getText().substring(lastIndex, printerData.getText().length());
                    PrinterData linePrinterData = (PrinterData) printerData.clone();
                    linePrinterData.setText(text);
                    Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, linePrinterData));
                    mHandler.sendMessage(msg);
                }
                else {
                    Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
                    mHandler.sendMessage(msg);
                }
            }
            else {
                Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
                mHandler.sendMessage(msg);
            }
        }
        else if (printerData.getType() == 1) {
            Message msg = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
            mHandler.sendMessage(msg);
        }
        // Queued after this item's MSG_CONVERT messages, so the next item starts only once they
        // have been handled.
        mHandler.sendEmptyMessage(MSG_START);
    }

    /**
     * Unlike quitSafely, quit discards every pending message, and no completion message is sent to
     * the caller; any exception is only logged.
     */
    private void handleTerminate() {
        try {
            mHandler.removeMessages(MSG_START);
            mHandler.removeMessages(MSG_CONVERT);
            mHandler.removeMessages(MSG_OVER);
            mHandler.getLooper().quit();
            mHandler = null;
        }
        catch (Exception e) {
            LogUtils.error("handleTerminate error ", e);
        }
    }

    /**
     * If the native call throws or cannot be linked, isSupply8 becomes true; a call that returns
     * normally leaves it false.
     */
    private void setIsSupply8() {
        try {
            Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(
                    null, 0);
        }
        catch (Exception | java.lang.UnsatisfiedLinkError
                        | java.lang.NoSuchMethodError e) {
            LogUtils.error("ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing is not exist");
            isSupply8 = true;
        }
    }

    private Bitmap toBitmap(Convert convert, PrinterData printerData) {

        // Text height comes from the Convert and image height from the source bitmap; the letter
        // spacing adds that many extra rows, and the width is always 384 dots.
        int height = printerData.getType() == 0 ? convert.getTextHeight(paint, printerData) : printerData.getBitmap().getHeight();
        Bitmap bitmap = Bitmap.createBitmap(384, height + printerData.getLetterSpacing(),
                                            BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        // The white background makes undrawn areas encode as white (1) bits.
        canvas.drawColor(Color.WHITE);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); // anti-aliasing
        convert.drawToBitmap(bitmap, canvas, paint, 0, printerData);
        return bitmap;
    }

    private byte[] toBmpBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int EXPECTED_BMP_HEADER_SIZE = 62;

        int real_height = height; //for supply-8 printing
        if (isSupply8) {
            // Rounds the height up to a multiple of 8; for example, 30 rows becomes (37>>3)<<3 =
            // 32.
            real_height = ((height + 7) >> 3) << 3;
        }

        /*
          BITMAPFILEHEADER
          HEADER		       |   -     | Size
    ---------------------------+---------+-----
    bfType		           | 2 bytes | B, M
    bfSize		           | 4 bytes | total bytes of bmp file, it's 62+bitmap bits array
    bfReserved1	           | 2 bytes | 0
    bfReserved2          	 | 2 bytes | 0
    bfOffBits          	   | 4 bytes | offset to bitmap bits array
      */

        // each row is padded to a multiple of 32 bits
        int line_bytes = ((width + 31) & ~(31)) >> 3;
        // For the 384-dot bitmaps this gives 48 bytes per row; with 32 rows the pixel area is 1536
        // bytes and the file is 1598 bytes.
        long band_size = line_bytes * real_height;
        long file_size = band_size + EXPECTED_BMP_HEADER_SIZE;
        ByteBuffer byteBuffer = ByteBuffer.allocate((int) file_size);

        //The bmp header is 62 bytes
        writeWord(byteBuffer, 0x4D42);
        writeDword(byteBuffer, file_size);
        writeWord(byteBuffer, 0);
        writeWord(byteBuffer, 0);
        writeDword(byteBuffer, EXPECTED_BMP_HEADER_SIZE); //Fixed value


        /*
  BITMAPINFOHEADER
   INFO_HEADER	      |    -    |  size
   ---------------------------+---------+-----
   bcSize	             | 4 bytes |  fixed 40
   bcWidth	             | 4 bytes |
   bcHeight             | 4 bytes |
   bcPlanes             | 2 bytes | 1
   bcBitCount	         | 2 bytes | 1
   bcCompression        | 4 bytes | 0
   bcSizeImage          | 4 bytes |
   bcXPelsPerMeter      | 4 bytes |
   bcYPelsPerMeter      | 4 bytes |
   bcClrUsed            | 4 bytes |
   bcClrImportant       | 4 bytes |
   ---------------------------+---------+------
   -- color table
   black                | 4 bytes |
   white                | 4 bytes |
    */

        writeDword(byteBuffer, 40);                          // header size 40
        // writeLong and writeDword write the same 4 little-endian bytes; a positive height means
        // the rows are stored bottom-up.
        writeLong(byteBuffer, width);                        // width
        writeLong(byteBuffer, real_height);                  // height
        writeWord(byteBuffer, 1);                           // planes
        writeWord(byteBuffer, 1);                           // bits per pixel
        writeDword(byteBuffer, 0);                          // compression
        writeDword(byteBuffer, band_size);                       // bitmap size
        writeLong(byteBuffer, 0);                     // ppmx
        writeLong(byteBuffer, 0);                     // ppmy
        writeDword(byteBuffer, 0);                             // totalColorsUsed
        writeDword(byteBuffer, 0);                             // totalColorsImportant
        // Palette entries are stored as B, G, R, reserved, so index 0 is black and index 1 is
        // white: a 1 bit prints nothing and a 0 bit prints black.
        writeLong(byteBuffer, 0xff00_0000);                    // palette black
        writeLong(byteBuffer, 0xffffffffL);                    // palette white

        byte[] allBmpBytes = byteBuffer.array();
        // pixels' start position
        int cursor = byteBuffer.position();

        // Padding rows are written first, and because rows are stored bottom-up they end up below
        // the drawn image.
        if (isSupply8) {
            // fill the rows added to reach a multiple of 8 with white
            byte moveBytes = (byte) (real_height - height);
            byte[] addHeightBytes = new byte[line_bytes * moveBytes];
            Arrays.fill(addHeightBytes, (byte) 0xff);
            byteBuffer.put(addHeightBytes);
            cursor += line_bytes * moveBytes;
        }

        int[] pix = new int[width * height];
        bitmap.getPixels(pix, 0, width, 0, 0, width, height);
        int reg = 0;
        int m = 0;
        // rows are stored bottom-up
        for (int i = 0, t = height - 1; i < height; t--, i++) {
            // Walks the padded row width bit by bit; positions past the bitmap width become 0
            // padding bits.
            for (int j = 0, l = line_bytes << 3; j < l; j++) {
                if (j < width) {
                    int pixel = pix[i * width + j];
                    // Averages R, G and B and ignores alpha; an average above 180 counts as white,
                    // so (200,190,170) averages 186 and gives a 1 bit.
                    int grey = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
                    grey = grey / 3;

                    //判断灰度值
                    if (grey > 180) {
                        reg = (reg << 1) | 1;
                    }
                    else {
                        reg = (reg << 1);
                    }
                }
                else {
                    reg = (reg << 1);
                }

                // After every 8 bits the leftmost pixel sits in the high bit; m is the 1-based
                // byte index within the row.
                if ((j + 1) % 8 == 0) {
                    m = (j + 1) >> 3;
                    allBmpBytes[cursor + line_bytes * t + (m - 1)] = (byte) reg;
                    reg = 0;
                }
            }
        }
        // The bitmap is recycled here, so it cannot be used after this call.
        bitmap.recycle();
        return allBmpBytes;
    }

    /**
     * Change to be printed bitmap to extra printed byte array.
     * Result is "BMP file format = header + W/B picture data" + extra byte.
     */
    private byte[] toFormatBmpBytes(Convert convert, PrinterData printerData) {
        Bitmap bitmap = toBitmap(convert, printerData);
        byte[] allBmpBytes = toBmpBytes(bitmap);

        // The trailing print-type byte sits outside the BMP: bfSize does not count it, so the
        // array is one byte longer than the header states.
        byte[] bmpBytes = new byte[allBmpBytes.length + 1];
        System.arraycopy(allBmpBytes, 0, bmpBytes, 0, allBmpBytes.length);
        //根据印刷模式 添加相应的字节
        bmpBytes[allBmpBytes.length] = printerData.getDdiPrtType();
        return bmpBytes;
    }

    /**
     * Both 4-byte writers emit the low 32 bits of value least significant byte first, and any
     * higher bits are dropped.
     */
    private static void writeDword(ByteBuffer byteBuffer, long value) {
        byteBuffer.put((byte) (value & 0x000000ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x000000ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x000000ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x000000ff));
    }

    private static void writeLong(ByteBuffer byteBuffer, long value) {
        byteBuffer.put((byte) (value & 0x000000ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x000000ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x000000ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x000000ff));
    }

    /**
     * Writes 2 bytes little-endian, so 0x4D42 becomes 'B','M'.
     */
    private static void writeWord(ByteBuffer byteBuffer, int value) {
        byteBuffer.put((byte) (value & 0x00ff));
        value >>= 8;
        byteBuffer.put((byte) (value & 0x00ff));
    }

    /**
     * Each call starts a new thread and replaces mHandler, then returns at once, and the results
     * arrive on printerHandler; the iterator is created here but is advanced only on the worker
     * thread.
     */
    public void convert(final Handler printerHandler) {

        Iterator<PrinterData> iterator = printerDataList.iterator();
        final HandlerThread handlerThread = new HandlerThread("Printer_Convert");
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        LogUtils.error("sdk_handler_MSG_START, 当前线程：{}", Thread.currentThread());
                        if (iterator.hasNext()) {
                            PrinterData printerData = iterator.next();
                            handleStart(printerData);
                        }
                        else {
                            sendEmptyMessage(MSG_OVER);
                        }
                        break;
                    case MSG_CONVERT:
                        LogUtils.error("sdK_handler_MSG_CONVERT, 当前线程：{}", Thread.currentThread());
                        ConvertBean convertBean = ConvertBean.class.cast(msg.obj);
                        handleConvert(convertBean.convert, convertBean.printerData, printerHandler);
                        break;
                    case MSG_OVER:
                        LogUtils.error("sdK_handler_MSG_OVER");
                        handleOver(printerHandler);
                        break;
                    case MSG_TERMINATE:
                        handleTerminate();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
    }

    /**
     * Null before convert and again after MSG_OVER or MSG_TERMINATE has been handled; posting
     * MSG_TERMINATE to it stops the conversion.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Affects both the Paint used for measuring and drawing and the typeface given to
     * ConvertFactory for items started afterwards.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
    }

    /**
     * Carries a Convert and its item through a MSG_CONVERT message; the pieces of a split text
     * item share one Convert.
     */
    private class ConvertBean {
        Convert convert;
        PrinterData printerData;

        ConvertBean(Convert convert, PrinterData printerData) {
            this.convert = convert;
            this.printerData = printerData;
        }
    }
}
