/*
 * Process-wide holder for two HandlerThread references, a worker and a callback thread, shared
 * through getInstance. It only stores what the setters pass in: nothing here creates, starts or
 * quits a thread, and the getters return null until set.
 */
package com.dorvovan.mdbservice.support;

import android.os.HandlerThread;

import com.dorvovan.mdbservice.App;

public class HandlerThreadHolder {

    private HandlerThread workerThread;
    private HandlerThread callbackThread;

    // Singleton instance
    private static volatile HandlerThreadHolder instance;

    // Static method to get the singleton instance
    public static HandlerThreadHolder getInstance() {
        if (instance == null) {
            // Locks on App.class, not on this class, for the double-checked creation.
            synchronized (App.class) {
                if (instance == null) {
                    instance = new HandlerThreadHolder();
                }
            }
        }
        return instance;
    }

    // Getter and Setter for workerThread
    public HandlerThread getWorkerThread() {
        return workerThread;
    }

    public void setWorkerThread(HandlerThread handlerThread) {
        this.workerThread = handlerThread;
    }

    // Getter and Setter for callbackThread
    public void setCallbackThread(HandlerThread callbackThread) {
        this.callbackThread = callbackThread;
    }

    public HandlerThread getCallbackThread() {
        return callbackThread;
    }

}
