/*
 * Bound service that exposes one MdbServiceBinder, created in the constructor and returned to
 * every client. onCreate sets the logger, then starts a worker HandlerThread and a callback
 * HandlerThread registered in HandlerThreadHolder, and creates notification channel "1". The
 * static connected and initialized flags are shared by all instances and can be read without a
 * service reference. onUnbind resets both flags, cancels notification 2 and sends kill -9 to every
 * running process named com.dorvovan.mdbservice. onDestroy calls
 * mdbDevice.notifyNeedRestartService(mainCallback), quits the worker and callback threads
 * and drops the binder.
 */
package com.dorvovan.mdbservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.support.annotation.RequiresApi;

import com.dorvovan.mdbservice.constant.LogLevel;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.device.DeviceChannel;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.support.HandlerThreadHolder;
import com.dorvovan.mdbservice.support.NotificationHelper;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

public class MdbService extends Service {

    private IBinder binder;
    final RemoteCallbackList<PaymentCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Dereferenced in onDestroy without a null check, so it must be assigned before the service is
     * destroyed.
     */
    DeviceChannel mdbDevice;
    PaymentCallback mainCallback = null;
    final RemoteCallbackList<AgeVerificationCallback> ageCallbacks = new RemoteCallbackList<>();
    AgeVerificationCallback ageVerificationCallback = null;
    final RemoteCallbackList<CompletionCallback> completionCallbacks = new RemoteCallbackList<>();
    CompletionCallback completionCallback;
    private final String serviceId = "1";
    private static boolean connected = false;
    private static boolean initialized = false;

    public static int getVersionCode(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
    }

    public static void setConnected(boolean connected) {
        MdbService.connected = connected;
    }

    public static boolean getConnected() {
        return connected;
    }

    public MdbService() {
        binder = new MdbServiceBinder(this);
    }

    public static String getVersionName(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    }

    /**
     * Runs "kill -9 <pid>" through Runtime.exec and blocks until it exits; pid 1234 gives "kill -9
     * 1234\n". A non-zero exit value and any IOException or InterruptedException are only logged.
     */
    private void killProcess(int pid) {
        String cmd = "kill -9 "
                + pid + "\n";

        Runtime runtime = Runtime.getRuntime();
        try {
            LogHelper.logFiltered("command:{}", cmd);
            Process process = runtime.exec(cmd);
            int exitValue = process.waitFor();
            if (0 != exitValue) {
                LogHelper.logFiltered("exit value = {}", process.exitValue());
            }
        } catch (IOException | InterruptedException e) {
            LogHelper.logFiltered("e:{}", e);
        }
    }

    /**
     * Matches process names exactly against com.dorvovan.mdbservice and kills each match in turn.
     */
    private void killOtherProcesses() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo: list) {
            String processName = processInfo.processName;
            LogHelper.logDebugFormatted("processName:{} pid:{}", processName, processInfo.pid);
            if (processName.equals("com.dorvovan.mdbservice")) {
                LogHelper.logDebug("start to kill process!!");
                killProcess(processInfo.pid);
            }
        }
    }

    public static void setInitialized(boolean initialized) {
        MdbService.initialized = initialized;
    }

    public static boolean getInitialized() {
        return initialized;
    }

    @SuppressLint("BinderGetCallingInMainThread")
    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.logInfo("[*onBind getCallingPid:{}]", Binder.getCallingPid());
        return binder;
    }

    /**
     * All three flags are switched off first so that only the chosen level's flags stay on.
     * ALL_WITH_CMD turns on all three plus debug mode; ALL turns on enabled and info, then falls
     * into WARN for verbose; WARN sets verbose only; DEBUG sets enabled only; INFO sets info only;
     * anything else leaves all off. Debug mode is never reset here, so it stays on after an
     * earlier ALL_WITH_CMD.
     */
    void applyLogLevel(LogLevel level) {
        LogHelper.logInfo("[*getLogLevel():{}]", level);

        LogHelper.setEnabled(false);
        LogHelper.setInfoEnabled(false);
        LogHelper.setVerbose(false);

        switch (level) {
            case ALL_WITH_CMD:
                LogHelper.setEnabled(true);
                LogHelper.setInfoEnabled(true);
                LogHelper.setVerbose(true);
                LogHelper.setDebugMode(true);
                break;
            case ALL:
                LogHelper.setEnabled(true);
                LogHelper.setInfoEnabled(true);
                // falls through: ALL also enables verbose output
            case WARN:
                LogHelper.setVerbose(true);
                break;
            case DEBUG:
                LogHelper.setEnabled(true);
                break;
            case INFO:
                LogHelper.setInfoEnabled(true);
                break;
            default:
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.setLogger(LoggerFactory.getLogger(MdbService.class));
        // A missing package is rethrown as RuntimeException, which aborts creation.
        try {
            LogHelper.logInfo("[*call mdbService onCreate() versionName:{} versionCode:{}]",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Each thread is stored in the holder before it is started through the holder's getter.
        // The values -10 and -5 are passed as the HandlerThread priority.
        HandlerThread workerThread = new HandlerThread("mdbServiceThread", -10);
        HandlerThreadHolder.getInstance().setWorkerThread(workerThread);
        HandlerThreadHolder.getInstance().getWorkerThread().start();

        HandlerThread callbackThread = new HandlerThread("mdbMasterThread", -5);
        HandlerThreadHolder.getInstance().setCallbackThread(callbackThread);
        HandlerThreadHolder.getInstance().getCallbackThread().start();
        NotificationHelper.getInstance().createChannel(this.serviceId, this.getString(R.string.app_name));
    }

    @Override
    public void onDestroy() {
        LogHelper.logInfo("[* getCallingPid:{}]", Binder.getCallingPid());
        super.onDestroy();
        this.mdbDevice.notifyNeedRestartService(mainCallback);
        if (HandlerThreadHolder.getInstance().getWorkerThread() != null) {
            HandlerThreadHolder.getInstance().getWorkerThread().quit();
        }
        if (HandlerThreadHolder.getInstance().getCallbackThread() != null) {
            HandlerThreadHolder.getInstance().getCallbackThread().quit();
        }
        this.binder = null;
        // stopForeground runs only when notifyStatus is configured.
        if (DeviceConfig.getInstance().getNotifyStatus()) {
            stopForeground(true);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.logInfo("[*call onUnbind()]");
        // Both static flags are reset so that a later bind starts from disconnected and not
        // initialized.
        setConnected(false);
        setInitialized(false);
        // The superclass result is returned unchanged; Service's default is false, so onRebind is
        // not requested.
        boolean bool = super.onUnbind(intent);
        NotificationHelper.getInstance().cancelNotification(2);
        // Runs last, after the flags and the notification are handled, because it sends SIGKILL to
        // the matching processes.
        killOtherProcesses();
        return bool;
    }

}
