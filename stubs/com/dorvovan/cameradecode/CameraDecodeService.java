/*
 * Stand-in for the camera-decode service app (package com.dorvovan.cameradecode.service) that the
 * scanner binds: the binder it hands out, attached under the ICameraDecode descriptor. It keeps the
 * parameters it is sent. A scan reads the frames a run shows the camera (Y800), decodes them with
 * the ZBar stand-in and reports through the callback: 0 and the text, -3 when the timeout (ms; 0
 * for none) passes with no code, -5 when stopScan cancels it. In bulk mode it goes on reporting
 * codes until it is stopped or times out.
 */
package com.dorvovan.cameradecode;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.aidl.ICameraDecode;
import app.aidl.IScanCallback;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraDecodeService extends ICameraDecode.Stub {

    private static final Image STOP = new Image(0, 0, "STOP");

    /** run: the parameters last set. */
    public volatile Bundle params;
    private final BlockingQueue<Image> frames = new LinkedBlockingQueue<>();
    private Thread scan;

    public CameraDecodeService() {
        attachInterface(this, "com.dorvovan.cameradecode.aidl.CameraDecode");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void setParams(Bundle bundle) {
        params = bundle;
    }

    /** 0 when the scan starts, -2 for bad arguments, -4 while another scan runs. */
    @Override
    public synchronized int startScan(int timeout, IScanCallback callback) {
        if (timeout < 0 || callback == null) {
            return -2;
        }
        if (scan != null) {
            return -4;
        }
        frames.clear();
        boolean bulk = params != null && params.getBoolean("is_bluk_mode");
        scan = new Thread(() -> scan(timeout, bulk, callback), "CameraDecode");
        scan.start();
        return 0;
    }

    private void scan(int timeout, boolean bulk, IScanCallback callback) {
        long end = System.currentTimeMillis() + timeout;
        int code = -1;
        String text = null;
        try {
            while (true) {
                Image frame = timeout == 0 ? frames.take()
                        : frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (frame == null || frame == STOP) {
                    code = frame == null ? -3 : -5;
                    break;
                }
                ImageScanner scanner = new ImageScanner();
                if (scanner.scanImage(frame) > 0) {
                    text = new String(scanner.getResults().get(0).getDataBytes(), StandardCharsets.UTF_8);
                    if (!bulk) {
                        code = 0;
                        break;
                    }
                    callback.onDecodeResult(0, text);
                    text = null;
                }
            }
        } catch (InterruptedException | RemoteException e) {
            e.printStackTrace();
        }
        // the scan is over before its last result is reported, so the callback may start another
        synchronized (this) {
            scan = null;
        }
        try {
            callback.onDecodeResult(code, text);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void stopScan() {
        if (scan != null) {
            frames.add(STOP);
        }
    }

    /** run: the camera sees this frame. */
    public void showFrame(byte[] y800, int width, int height) {
        Image image = new Image(width, height, "Y800");
        image.setData(y800);
        frames.add(image);
    }
}
