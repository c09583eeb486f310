/*
 * Binds the terminal's system-service app and hands out its managers (system, system UI, network
 * and apps), which the service's cloud binder returns by id, and runs general methods through its
 * data exchange. A call made off the main thread before the binding is up waits for it a short
 * while; a manager asked for while the service is not bound is null.
 */
package com.dorvovan.oaf.apiv3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.platform.OnPlatformInitListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sytadex.app.aidl.AppManager;
import sytadex.cloud.aidl.CloudService;
import sytadex.cloud.aidl.GeneralCallback;
import sytadex.system.aidl.NetworkManager;
import sytadex.system.aidl.SystemManager;
import sytadex.system.aidl.SystemUIManager;

public class SystemServiceHelper {

    private static final String SERVICE_PACKAGE = "com.xgd.sytadex";
    private static final String SERVICE_ACTION = "com.xgd.sytadex.manager.ICloudService";

    /** The ids under which the cloud service hands out its managers. */
    private static final int SYSTEM_MANAGER = 1;
    private static final int SYSTEM_UI_MANAGER = 2;
    private static final int NETWORK_MANAGER = 3;
    private static final int APP_MANAGER = 4;

    private static final long BIND_WAIT_MS = 3000;

    private static SystemServiceHelper instance;

    private volatile CloudService cloudService;
    private volatile CountDownLatch bound = new CountDownLatch(1);

    public static synchronized SystemServiceHelper getInstance() {
        if (instance == null) {
            instance = new SystemServiceHelper();
        }
        return instance;
    }

    /** Binds the system service; the listener, if any, hears 0 once it is connected or -1. */
    public void init(Context context, final OnPlatformInitListener listener) {
        if (context == null) {
            LogUtils.error("SystemServiceHelper init context is null");
            if (listener != null) {
                listener.onInitResult(-1);
            }
            return;
        }
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cloudService = CloudService.Stub.asInterface(service);
                LogUtils.debug("system service connected:{}", name);
                bound.countDown();
                if (listener != null) {
                    listener.onInitResult(cloudService != null ? 0 : -1);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.debug("system service disconnected:{}", name);
                cloudService = null;
                bound = new CountDownLatch(1);
            }
        };
        boolean ret = false;
        try {
            ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtils.error("bind system service error", e);
        }
        LogUtils.debug("bind system service:{}", ret);
        if (!ret && listener != null) {
            listener.onInitResult(-1);
        }
    }

    private CloudService getCloudService() {
        if (cloudService == null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                bound.await(BIND_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cloudService;
    }

    private IBinder getService(int id) {
        CloudService service = getCloudService();
        if (service == null) {
            LogUtils.error("system service not bound");
            return null;
        }
        try {
            return service.getService(id);
        } catch (Exception e) {
            LogUtils.error("getService {} error", id, e);
            return null;
        }
    }

    public SystemManager getSystemManager() {
        return SystemManager.Stub.asInterface(getService(SYSTEM_MANAGER));
    }

    public SystemUIManager getSystemUIManager() {
        return SystemUIManager.Stub.asInterface(getService(SYSTEM_UI_MANAGER));
    }

    public NetworkManager getNetworkManager() {
        return NetworkManager.Stub.asInterface(getService(NETWORK_MANAGER));
    }

    public AppManager getAppManager() {
        return AppManager.Stub.asInterface(getService(APP_MANAGER));
    }

    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParamLen, byte[] outParam) {
        return executeGeneralMethodWithCallback(cmd, inParam, outParamLen, outParam, null);
    }

    /** Runs a general method in the system service; -1 if it is not bound or the call fails. */
    public int executeGeneralMethodWithCallback(int cmd, byte[] inParam, byte[] outParamLen, byte[] outParam,
                                                GeneralCallback callback) {
        CloudService service = getCloudService();
        if (service == null) {
            LogUtils.error("system service not bound");
            return -1;
        }
        try {
            if (callback == null) {
                return service.exchangeData(cmd, inParam, outParamLen, outParam);
            }
            return service.exchangeDataWithCallback(cmd, inParam, outParamLen, outParam, callback);
        } catch (Exception e) {
            LogUtils.error("executeGeneralMethod {} error", cmd, e);
            return -1;
        }
    }
}
