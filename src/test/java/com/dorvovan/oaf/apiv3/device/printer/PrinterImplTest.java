/*
 * The printer's jobs through the device engine and the queue printer, printed on the thermal
 * printer stand-in; what it was sent is read back as bitmaps (codes with ZXing).
 */
package com.dorvovan.oaf.apiv3.device.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.xinguodu.ddiinterface.PrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives Printer and QueuePrinter from the device engine and inspects what reaches the
 * PrinterDevice test double, where each rendered line, code or picture becomes one entry in
 * PrinterDevice.images. Tests turn those entries into bitmaps, measure their size and the columns
 * holding black pixels, or decode them back with ZXing; native graphics mode makes Robolectric
 * render real pixels. setUp clears the engine held in APIProxy's static field and resets the
 * double before getting a new Printer. PrinterDevice.status steers outcomes: 2 keeps a job running
 * until it becomes 1, 3 fails it with no paper, and getStatus maps each value to a code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterImplTest {

    private Context context;
    private Printer printer;

    @Before
    public void setUp() {
        // Without clearing the static field, getDeviceEngine would return the engine built in an
        // earlier test.
        ReflectionHelpers.setStaticField(APIProxy.class, "deviceEngine", null);
        PrinterDevice.reset();
        context = RuntimeEnvironment.getApplication();
        printer = APIProxy.getDeviceEngine(context).getPrinter();
    }

    /** Prints the queue and returns the listener's code. */
    private int print(boolean safe) throws InterruptedException {
        // The listener may be called on another thread; the blocking queue hands its code back,
        // and a null from poll means no callback came within 30 s.
        BlockingQueue<Integer> result = new LinkedBlockingQueue<>();
        // startPrint returns 0 when the job starts; the job's own result comes only through the
        // listener.
        assertEquals(0, printer.startPrint(safe, result::add));
        Integer code = result.poll(30, TimeUnit.SECONDS);
        assertNotNull(code);
        return code;
    }

    private static Bitmap image(int i) {
        return PrinterDevice.toBitmap(PrinterDevice.images.get(i));
    }

    /** The first and last columns with ink, or null for a blank bitmap. */
    private static int[] ink(Bitmap bitmap) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact Color.BLACK counts as ink; each column stops at its first black
                // pixel, first is set once and last follows every inked column.
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    first = first < 0 ? x : first;
                    last = x;
                    break;
                }
            }
        }
        return first < 0 ? null : new int[]{first, last};
    }

    /** Waits until the printer has been sent count images (30 s at most). */
    private static void awaitImages(int count) throws InterruptedException {
        // 3000 waits of 10 ms make the 30 s limit; it returns silently if the count is not
        // reached, leaving the caller's asserts to fail.
        for (int i = 0; i < 3000 && PrinterDevice.images.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // TRY_HARDER lets ZXing search the whole bitmap more thoroughly; decode throws if no code
        // is found.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    @Test
    public void printsTextLinesAlignedSplitAtNewlinesAndWidth() throws Exception {
        LineOptionEntity margin = new LineOptionEntity();
        // This option gives the "Margin" line a 40-dot left margin, checked exactly against its
        // first inked column below.
        margin.setMarginLeft(40);
        margin.setUnderline(true);
        assertEquals(0, printer.appendPrnStr("Left", 24, AlignEnum.LEFT, false));
        assertEquals(0, printer.appendPrnStr("Right", 24, AlignEnum.RIGHT, true));
        assertEquals(0, printer.appendPrnStr("Centre", 24, AlignEnum.CENTER, false));
        assertEquals(0, printer.appendPrnStr("Margin", 24, AlignEnum.LEFT, margin));
        assertEquals(0, printer.appendPrnStr("one\ntwo\nthree", 24, AlignEnum.LEFT, false));
        assertEquals(0, printer.appendPrnStr("A line of text far too long for the paper", 24, AlignEnum.LEFT, false));
        // An empty string is refused with -1006 and adds nothing to the job.
        assertEquals(-1006, printer.appendPrnStr("", 24, AlignEnum.LEFT, false));
        assertEquals(0, print(false));

        // Nine images: four single lines, three from the newline split, two from the line too long
        // for the width.
        assertEquals(9, PrinterDevice.images.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(384, image(i).getWidth());
            // Paper is 384 dots wide; each line is the 24-dot size plus the default spacing of 2.
            assertEquals(24 + 2, image(i).getHeight());
            assertNotNull(ink(image(i)));
        }
        assertTrue(ink(image(0))[0] < 5);
        assertTrue(ink(image(1))[1] > 375);
        int[] centre = ink(image(2));
        // Centre alignment puts the midpoint of the ink within 10 dots of 384 / 2 = 192.
        assertEquals(192, (centre[0] + centre[1]) / 2, 10);
        assertEquals(40, ink(image(3))[0]);
        // Image 7 is the first part of the long line, which fills the width before the split.
        assertTrue(ink(image(7))[1] > 330);
    }

    @Test
    public void printsDotMatrixFontsWithZoomAndBold() throws Exception {
        FontEntity font = new FontEntity(DotMatrixFontEnum.CH_SONG_20X20, DotMatrixFontEnum.ASC_SONG_12X24, false, false);
        FontEntity zoomed = new FontEntity(DotMatrixFontEnum.CH_SONG_20X20, DotMatrixFontEnum.ASC_SONG_8X16, true, true);
        zoomed.setBold(true);
        // Chinese text in the 20x20 font: 4 x 12 + 2 x 20 dots wide, drawn to the right edge
        assertEquals(0, printer.appendPrnStr("DOT 中文", font, AlignEnum.RIGHT));
        assertEquals(0, printer.appendPrnStr("ZOOM", zoomed, AlignEnum.LEFT));
        // bold text without ASCII goes to the size font, the font's width as the size
        assertEquals(0, printer.appendPrnStr("中文", zoomed, AlignEnum.LEFT, new LineOptionEntity()));
        assertEquals(-1006, printer.appendPrnStr("DOT", (FontEntity) null, AlignEnum.LEFT));
        assertEquals(0, print(false));

        // The line's height follows its tallest font: the 12x24 ASCII font gives 24 + 2.
        assertEquals(24 + 2, image(0).getHeight());
        assertTrue(ink(image(0))[1] > 375);
        // Zoom doubles the 20-dot font's height: 20 * 2 + 2 = 42 dots.
        assertEquals(20 * 2 + 2, image(1).getHeight());
        // "ZOOM" is 4 characters 8 dots wide, doubled, so its ink ends before 64.
        assertTrue(ink(image(1))[1] < 4 * 8 * 2);
        assertEquals(20 + 2, image(2).getHeight());
        // The caller's FontEntity keeps its ASCII font after the call.
        assertEquals(DotMatrixFontEnum.ASC_SONG_8X16, zoomed.getAscFont());
    }

    @Test
    public void printsTwoColumnLines() throws Exception {
        FontEntity font = new FontEntity(DotMatrixFontEnum.CH_SONG_20X20, DotMatrixFontEnum.ASC_SONG_12X24, false, false);
        // Each two-column line puts the left text at the left edge and the right text at the right
        // edge, so columns 150 to 249 stay blank.
        assertEquals(0, printer.appendPrnStr("Total", "9.99", 24, false));
        assertEquals(0, printer.appendPrnStr("Qty", "2", font));
        assertEquals(-1006, printer.appendPrnStr("", "", 24, false));
        assertEquals(0, print(false));

        for (int i = 0; i < 2; i++) {
            Bitmap line = image(i);
            int[] ink = ink(line);
            assertTrue(ink[0] < 5 && ink[1] > 375);
            assertNull(ink(Bitmap.createBitmap(line, 150, 0, 100, line.getHeight())));
        }
    }

    @Test
    public void printsBarcodeAndQrCodesThatDecodeBack() throws Exception {
        assertEquals(0, printer.appendBarcode("PAY-12345", 80, 0, 2, BarcodeFormatEnum.CODE_128, AlignEnum.CENTER));
        assertEquals(0, printer.appendQRcode("https://example.com/pay?id=42", 200, 2, 1, AlignEnum.CENTER));
        assertEquals(0, printer.appendQRcode("hello QR", 240, AlignEnum.LEFT));
        // Non-digits can't go into an EAN-13 code and QR versions end at 40, so both calls are
        // refused with -1003.
        assertEquals(-1003, printer.appendBarcode("not digits", 80, 0, 2, BarcodeFormatEnum.EAN_13, AlignEnum.CENTER));
        assertEquals(-1003, printer.appendQRcode("too new", 200, 41, 1, AlignEnum.CENTER));
        assertEquals(0, print(false));

        // The barcode call gives two images: the 80-dot bars, then an inked image that the
        // page-height sum below shows is 22 dots high.
        assertEquals(4, PrinterDevice.images.size());
        assertEquals(80, image(0).getHeight());
        assertEquals("PAY-12345", decode(image(0)));
        assertNotNull(ink(image(1)));
        assertEquals("https://example.com/pay?id=42", decode(image(2)));
        assertEquals("hello QR", decode(image(3)));

        File png = new File(context.getFilesDir(), "page.png");
        // savePng stacks the images into one 384-wide page, so its height is the sum of theirs.
        PrinterDevice.savePng(png);
        Bitmap page = BitmapFactory.decodeFile(png.getPath());
        assertEquals(384, page.getWidth());
        assertEquals(80 + 22 + image(2).getHeight() + image(3).getHeight(), page.getHeight());
    }

    @Test
    public void printsImageScaledToPaperWidth() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // A new Paint draws in black, making a 128x128 black square in the top-left corner.
        new Canvas(bitmap).drawRect(0, 0, 128, 128, new Paint());
        assertEquals(0, printer.appendImage(bitmap, AlignEnum.LEFT));
        assertEquals(-1006, printer.appendImage(null, AlignEnum.LEFT));
        assertEquals(0, print(false));

        // The 512-wide image is scaled by 384 / 512 = 0.75: height 256 becomes 192, plus 2
        // spacing, and the square ends near column 96.
        assertEquals(192 + 2, image(0).getHeight());
        assertEquals(0, ink(image(0))[0]);
        assertEquals(96, ink(image(0))[1], 1);
    }

    @Test
    public void settingsApplyUntilInitAndInitIsRefusedWhilePrinting() throws Exception {
        printer.setGray(GrayLevelEnum.LEVEL_3);
        printer.setLetterSpacing(10);
        printer.appendPrnStr("Gray", 24, AlignEnum.LEFT, false);
        assertEquals(0, print(false));
        assertEquals(3, PrinterDevice.gray);
        assertEquals(24 + 10, image(0).getHeight());
        // a typeface draws the job with Android's fonts, measured by the font's own metrics
        printer.setTypeface(Typeface.MONOSPACE);
        printer.appendPrnStr("Typeface", 24, AlignEnum.LEFT, false);
        assertEquals(0, print(false));
        assertNotEquals(24 + 10, image(1).getHeight());

        PrinterDevice.status = 2;
        printer.appendPrnStr("Busy", 24, AlignEnum.LEFT, false);
        BlockingQueue<Integer> result = new LinkedBlockingQueue<>();
        assertEquals(0, printer.startPrint(false, result::add));
        // Status 2 keeps the job running; waiting for the third image means "Busy" has reached the
        // device, so initPrinter is refused with -1004.
        awaitImages(3);
        assertEquals(-1004, printer.initPrinter());
        PrinterDevice.status = 1;
        // Setting status 1 lets the held job finish and report 0.
        assertEquals(Integer.valueOf(0), result.poll(30, TimeUnit.SECONDS));

        assertEquals(0, printer.initPrinter());
        printer.appendPrnStr("Default", 24, AlignEnum.LEFT, false);
        assertEquals(0, print(false));
        // After initPrinter the gray level is back to 1 and spacing to 2, so the line is 24 + 2
        // high.
        assertEquals(1, PrinterDevice.gray);
        assertEquals(24 + 2, image(3).getHeight());
    }

    @Test
    public void startPrintReportsResultErrorsAndEmptyQueue() throws Exception {
        // An empty queue returns -1001 at once and never calls the listener.
        assertEquals(-1001, printer.startPrint(false, code -> { throw new AssertionError("no call"); }));
        printer.appendPrnStr("Safe", 24, AlignEnum.LEFT, false);
        assertEquals(-2, printer.startPrint(false, null));
        assertEquals(0, print(true));
        // A safe print feeds 140 dots after the job, the only feed recorded.
        assertEquals(Arrays.asList(140), PrinterDevice.feeds);

        PrinterDevice.status = 3;
        printer.appendPrnStr("No paper", 24, AlignEnum.LEFT, false);
        assertEquals(-1005, print(false));
        // Only the earlier job's image exists; the no-paper job's line never reached the device.
        assertEquals(1, PrinterDevice.images.size());
        // After the failure the queue is empty again, so startPrint returns -1001.
        assertEquals(-1001, printer.startPrint(false, code -> { }));
    }

    @Test
    public void feedsCutsAndReportsStatus() {
        printer.feedPaper(50);
        printer.cutPaper();
        ShadowSystemProperties.override("ro.xgd.ckd", "N92B");
        printer.cutPaper();
        // feedPaper records its 50 dots; cutPaper feeds 140, or 165 once the system property is
        // overridden.
        assertEquals(Arrays.asList(50, 140, 165), PrinterDevice.feeds);

        int[] device = {1, 2, 3, 4, -4, 0};
        int[] status = new int[device.length];
        for (int i = 0; i < device.length; i++) {
            PrinterDevice.status = device[i];
            status[i] = printer.getStatus();
        }
        // Device status 1 maps to 0, 2 to -1009, 3 to -1005, 4 to -1008, -4 to -1010 and 0 to
        // -1001.
        assertArrayEquals(new int[]{0, -1009, -1005, -1008, -1010, -1001}, status);
    }

    @Test
    public void queuePrinterBlocksUntilTheJobEnds() throws Exception {
        QueuePrinter queue = new QueuePrinterImpl(context);
        ExecutorService callers = Executors.newFixedThreadPool(2);
        // QueuePrinter's startPrint blocks and returns the code itself, so it runs on the pool
        // with a timeout; a hang fails the test instead of stopping it.
        assertEquals(Integer.valueOf(-1001), callers.submit(() -> queue.startPrint(false)).get(30, TimeUnit.SECONDS));
        assertEquals(0, queue.appendPrnStr("Queued", 24, AlignEnum.LEFT, false));
        assertEquals(Integer.valueOf(0), callers.submit(() -> queue.startPrint(false)).get(30, TimeUnit.SECONDS));
        assertEquals(1, PrinterDevice.images.size());

        // a second caller is refused while the first waits, and the first still gets its result
        PrinterDevice.status = 2;
        queue.appendPrnStr("First", 24, AlignEnum.LEFT, false);
        Future<Integer> first = callers.submit(() -> queue.startPrint(false));
        awaitImages(2);
        QueuePrinter second = new QueuePrinterImpl(context);
        // The first job is held at status 2, so a second QueuePrinterImpl is refused with -1004
        // while the first caller is still waiting.
        assertEquals(Integer.valueOf(-1004), callers.submit(() -> second.startPrint(false)).get(30, TimeUnit.SECONDS));
        PrinterDevice.status = 1;
        assertEquals(Integer.valueOf(0), first.get(30, TimeUnit.SECONDS));

        // a caller of the same queue printer refused just as the first job ends leaves the first
        // caller its own job's code
        QueuePrinterImpl shared = new QueuePrinterImpl(context);
        int[] calls = {0};
        // The proxy answers every call by treating args[1] as the listener: the first call gets 0,
        // later calls -1004, and during the first call a nested startPrint on the same object runs
        // on the pool.
        shared.printer = (Printer) Proxy.newProxyInstance(Printer.class.getClassLoader(), new Class<?>[]{Printer.class},
                (proxy, method, args) -> {
                    ((OnPrintListener) args[1]).onPrintResult(calls[0]++ == 0 ? 0 : -1004);
                    // calls[0] is 1 only inside the first call, so the nested caller, which gets
                    // -1004 and leaves calls at 2, starts no further nesting.
                    if (calls[0] == 1) {
                        assertEquals(Integer.valueOf(-1004),
                                callers.submit(() -> shared.startPrint(false)).get(30, TimeUnit.SECONDS));
                    }
                    return 0;
                });
        // The first caller must still get its own 0, not the -1004 given to the nested caller.
        assertEquals(0, shared.startPrint(false));
    }
}
