/*
 * Application subclass that, on process start, keeps itself for static context access, obtains the
 * DeviceEngine once into a public static field, and installs a CrashHandler that wraps the
 * previous default uncaught exception handler.
 */
package com.dorvovan.mdbservice;

import android.app.Application;
import android.content.Context;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;

public class App extends Application {

    private static App instance = null;
    public static DeviceEngine deviceEngine;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        deviceEngine = APIProxy.getDeviceEngine(this);
        CrashHandler crashHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public static Context getAppContext() {
        return instance;
    }

}
