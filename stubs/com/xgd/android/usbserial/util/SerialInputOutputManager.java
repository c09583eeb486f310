/*
 * Stand-in for the USB serial library's SerialInputOutputManager: run on a thread, it reads the
 * port until stopped and hands each packet to its listener.
 */
package com.xgd.android.usbserial.util;

import com.xgd.android.usbserial.driver.i;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface a_2 {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final i mPort;
    private final a_2 mListener;
    private volatile boolean mStopped;

    public SerialInputOutputManager(i port, a_2 listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!mStopped) {
                int len = mPort.read(buffer, 0);
                if (len > 0 && !mStopped) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (!mStopped) {
                mListener.onRunError(e);
            }
        }
    }
}
