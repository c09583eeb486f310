/*
 * The scanner's jobs through the device engine: init and scans through the camera-decode service
 * stand-in, and the local decode of Y800 frames made with ZXing.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.dorvovan.cameradecode.CameraDecodeService;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each test clears the engine held by APIProxy, so the scanner it gets binds to that test's own
 * service object rather than one left by an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerImplTest {

    /**
     * bindService hands back this instance. Tests read the parameters it was given and push frames
     * into it with showFrame.
     */
    private final CameraDecodeService service = new CameraDecodeService();
    /**
     * Holds the listener callbacks as strings, "init <code>" or "<code> <data>". Null data appears
     * as the text "null".
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final OnScannerListener listener = new OnScannerListener() {
        @Override
        public void onInitResult(int retCode) {
            events.add("init " + retCode);
        }

        @Override
        public void onScannerResult(int retCode, String data) {
            events.add(retCode + " " + data);
        }
    };
    private Scanner scanner;

    @Before
    public void setUp() {
        // The static engine is cleared by reflection; without this, getDeviceEngine would return
        // an engine whose services are bound to an earlier test's objects.
        ReflectionHelpers.setStaticField(APIProxy.class, "deviceEngine", null);
        Application app = RuntimeEnvironment.getApplication();
        // Binding this component name connects to the local service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dorvovan.cameradecode.service", CameraDecodeService.class.getName()), service);
        // Unbinding will not call onServiceDisconnected on the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        scanner = APIProxy.getDeviceEngine(app).getScanner();
    }

    private String next() throws InterruptedException {
        // Waits up to 20 seconds and returns null if no event came, so an assert on it fails
        // instead of hanging.
        return events.poll(20, TimeUnit.SECONDS);
    }

    private void init(ScannerCfgEntity cfg) throws InterruptedException {
        scanner.initScanner(cfg, listener);
        // Idling the main looper runs the bind callback, which pushes the configuration and posts
        // the init result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("init 0", next());
    }

    /** A Y800 frame of the code, 0 for black and 255 for white. */
    private static byte[] frame(BarcodeFormat format, String text, int width, int height) throws Exception {
        // ZXing renders the code into a matrix of dark and light modules at the requested size.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        byte[] y800 = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Y800 is one luminance byte per pixel, row by row. Pixel (x, y) is at y * width +
                // x, so a 200 by 200 frame is 40000 bytes.
                y800[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return y800;
    }

    @Test
    public void initPushesParametersOnBindAndAtOnceWhenBound() throws Exception {
        ScannerCfgEntity cfg = new ScannerCfgEntity();
        cfg.setUsedFrontCcd(true);
        cfg.setInterval(300);
        cfg.setSymbolEnumList(Collections.singletonList(SymbolEnum.QR));
        init(cfg);
        Bundle params = service.params;
        assertTrue(params.getBoolean("is_use_front_ccd"));
        assertEquals(300, params.getInt("interval"));
        // With preview left off the service gets isNoDsp true. Only QR is on, so ean13 stays
        // false.
        assertTrue(params.getBoolean("isNoDsp"));
        assertTrue(params.getBoolean("qr"));
        assertFalse(params.getBoolean("ean13"));

        cfg.setBulkMode(true);
        cfg.setNeedPreview(true);
        cfg.setSymbolEnumList(null);
        // The service is already bound, so the second init reports at once. events.poll() without
        // a timeout finds the result without idling the looper.
        scanner.initScanner(cfg, listener);
        assertEquals("init 0", events.poll());
        assertTrue(service.params.getBoolean("is_bluk_mode"));
        // needPreview true turns isNoDsp off. A null symbol list turns ean13 on, where the QR-only
        // list had left it off.
        assertFalse(service.params.getBoolean("isNoDsp"));
        assertTrue(service.params.getBoolean("ean13"));
    }

    @Test
    public void scanReportsDecodesTimeoutAndCancelThenStopUnbinds() throws Exception {
        init(new ScannerCfgEntity());
        assertEquals(0, scanner.startScan(10000, listener));
        service.showFrame(frame(BarcodeFormat.QR_CODE, "scan me", 200, 200), 200, 200);
        assertEquals("0 scan me", next());

        assertEquals(0, scanner.startScan(100, listener));
        // Nothing is shown, so a 100 timeout reports -3 with null data.
        assertEquals("-3 null", next());

        assertEquals(0, scanner.startScan(0, listener));
        // Stopping a scan with timeout 0 reports -2001. A later startScan is refused: it returns
        // -1 and reports -1 at once.
        scanner.stopScan();
        assertEquals("-2001 null", next());
        assertEquals(-1, scanner.startScan(100, listener));
        assertEquals("-1 null", events.poll());
    }

    @Test
    public void decodesFramesToTextOrHex() throws Exception {
        byte[] qr = frame(BarcodeFormat.QR_CODE, "local QR", 240, 240);
        // Local decode runs without initScanner.
        assertEquals("local QR", scanner.decode(qr, 240, 240));

        Set<SymbolEnum> symbols = new HashSet<>(Arrays.asList(SymbolEnum.CODE128));
        byte[] bar = frame(BarcodeFormat.CODE_128, "CODE-128", 400, 100);
        assertEquals("CODE-128", scanner.decode(symbols, bar, 400, 100));
        byte[] blank = new byte[400 * 100];
        Arrays.fill(blank, (byte) 255);
        // An all-white frame, every byte 255, holds no code and decodes to null.
        assertNull(scanner.decode(symbols, blank, 400, 100));
        scanner.closeDecoder();
        // Decoding leaves the caller's symbol set unchanged.
        assertEquals(Collections.singleton(SymbolEnum.CODE128), symbols);

        ScannerCfgEntity cfg = new ScannerCfgEntity();
        Bundle custom = new Bundle();
        custom.putBoolean("resultBytes", true);
        cfg.setCustomBundle(custom);
        init(cfg);
        // With the custom flag resultBytes set, decode returns the hex of the text's UTF-8 bytes
        // instead of the text.
        assertEquals(ByteUtils.byteArray2HexString("local QR".getBytes(StandardCharsets.UTF_8)),
                scanner.decode(qr, 240, 240));
    }

    @Test
    public void code93TurnsOnZbarsCode93() throws Exception {
        byte[] bar = frame(BarcodeFormat.CODE_93, "CODE93", 400, 100);
        assertEquals("CODE93", scanner.decode(Collections.singleton(SymbolEnum.CODE93), bar, 400, 100));
        // Reaches the zbar ImageScanner through the decoder fields by reflection, to check that
        // asking for CODE93 enabled exactly Code 93 there.
        Object decoder = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mDecoderInfo"), "imageDecoder");
        ImageScanner zbar = ReflectionHelpers.getField(decoder, "mImageScanner");
        assertEquals(Collections.singleton(Symbol.CODE93), zbar.enabled);
    }
}
