/*
 * Builds a queue of print entries (text lines, two-column lines, barcodes, QR codes and images)
 * and later prints them on a thermal printer through Ddi calls. Each append method checks its
 * input and fills a PrinterData with an alignment code, letter spacing, font settings and a
 * print-type byte, then adds it to printerDatas. Text containing newlines becomes one entry per
 * line. startPrint opens the printer and sets the gray level, then hands the queue to a
 * PrinterDataConvert. The converter's byte buffers arrive as messages on a handler running on its
 * own thread, and each buffer is printed there. MSG_OVER ends the job, clears the queue and
 * reports a result code to the listener. mHandler also serves as the busy flag: while it is
 * non-null, initPrinter and a second startPrint are refused.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libgencode.GenCode;
import com.dorvovan.oaf.apiv3.Utils;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterImpl implements Printer {

    private final String TAG = "PrinterService";
    /**
     * Non-null only from startPrint until handlePrintOver finishes, so a null check is how the
     * rest of the class tells whether a job is running.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * Sent to the device in preparePrint. LEVEL_0 also makes handleInsertPrintData overwrite every
     * buffer's print-type byte with FONT_SMALL.
     */
    private GrayLevelEnum level;
    /**
     * Passed to the converter only when non-null. initPrinter resets it to null.
     */
    private Typeface typeface;
    /**
     * Copied into each PrinterData when it is appended, so a later change only affects entries
     * appended after it.
     */
    private int letterSpacing = 2;

    /**
     * Filled by the append methods on the caller's thread and cleared on the printer thread in
     * handlePrintOver. A copy-on-write list lets one thread iterate it while another adds or
     * clears entries.
     */
    private List<PrinterData> printerDatas = new CopyOnWriteArrayList<>();

    /**
     * Maps a regular ASCII dot-matrix font to its bold counterpart. It is built lazily by
     * initAscFontEntityMap and read only by changeAscFontEntity.
     */
    private HashMap<DotMatrixFontEnum, DotMatrixFontEnum> ascFontEntityMap;

    /**
     * Starts true and is set false for good the first time the parameter call or the spacing-aware
     * print call fails. After that, every buffer goes through the older print call.
     */
    private boolean isSupportNewInterface = true;

    /**
     * MSG_START carries a rendered buffer in obj and a print type in arg1. MSG_OVER carries the
     * final status in arg1.
     */
    public static final int MSG_START = 0;
    public static final int MSG_OVER = 1;

    /**
     * mHandler is still null here, so the initPrinter call always takes its reset path.
     */
    public PrinterImpl(Context context) {
        this.mContext = context;
        initPrinter();
    }

    @Override
    public int appendBarcode(String code, int barHeight, int height, int level,
                             BarcodeFormatEnum format, AlignEnum align) {
        // Delegates with the human-readable text line turned on.
        return appendBarcode(code, barHeight, height, level, format, align, true);
    }

    @Override
    public int appendBarcode(String code, int barHeight, int height, int level,
                             BarcodeFormatEnum format, AlignEnum align, boolean isPrintReadableText) {
        try {
            // barHeight must be positive, while height and level only need to be non-negative. Any
            // failure returns -1003, which is the same code used for generation errors.
            if (TextUtils.isEmpty(code) || barHeight <= 0 ||
                    height < 0 || level < 0 || format == null || align == null) {
                return -1003;
            }
            // A level of 0 is raised to 1 before it is passed to the generator.
            if (level == 0) {
                level = 1;
            }
            // The generated image goes to this file in the app's files directory. It is decoded
            // and then deleted straight away, so the file never outlives one call.
            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpBarcode.png";
            // The returned readableText is checked for null as the failure signal, and is later
            // printed as the text under the bars.
            String readableText = GenCode.genBarcode(code, barHeight, height, level, format.getValue(), path);
            LogUtils.debug("genBarcode code:{}", readableText);
            if (readableText == null) {
                return -1003;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix matrix = new Matrix();
            // The width shrinks only when it is over 384 pixels, and the height is scaled on its
            // own. For example, a 768x100 bitmap with barHeight 60 gives scales of 0.5 and 0.6, so
            // the result is 384x60 and the aspect ratio is not kept.
            float scaleWidth = 1;
            int reqWidth = 384;
            if (bitmap.getWidth() > reqWidth) {
                scaleWidth = reqWidth / (float) (bitmap.getWidth());
            }
            // stretch the barcode vertically to the requested bar height
            float scaleHeight = (float) (barHeight) / bitmap.getHeight();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum printTypeEnum = PrintTypeEnum.BARCODE_BIG;
            int ret = 0;
            // publicAppendImage copies the current letterSpacing into its entry, so spacing is
            // zeroed for the image and then restored before the text line is added.
            if (isPrintReadableText) {
                int spacing = letterSpacing;
                setLetterSpacing(0);
                ret = publicAppendImage(bitmap, align, printTypeEnum);
                setLetterSpacing(spacing);
                // The readable text is printed at font size 20, not bold, and with the same
                // alignment. Its return value is not checked, so ret reflects only the image
                // append.
                appendPrnStr(readableText, 20, align, false);
            } else {
                ret = publicAppendImage(bitmap, align, printTypeEnum);
            }
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }

    }

    @Override
    public int appendImage(Bitmap bitmap, AlignEnum align) {
        // Plain images are always tagged IMAGE_SMALL.
        return publicAppendImage(bitmap, align, PrintTypeEnum.IMAGE_SMALL);
    }

    /**
     * Shared by images, barcodes and QR codes. It returns -1006 for null arguments, -1003 when
     * scaling throws, and 0 once the entry is queued.
     */
    private int publicAppendImage(Bitmap bitmap, AlignEnum align, PrintTypeEnum printTypeEnum) {
        if (bitmap == null || align == null || printTypeEnum == null) {
            return -1006;
        }
        try {
            LogUtils.debug("bitmap width {},height {}", bitmap.getWidth(), bitmap.getHeight());
            // Wide images are scaled by the same factor on both axes, so the aspect ratio is kept.
            // For example, 512x256 gives a factor of 0.75 and becomes 384x192. Narrower images are
            // left unscaled.
            if (bitmap.getWidth() > 384) {
                Matrix matrix = new Matrix();
                matrix.postScale(384 / (float) bitmap.getWidth(), 384 / (float) bitmap.getWidth());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            int height = bitmap.getHeight();

            PrinterData printerData = new PrinterData();
            // Type 1 marks an image entry and type 0 marks a text entry. The converter gets both
            // kinds in the same list.
            printerData.setType(1);
            printerData.setLetterSpacing(letterSpacing);
            printerData.setBitmap(bitmap);
            // Alignment codes are LEFT 0, RIGHT 1, CENTER 2, and every append method uses this
            // same mapping.
            switch (align) {
                case LEFT:
                    printerData.setAlignType(0);
                    break;
                case CENTER:
                    printerData.setAlignType(2);
                    break;
                case RIGHT:
                    printerData.setAlignType(1);
                    break;
            }
            // The enum's ordinal is what travels as the print-type byte. Reordering PrintTypeEnum
            // therefore changes the values sent to the device.
            printerData.setDdiPrtType((byte) printTypeEnum.ordinal());
            printerDatas.add(printerData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String printText, int fontSize, AlignEnum align, LineOptionEntity lineOptions) {
        try {
            // A fontSize of 0 passes this check, and only negative sizes are rejected.
            if (TextUtils.isEmpty(printText) || fontSize < 0 || align == null) {
                return -1006;
            }

            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            printerData.setFontSize(fontSize);
            switch (align) {
                case LEFT:
                    printerData.setAlignType(0);
                    break;
                case CENTER:
                    printerData.setAlignType(2);
                    break;
                case RIGHT:
                    printerData.setAlignType(1);
                    break;
            }

            printerData.setText(printText);
            printerData.setLetterSpacing(letterSpacing);
            // Without lineOptions, the entry keeps PrinterData's own defaults for underline,
            // margin, bold and zoom.
            if (lineOptions != null) {
                printerData.setUnderline(lineOptions.isUnderline());
                printerData.setMarginLeft(lineOptions.getMarginLeft());
                printerData.setIsBoldFont(lineOptions.isBold());
                printerData.setZoomX(lineOptions.isZoomX());
                printerData.setZoomY(lineOptions.isZoomY());
            }

            // FONT_BOLD is chosen only when the line is bold and contains at least one character
            // above 127. For example, bold "Total" stays FONT_SMALL, while a bold line containing
            // a CJK character gets FONT_BOLD.
            if (printerData.getIsBoldFont() && isHasChinese(printText)) {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }
            // Multi-line text is not queued as a single entry. dealLineBreak adds one clone of
            // this entry per line instead.
            if (printText.contains("\n")) {
                dealLineBreak(printText, printerData);
            } else {
                printerDatas.add(printerData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String printText, int fontSize, AlignEnum align, boolean isBold) {
        // Wraps the bold flag in a fresh LineOptionEntity, so underline, margin and zoom keep
        // their defaults.
        LineOptionEntity lineOptionEntity = new LineOptionEntity();
        lineOptionEntity.setBold(isBold);
        return appendPrnStr(printText, fontSize, align, lineOptionEntity);
    }


    @Override
    public int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align) {
        return appendPrnStr(printText, fontEntity, align, null);
    }

    @Override
    public int appendPrnStr(String printText, FontEntity fontEntity, AlignEnum align, LineOptionEntity lineOptions) {
        if (TextUtils.isEmpty(printText) || fontEntity == null || align == null) {
            return -1006;
        }
        try {
            // The line counts as bold when either the font entity or the line options ask for it.
            boolean isBold = fontEntityIsBold(fontEntity, lineOptions);
            // Bold text with no ASCII characters at all is rerouted to the size-based overload.
            // The font's width is used as the font size, and the dot-matrix font is dropped. For
            // example, an all-CJK bold line of width 24 is queued with fontSize 24.
            if (isBold && !isHasAsc(printText)) {
                LineOptionEntity lineOptionEntity = new LineOptionEntity();
                lineOptionEntity.setBold(isBold);
                if (fontEntity.isZoomX()) {
                    lineOptionEntity.setZoomX(true);
                }
                if (fontEntity.isZoomY()) {
                    lineOptionEntity.setZoomY(true);
                }
                // When lineOptions is given, its zoom flags replace the ones copied from
                // fontEntity, whether they are true or false.
                if (lineOptions != null) {
                    lineOptionEntity.setUnderline(lineOptions.isUnderline());
                    lineOptionEntity.setMarginLeft(lineOptions.getMarginLeft());
                    lineOptionEntity.setZoomX(lineOptions.isZoomX());
                    lineOptionEntity.setZoomY(lineOptions.isZoomY());
                }

                return appendPrnStr(printText, fontEntity.getFont().getWidth(), align, lineOptionEntity);
            }

            // A copy is made so that changeAscFontEntity can swap in a bold ASCII font without
            // changing the caller's FontEntity.
            FontEntity copyFontEntity = new FontEntity(fontEntity.getFont(), fontEntity.getAscFont(),
                    fontEntity.isZoomX(), fontEntity.isZoomY());
            copyFontEntity.setBold(fontEntity.isBold());

            PrinterData printerData = new PrinterData();
            printerData.setType(0);

            switch (align) {
                case LEFT:
                    printerData.setAlignType(0);
                    break;
                case CENTER:
                    printerData.setAlignType(2);
                    break;
                case RIGHT:
                    printerData.setAlignType(1);
                    break;
            }
            printerData.setText(printText);
            // Boldness is applied by swapping the ASCII font, which is why isBoldFont is set to
            // false just below.
            changeAscFontEntity(copyFontEntity, isBold);

            printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            printerData.setIsBoldFont(false);
            printerData.setDotMatrixFont(copyFontEntity);
            printerData.setLetterSpacing(letterSpacing);
            // Zoom comes from the font first, and lineOptions then overrides it. For example, a
            // font with zoomX true and options with zoomX false ends up with zoomX false.
            if (copyFontEntity.isZoomX()) {
                printerData.setZoomX(true);
            }
            if (copyFontEntity.isZoomY()) {
                printerData.setZoomY(true);
            }
            if (lineOptions != null) {
                printerData.setUnderline(lineOptions.isUnderline());
                printerData.setMarginLeft(lineOptions.getMarginLeft());
                printerData.setZoomX(lineOptions.isZoomX());
                printerData.setZoomY(lineOptions.isZoomY());
            }

            if (printText.contains("\n")) {
                dealLineBreak(printText, printerData);
            } else {
                printerDatas.add(printerData);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, int fontSize, LineOptionEntity lineOptions) {
        // Both sides must be non-null, and an empty side is allowed as long as the other is not. A
        // negative fontSize is also rejected. Because of how the parentheses group, a negative
        // size is caught inside the same clause.
        if (leftText == null || rightText == null || (TextUtils.isEmpty(leftText) &&
                TextUtils.isEmpty(rightText) || fontSize < 0)) {
            return -1006;
        }
        try {
            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            printerData.setFontSize(fontSize);
            // Two-column lines always use alignment code 0. The left part goes into text and the
            // right part into rightText.
            printerData.setAlignType(0);
            printerData.setText(leftText);
            printerData.setRightText(rightText);
            printerData.setLetterSpacing(letterSpacing);

            if (lineOptions != null) {
                printerData.setUnderline(lineOptions.isUnderline());
                printerData.setMarginLeft(lineOptions.getMarginLeft());
                printerData.setIsBoldFont(lineOptions.isBold());
                printerData.setZoomX(lineOptions.isZoomX());
                printerData.setZoomY(lineOptions.isZoomY());
            }

            // The bold-CJK check looks at both columns together, so one non-ASCII character on
            // either side picks FONT_BOLD.
            if (printerData.getIsBoldFont() && isHasChinese(leftText + rightText)) {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }
            // This overload does not split on newlines. Any line break stays inside the single
            // entry.
            printerDatas.add(printerData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, int fontSize, boolean isBold) {
        LineOptionEntity lineOptionEntity = new LineOptionEntity();
        lineOptionEntity.setBold(isBold);
        return appendPrnStr(leftText, rightText, fontSize, lineOptionEntity);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, FontEntity fontEntity) {
        return appendPrnStr(leftText, rightText, fontEntity, null);
    }

    @Override
    public int appendPrnStr(String leftText, String rightText, FontEntity fontEntity, LineOptionEntity lineOptions) {
        if (leftText == null || rightText == null || (TextUtils.isEmpty(leftText) && TextUtils.isEmpty(rightText)) || fontEntity == null) {
            return -1006;
        }

        try {
            boolean isBold = fontEntityIsBold(fontEntity, lineOptions);
            // The concatenation means the reroute happens only when neither column has any ASCII
            // character.
            if (isBold && !isHasAsc(leftText + rightText)) {
                LineOptionEntity lineOptionEntity = new LineOptionEntity();
                lineOptionEntity.setBold(isBold);
                if (fontEntity.isZoomX()) {
                    lineOptionEntity.setZoomX(true);
                }
                if (fontEntity.isZoomY()) {
                    lineOptionEntity.setZoomY(true);
                }
                if (lineOptions != null) {
                    lineOptionEntity.setUnderline(lineOptions.isUnderline());
                    lineOptionEntity.setMarginLeft(lineOptions.getMarginLeft());
                    lineOptionEntity.setZoomX(lineOptions.isZoomX());
                    lineOptionEntity.setZoomY(lineOptions.isZoomY());
                }
                // Rerouted through the size-based two-column overload, using the font's width as
                // the size, just as the single-text version does.
                return appendPrnStr(leftText, rightText, fontEntity.getFont().getWidth(), lineOptionEntity);
            }

            FontEntity copyFontEntity = new FontEntity(fontEntity.getFont(), fontEntity.getAscFont(),
                    fontEntity.isZoomX(), fontEntity.isZoomY());
            copyFontEntity.setBold(fontEntity.isBold());

            PrinterData printerData = new PrinterData();
            printerData.setType(0);
            printerData.setAlignType(0);
            // Only the copy is changed, so the caller's FontEntity keeps its original ASCII font.
            changeAscFontEntity(copyFontEntity, isBold);

            printerData.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            printerData.setIsBoldFont(false);
            printerData.setDotMatrixFont(copyFontEntity);
            printerData.setText(leftText);
            printerData.setRightText(rightText);
            printerData.setLetterSpacing(letterSpacing);
            if (copyFontEntity.isZoomX()) {
                printerData.setZoomX(true);
            }
            if (copyFontEntity.isZoomY()) {
                printerData.setZoomY(true);
            }
            if (lineOptions != null) {
                printerData.setUnderline(lineOptions.isUnderline());
                printerData.setMarginLeft(lineOptions.getMarginLeft());
                printerData.setZoomX(lineOptions.isZoomX());
                printerData.setZoomY(lineOptions.isZoomY());
            }

            printerDatas.add(printerData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1002;
        }
        return 0;
    }


    private boolean fontEntityIsBold(FontEntity fontEntity, LineOptionEntity lineOptions) {
        // Because && binds tighter than ||, this reads as fontEntity.isBold() or (lineOptions
        // non-null and bold). A null font entity always gives false.
        return fontEntity == null ? false : fontEntity.isBold() || lineOptions != null && lineOptions.isBold();
    }

    private void changeAscFontEntity(FontEntity fontEntity, boolean isBold) {
        // Nothing changes when the line is not bold, when there is no ASCII font, or when that
        // font is narrower than 8 dots.
        if (fontEntity == null || !isBold) {
            return;
        }
        DotMatrixFontEnum dotMatrixFontEnum = fontEntity.getAscFont();
        LogUtils.debug("ascFont0 " + dotMatrixFontEnum);
        if (dotMatrixFontEnum == null || dotMatrixFontEnum.getWidth() < 8) {
            return;
        }

        // Builds the map on first use, since this method can run before initAscFontEntityMap has
        // filled it.
        if (ascFontEntityMap == null) {
            initAscFontEntityMap();
        }

        // Keys are unique, so this scan finds at most one match. A font with no entry in the map
        // is left as it is. For example, ASC_SONG_12X24 becomes ASC_SONG_BOLD_12X24.
        Iterator<Map.Entry<DotMatrixFontEnum, DotMatrixFontEnum>> it = ascFontEntityMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DotMatrixFontEnum, DotMatrixFontEnum> entry = it.next();
            DotMatrixFontEnum oldDotMatrixFontEnum = entry.getKey();
            DotMatrixFontEnum boldDotMatrixFontEnum = entry.getValue();
            if (dotMatrixFontEnum.equals(oldDotMatrixFontEnum)) {
                fontEntity.setAscFont(boldDotMatrixFontEnum);
                return;
            }
        }

    }

    private void initAscFontEntityMap() {
        // Safe to call more than once: the map is built only while it is still null.
        if (ascFontEntityMap == null) {
            ascFontEntityMap = new HashMap<>();
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_8X16, DotMatrixFontEnum.ASC_SONG_BOLD_8X16);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_12X24, DotMatrixFontEnum.ASC_SONG_BOLD_12X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X32, DotMatrixFontEnum.ASC_SONG_BOLD_16X32);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X48, DotMatrixFontEnum.ASC_SONG_BOLD_16X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_12X24, DotMatrixFontEnum.ASC_MYuen_BOLD_12X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X24, DotMatrixFontEnum.ASC_MYuen_BOLD_16X24);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X32, DotMatrixFontEnum.ASC_MYuen_BOLD_16X32);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X48, DotMatrixFontEnum.ASC_MYuen_BOLD_16X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_24X48, DotMatrixFontEnum.ASC_SONG_BOLD_24X48);
            // These three bold fonts map to themselves, so a bold font the caller already picked
            // passes through unchanged.
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_BOLD_20X32, DotMatrixFontEnum.ASC_MYuen_BOLD_20X32);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_28X48, DotMatrixFontEnum.ASC_SONG_BOLD_28X48);
            ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_16X16, DotMatrixFontEnum.ASC_SONG_BOLD_16X16);
        }
    }


    /**
     * Splits the text at each newline into separate cloned entries. For example, "A\n\nB\n" gives
     * "A", "" and "B", with the blank line kept as an empty entry. "\nA" gives "" and "A". The
     * passed printerData itself is never queued.
     */
    private void dealLineBreak(String printText, PrinterData printerData) {
        Pattern pattern = Pattern.compile("\n");
        Matcher matcher = pattern.matcher(printText);
        int start = 0;
        while (matcher.find()) {
            String str = printText.substring(start, matcher.start());
            if (!TextUtils.isEmpty(str)) {
                // A clone is taken so that each line has its own text, while sharing the other
                // settings of the template entry.
                PrinterData p = (PrinterData) printerData.clone();
                p.setText(str);
                printerDatas.add(p);
            } else {
                PrinterData p = (PrinterData) printerData.clone();
                p.setText("");
                printerDatas.add(p);
            }
            // Adding one skips the newline character, so the next segment starts just after it.
            start = matcher.start() + 1;
        }

        // After the last match, this is the remaining text. If the text ended with a newline it is
        // empty and nothing more is added.
        String last = printText.substring(start);

        if (!TextUtils.isEmpty(last)) {
            PrinterData p = (PrinterData) printerData.clone();
            p.setText(last);
            printerDatas.add(p);
        }
    }

    @Override
    public int appendQRcode(String qrcode, int width, int version, int level, AlignEnum align) {
        try {
            // The version must be 0 to 40 and the level 0 to 3, and a version of 0 is raised to 1.
            // Every rejection returns -1003.
            if (TextUtils.isEmpty(qrcode) || width <= 0 || version < 0 ||
                    version > 40 || level < 0 || level > 3 || align == null) {
                return -1003;
            }

            if (version == 0) {
                version = 1;
            }

            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            // A non-zero result means generation failed. The image is written to the same
            // temporary path that the other overload uses.
            int ret = GenCode.genQrcode(qrcode, version, level, 2, path);
            if (ret != 0) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();

            Matrix matrix = new Matrix();
            // Scales uniformly so that the width matches the request. For example, a 50-pixel code
            // with width 200 is scaled by 4. publicAppendImage then clamps anything wider than 384
            // pixels.
            matrix.postScale(width / (float) bitmap.getWidth(), width / (float) bitmap.getWidth());

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum printTypeEnum;
            // 180 pixels is the boundary between the big and small QR print types. A width of
            // exactly 180 counts as big.
            if (width >= 180) {
                printTypeEnum = PrintTypeEnum.QRCODE_BIG;
            } else {
                printTypeEnum = PrintTypeEnum.QRCODE_SMALL;
            }
            return publicAppendImage(bitmap, align, printTypeEnum);
        } catch (Exception e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public int appendQRcode(String qrcode, int size, AlignEnum align) {
        try {
            if (TextUtils.isEmpty(qrcode) || size <= 0 || align == null) {
                return -1003;
            }

            String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            // This overload always generates with version 1 and level 1, and only the final size
            // is up to the caller.
            int ret = GenCode.genQrcode(qrcode, 1, 1, 2, path);
            if (ret != 0) {
                return -1003;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            new File(path).delete();
            Matrix matrix = new Matrix();
            matrix.postScale(size / (float) bitmap.getWidth(), size / (float) bitmap.getWidth());

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum printTypeEnum;
            if (size >= 180) {
                printTypeEnum = PrintTypeEnum.QRCODE_BIG;
            } else {
                printTypeEnum = PrintTypeEnum.QRCODE_SMALL;
            }
            return publicAppendImage(bitmap, align, printTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1003;
        }
    }

    @Override
    public void cutPaper() {
        // Opens and closes the printer on its own and does not check mHandler.
        try {
            Ddi.ddi_thmprn_open();
            int feedPaperLength;
            // The feed length depends on the device model: 90 for G870 and 140 otherwise. A
            // ro.xgd.ckd property equal to N92B overrides both with 165.
            if (Build.MODEL.equals("G870")) {
                feedPaperLength = 90;
            } else {
                feedPaperLength = 140;
            }

            try {
                if (Utils.getProperty("ro.xgd.ckd").equalsIgnoreCase("N92B")) {
                    feedPaperLength = 165;
                }
            } catch (Exception e) {
                LogUtils.debug("ro.xgd.ckd error");
                e.printStackTrace();
            }
            LogUtils.debug("feedPaperLength:{}", feedPaperLength);
            int ret = Ddi.ddi_thmprn_feed_paper(feedPaperLength);
            if (ret != 0) {
                ret = -1001;
            } else {
                ret = 0;
            }

            // When the feed succeeds, the method waits for the device to stop reporting busy
            // before closing. When it fails, the printer is reopened only to read a status, which
            // convertStatus logs.
            if (ret == 0) {
                waitForFinish();
                Ddi.ddi_thmprn_close();
            } else {
                Ddi.ddi_thmprn_close();
                Ddi.ddi_thmprn_open();
                int status = Ddi.ddi_thmprn_get_status();
                Ddi.ddi_thmprn_close();
                convertStatus(status);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void feedPaper(int length) {
        // Negative lengths are ignored, while zero still goes to the device.
        if (length < 0) {
            return;
        }
        try {
            Ddi.ddi_thmprn_open();
            int ret = Ddi.ddi_thmprn_feed_paper(length);
            // The method waits only when the feed command was accepted, and always closes the
            // printer afterwards.
            if (ret == 0) {
                waitForFinish();
            }
            Ddi.ddi_thmprn_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getStatus() {
        try {
            int ret = Ddi.ddi_thmprn_open();
            // A failed open is passed through convertStatus as well, so open errors share the
            // status code space.
            if (ret != 0) {
                return convertStatus(ret);
            }

            int status = Ddi.ddi_thmprn_get_status();
            LogUtils.debug("获取打印机的状态为：" + status);
            // Device status 1 becomes 0, and any other value becomes a negative code as defined in
            // convertStatus. A thrown error returns -1.
            status = convertStatus(status);
            Ddi.ddi_thmprn_close();

            return status;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int initPrinter() {
        // Refused with -1004 while a job is running, so the queue cannot be wiped during printing.
        if (mHandler != null) {
            return -1004;
        }
        printerDatas.clear();
        // Restores the defaults: spacing 2, gray LEVEL_1 and no typeface. The setters ignore null
        // or negative values, so this is the only way back to a null typeface.
        letterSpacing = 2;
        level = GrayLevelEnum.LEVEL_1;
        typeface = null;
        initAscFontEntityMap();
        return 0;
    }

    @Override
    public void setGray(GrayLevelEnum level) {
        if (level == null) {
            return;
        }
        this.level = level;
    }

    @Override
    public void setLetterSpacing(int pixels) {
        if (pixels < 0) {
            return;
        }
        letterSpacing = pixels;
    }

    @Override
    public void setTypeface(Typeface typeface) {
        if (typeface == null) {
            return;
        }
        this.typeface = typeface;
    }

    @Override
    public int startPrint(boolean isSafeMode, OnPrintListener onPrintListener) {
        // Only a missing listener and an empty queue are reported through the return value, as -2
        // and -1001. A busy printer or a failed open is reported through the listener, and the
        // method then returns 0.
        if (onPrintListener == null) {
            return -2;
        }
        if (mHandler != null) {
            LogUtils.error("printer busy");
            onPrintListener.onPrintResult(-1004);
            return 0;
        }

        if (printerDatas.size() == 0) {
            LogUtils.debug("Printer", "打印数据为空");
            return -1001;
        }
        LogUtils.debug("开始打印");
        // On success the printer is left open, and handlePrintOver closes it when the job ends.
        int status = preparePrint();
        if (status != 0) {
            onPrintListener.onPrintResult(status);
            return 0;
        }

        final PrinterDataConvert dataConvert = new PrinterDataConvert(printerDatas);

        if (typeface != null) {
            dataConvert.setTypeface(typeface);
        }
        // A new HandlerThread is started for each job, and its looper is quit in handlePrintOver.
        HandlerThread handlerThread = new HandlerThread("Printer");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        // Guards against buffers that are handled after the job has been closed
                        // and mHandler has been cleared.
                        if (mHandler != null) {
                            int ret = handleInsertPrintData((byte[]) msg.obj, msg.arg1);
                            // On a print error, MSG_TERMINATE goes to the front of the converter's
                            // queue. MSG_OVER with the error is put at the front of this queue, so
                            // it runs before any buffers still waiting.
                            if (ret != 0) {
                                // tell the converter to stop producing data
                                Handler convertHandler = dataConvert.getHandler();
                                if (convertHandler != null) {
                                    convertHandler.sendMessageAtFrontOfQueue(convertHandler.obtainMessage(PrinterDataConvert.MSG_TERMINATE));
                                }
                                this.sendMessageAtFrontOfQueue(this.obtainMessage(MSG_OVER, ret, 0));
                            }
                        }
                        break;
                    case MSG_OVER:
                        // Pending buffers are dropped, so nothing more prints once the job is
                        // over.
                        removeMessages(MSG_START);
                        handlePrintOver(msg.arg1, isSafeMode, onPrintListener);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // mHandler handles only MSG_START and MSG_OVER, so the converter's messages must use these
        // codes.
        dataConvert.convert(mHandler);
        return 0;
    }

    private void handlePrintOver(int status, boolean isSafeMode, OnPrintListener onPrintListener) {
        // ret stays -1001 unless a step below succeeds. If the device then reports status 1, which
        // converts to 0, the listener still receives -1001.
        int ret = -1001;
        if (status == 0) {
            // In safe mode the paper is fed past the tear position before waiting, using the same
            // model-based lengths as cutPaper.
            if (isSafeMode) {
                int retCode = 0;
                int feedPaperLength;
                if (Build.MODEL.equals("G870")) {
                    feedPaperLength = 90;
                } else {
                    feedPaperLength = 140;
                }
                try {
                    if (Utils.getProperty("ro.xgd.ckd").equalsIgnoreCase("N92B")) {
                        feedPaperLength = 165;
                    }
                } catch (Exception e) {
                    LogUtils.debug("ro.xgd.ckd not exist");
                    e.printStackTrace();
                }
                LogUtils.debug("feedPaperLength:{}", feedPaperLength);
                retCode = Ddi.ddi_thmprn_feed_paper(feedPaperLength);
                if (retCode != 0) {
                    retCode = -1001;
                } else {
                    retCode = 0;
                }
                if (retCode == 0) {
                    ret = waitForFinish();
                } else {
                    status = convertStatus(Ddi.ddi_thmprn_get_status());
                    if (status != 0) {
                        ret = status;
                    }
                }
            } else {
                ret = waitForFinish();
            }
        } else {
            status = convertStatus(Ddi.ddi_thmprn_get_status());
            if (status != 0) {
                ret = status;
            }
        }
        // The queue is cleared, the printer closed, the looper quit and mHandler set to null
        // before the listener runs. This lets the callback start a new job right away.
        printerDatas.clear();
        Ddi.ddi_thmprn_close();
        mHandler.getLooper().quit();
        mHandler = null;
        onPrintListener.onPrintResult(ret);
    }

    private int preparePrint() {
        // An open failure is the only way this returns non-zero, and its code is passed through
        // convertStatus.
        int ret = Ddi.ddi_thmprn_open();
        if (ret != 0) {
            return convertStatus(ret);
        }
        if (level != null) {
            LogUtils.debug("current gray level:{}", level);
            // Gray levels LEVEL_0 to LEVEL_4 map to device values 0 to 4. Any other enum value
            // falls back to LEVEL_1 and is saved that way.
            switch (level) {
                case LEVEL_0:
                    Ddi.ddi_thmprn_ioctl_setGray(0);
                    break;
                case LEVEL_1:
                    Ddi.ddi_thmprn_ioctl_setGray(1);
                    break;
                case LEVEL_2:
                    Ddi.ddi_thmprn_ioctl_setGray(2);
                    break;
                case LEVEL_3:
                    Ddi.ddi_thmprn_ioctl_setGray(3);
                    break;
                case LEVEL_4:
                    Ddi.ddi_thmprn_ioctl_setGray(4);
                    break;
                default:
                    level = GrayLevelEnum.LEVEL_1;
                    Ddi.ddi_thmprn_ioctl_setGray(1);
                    break;
            }
        }

        return 0;
    }

    private int handleInsertPrintData(byte[] data, int printType) {
        // printType is only logged. The type actually sent to the device is the last byte of data,
        // and that byte is left out of the length passed to the print calls.
        LogUtils.debug("handleInsertPrintData type:{}", printType);
        int ret = 0;

        try {
            if (isSupportNewInterface) {
                if (level != null && level == GrayLevelEnum.LEVEL_0) {
                    // This writes into the caller's buffer, so at LEVEL_0 every buffer is printed
                    // with the FONT_SMALL type.
                    data[data.length - 1] = (byte) PrintTypeEnum.FONT_SMALL.ordinal();
                }
                Ddi.ddi_thmprn_param_set(data[data.length - 1], 0, 0, 0, 0);
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("不支持新打印接口");
            isSupportNewInterface = false;
        }

        if (isSupportNewInterface) {
            try {
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(data, data.length - 1);
            } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
                LogUtils.error("不支持新打印接口");
                isSupportNewInterface = false;
                // If the spacing-aware call throws, the same buffer is printed again with the
                // older call.
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(data, data.length - 1);
            }
        } else {
            ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(data, data.length - 1);
        }

        LogUtils.debug("ddi打印返回值{}", ret);
        if (ret != 0) {
            // A return of 1 means the device is still working, and the result comes from
            // waitForFinish. Any other non-zero return becomes -1001.
            if (ret == 1) {
                ret = waitForFinish();
            } else {
                ret = -1001;
            }
        }
        return ret;
    }

    private int convertStatus(int status) {
        // Maps 1 to 0, 2 to -1009, 3 to -1005, 4 to -1008 and -4 to -1010. Every other value,
        // including 0, becomes -1001.
        int result = -1001;
        switch (status) {
            case 1:
                result = 0;
                break;
            case 2:
                result = -1009;
                break;
            case 3:
                result = -1005;
                break;
            case 4:
                result = -1008;
                break;
            case -4:
                result = -1010;
                break;
        }
        LogUtils.debug("convertStatus in {},out {}", status, result);
        return result;
    }

    private int waitForFinish() {
        int ret;
        // Polls every 100 ms while the device reports 2, which converts to -1009, and has no
        // timeout. An interrupt is caught and polling goes on. The first other converted value is
        // returned, for example 0 when the device reports 1.
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ret = Ddi.ddi_thmprn_get_status();

            ret = convertStatus(ret);
        } while (ret == -1009);
        return ret;
    }

    /**
     * 文字全角半角混合标识判断
     *
     * @param content 打印内容
     */
    private boolean isHasChinese(String content) {
        // A character counts when casting it to byte and back changes it, which is true for any
        // value above 127. For example, 'é' (233) makes this return true. Empty or null text
        // returns false.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        char[] chars = content.toCharArray();
        for (char c : chars) {
            if ((char) (byte) c != c) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true when at least one character is 127 or below. The bold reroute in the dot-matrix
     * overloads therefore happens only when every character is above 127.
     */
    private boolean isHasAsc(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        char[] chars = content.toCharArray();
        for (char c : chars) {
            if ((char) (byte) c == c) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only the ordinals are sent, as bytes: EXTEND 0, FONT_SMALL 1, FONT_BOLD 2, and so on up to
     * IMAGE_BOLD 8. New values must therefore be added only at the end.
     */
    private enum PrintTypeEnum {
        EXTEND, FONT_SMALL, FONT_BOLD, BARCODE_BIG, BARCODE_SMALL, QRCODE_BIG, QRCODE_SMALL, IMAGE_SMALL, IMAGE_BOLD
    }
}
