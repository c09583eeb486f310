/*
 * Stand-in for the terminal's native code-generation library, handing on to ZXing. It writes a
 * barcode or QR code as a PNG file, drawn several dots per module so that it survives the
 * printer's scaling and 1-bit threshold.
 */
package com.dorvovan.libgencode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

public class GenCode {

    /** Format codes in the order of the SDK's BarcodeFormatEnum values. */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
            BarcodeFormat.UPC_A, BarcodeFormat.ITF};
    private static final int QR_DOTS_PER_MODULE = 8;

    /**
     * A one-dimensional barcode, level dots per module and height dots high (barHeight when 0).
     * Returns the text to print under it, or null when the code cannot be made.
     */
    public static String genBarcode(String code, int barHeight, int height, int level, int format, String png) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(code, FORMATS[format], 0, height > 0 ? height : barHeight);
            return write(matrix, Math.max(1, level), 1, png) ? code : null;
        } catch (WriterException | IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A QR code of at least the given version, error correction level 0-3 (L, M, Q, H); hint 2 is
     * 8-bit data. Returns 0, or -1 when the code cannot be made.
     */
    public static int genQrcode(String text, int version, int level, int hint, String png) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[level]);
        if (hint == 2) {
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        hints.put(EncodeHintType.QR_VERSION, version);
        try {
            BitMatrix matrix;
            try {
                matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            } catch (WriterException e) {
                // the text needs a larger version than the one asked for
                hints.remove(EncodeHintType.QR_VERSION);
                matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            }
            return write(matrix, QR_DOTS_PER_MODULE, QR_DOTS_PER_MODULE, png) ? 0 : -1;
        } catch (WriterException | IllegalArgumentException e) {
            return -1;
        }
    }

    private static boolean write(BitMatrix matrix, int scaleX, int scaleY, String png) {
        int width = matrix.getWidth() * scaleX;
        int height = matrix.getHeight() * scaleY;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x / scaleX, y / scaleY) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
