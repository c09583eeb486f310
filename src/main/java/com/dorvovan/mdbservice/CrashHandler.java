/*
 * Uncaught exception handler that logs the stack trace and, if MdbSession holds a PaymentCallback,
 * reports DeviceStatus.PROCESS_ON_DESTROY to it, then hands the exception to the handler it wraps.
 */
package com.dorvovan.mdbservice;

import android.os.RemoteException;
import android.util.Log;

import com.dorvovan.common.LogUtils;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.state.MdbSession;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler handler) {
        defaultHandler = handler;
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtils.info("crash error:{}", Log.getStackTraceString(e));
        PaymentCallback paymentCallback = MdbSession.getInstance().getPaymentCallback();
        if(paymentCallback != null) {
            try {
                // The ordinal is sent, so reordering DeviceStatus changes the number the client
                // receives. A RemoteException is only logged.
                paymentCallback.onStateChanged(DeviceStatus.PROCESS_ON_DESTROY.ordinal());
            } catch (RemoteException ex) {
                Log.d("CrashHandler","call back error!!");
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
