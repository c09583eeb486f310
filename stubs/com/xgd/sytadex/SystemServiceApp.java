/*
 * Stand-in for the terminal's system-service app. Its binder is the cloud service: getService
 * hands out the system, system-UI, network and app managers under the ids the SDK asks for (each
 * a binder attached under its descriptor), and exchangeData runs a general method. It keeps what
 * it is asked (the packages installed from files, the clock, buttons, network, USB and power
 * states, the commands and general methods given) and answers from that. The public fields let a
 * run read that state; generalAnswer and setSignalStrength let a run play the device.
 */
package com.xgd.sytadex;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pos.device.service.aidl.system.MobileDataStateCallback;
import sytadex.app.aidl.AppDeleteObserver;
import sytadex.app.aidl.AppInstallObserver;
import sytadex.app.aidl.AppManager;
import sytadex.cloud.aidl.CloudService;
import sytadex.cloud.aidl.GeneralCallback;
import sytadex.system.aidl.NetworkManager;
import sytadex.system.aidl.SystemManager;
import sytadex.system.aidl.SystemUIManager;

public class SystemServiceApp extends CloudService.Stub {

    private final Context context;
    private MobileDataStateCallback networkCallback;

    /** The packages it holds; an APK file ".../name.apk" installs the package "name". */
    public final Set<String> packages = new HashSet<>();
    /** The shell commands given, in order. */
    public final List<String> commands = new ArrayList<>();
    public long systemTime;
    public String systemUpdatePath;
    public int systemUpdateType;
    public String bootLogo;
    public String bootAnimation;
    public boolean rebooted;
    public boolean poweredOff;
    public boolean controlBarDisabled;
    public boolean homeButtonDisabled;
    public boolean powerButtonDisabled;
    public boolean taskButtonDisabled;
    public boolean mobileData = true;
    public boolean dataRoaming;
    public int dataSlot;
    public int signalDbm = -85;
    public int lastGeneralCmd;
    public byte[] lastGeneralIn;
    /** run: what a general method answers, into its output and to its callback. */
    public byte[] generalAnswer = new byte[0];

    public SystemServiceApp(Context context) {
        this.context = context;
        attachInterface(this, "com.xgd.sytadex.manager.ICloudService");
    }

    public IBinder asBinder() {
        return this;
    }

    public IBinder getService(int serviceId) {
        switch (serviceId) {
            case 1:
                return systemManager;
            case 2:
                return systemUIManager;
            case 3:
                return networkManager;
            case 4:
                return appManager;
            default:
                return null;
        }
    }

    public int exchangeData(int cmd, byte[] req, byte[] outResp, byte[] outExpSW) throws RemoteException {
        return exchangeDataWithCallback(cmd, req, outResp, outExpSW, null);
    }

    /** Keeps the command; the shutdown request (201226 over a model's base) powers the device off. */
    public int exchangeDataWithCallback(int cmd, byte[] req, byte[] outResp, byte[] outExpSW, GeneralCallback cb)
            throws RemoteException {
        lastGeneralCmd = cmd;
        lastGeneralIn = req;
        if (cmd % 10_000_000 == 201226) {
            poweredOff = true;
        }
        if (outExpSW != null) {
            System.arraycopy(generalAnswer, 0, outExpSW, 0, Math.min(generalAnswer.length, outExpSW.length));
        }
        if (cb != null) {
            cb.callbackMethod(generalAnswer);
        }
        return 0;
    }

    /** run: the signal strength the modem measures, in dBm, reported to the network callback. */
    public void setSignalStrength(int dbm) throws RemoteException {
        signalDbm = dbm;
        if (networkCallback != null) {
            networkCallback.onStrengthChanged(Collections.singletonMap("dbm", dbm));
        }
    }

    private void reportServiceState() throws RemoteException {
        if (networkCallback != null) {
            boolean airplane = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            networkCallback.onServiceStateChanged(airplane ? ServiceState.STATE_POWER_OFF : ServiceState.STATE_IN_SERVICE,
                    airplane ? "airplane mode" : "in service");
        }
    }

    private void reportDataState() throws RemoteException {
        if (networkCallback != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("mobileData", mobileData);
            data.put("dataRoaming", dataRoaming);
            data.put("dataSlot", dataSlot);
            networkCallback.onStateChanged(data);
        }
    }

    /** The commands the SDK sends: setprop, am force-stop, pm grant (of a package it holds), reboot -p. */
    private boolean runCommand(String cmd) {
        commands.add(cmd);
        String[] args = cmd.trim().split("\\s+");
        if (args.length == 3 && args[0].equals("setprop")) {
            SystemProperties.set(args[1], args[2]);
            return true;
        }
        if (args.length == 3 && args[0].equals("am") && args[1].equals("force-stop")) {
            return true;
        }
        if (args.length == 4 && args[0].equals("pm") && args[1].equals("grant")) {
            return packages.contains(args[2]);
        }
        if (cmd.trim().equals("reboot -p")) {
            poweredOff = true;
            return true;
        }
        return false;
    }

    private final SystemManager.Stub systemManager = new SystemManager.Stub() {
        { attachInterface(this, "com.xgd.sytadex.manager.system.ISystemManager"); }

        public IBinder asBinder() { return this; }

        public void setAirplaneMode(boolean enabled) throws RemoteException {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
            reportServiceState();
        }

        public void setUsbCdcEnabled(boolean enabled) {
            SystemProperties.set("sys.usb.config", enabled ? "only_acm_tty" : "mtp,adb");
        }

        public void reboot() {
            rebooted = true;
        }

        public int updateSystem(String path, int type) {
            if (path == null || !new File(path).isFile()) {
                return -1;
            }
            systemUpdatePath = path;
            systemUpdateType = type;
            return 0;
        }

        public boolean executeCommand(String cmd) {
            return runCommand(cmd);
        }

        /** Takes yyyyMMddHHmmss; a date that is not one is refused. */
        public boolean setSystemTime(String dateTime) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setLenient(false);
            try {
                systemTime = format.parse(dateTime).getTime();
                return true;
            } catch (ParseException e) {
                return false;
            }
        }

        /** The terminal has two SIM slots, 0 and 1. */
        public int switchMobileDataSlot(int slot) throws RemoteException {
            if (slot != 0 && slot != 1) {
                return -1;
            }
            dataSlot = slot;
            reportDataState();
            return 0;
        }

        /** A .zip is a boot animation, a .bmp/.png/.jpg a boot logo; 0, or -1 no path, -2 no file, -3 no match. */
        public int updateBootFile(String path) {
            if (path == null || path.isEmpty()) {
                return -1;
            }
            File file = new File(path);
            if (!file.isFile()) {
                return -2;
            }
            String name = file.getName().toLowerCase(Locale.US);
            if (name.endsWith(".zip")) {
                bootAnimation = path;
            } else if (name.endsWith(".bmp") || name.endsWith(".png") || name.endsWith(".jpg")) {
                bootLogo = path;
            } else {
                return -3;
            }
            return 0;
        }

        /** The callback hears the current states at once, then each change. */
        public void registerNetworkStateCallback(MobileDataStateCallback callback) throws RemoteException {
            networkCallback = callback;
            reportServiceState();
            reportDataState();
            setSignalStrength(signalDbm);
        }

        public void unregisterNetworkStateCallback() {
            networkCallback = null;
        }
    };

    private final SystemUIManager.Stub systemUIManager = new SystemUIManager.Stub() {
        { attachInterface(this, "com.xgd.sytadex.manager.system.ISystemUIManager"); }

        public IBinder asBinder() { return this; }

        public boolean setControlBarDisabled(boolean disabled) {
            controlBarDisabled = disabled;
            return true;
        }

        public boolean setHomeButtonDisabled(boolean disabled) {
            homeButtonDisabled = disabled;
            return true;
        }

        public boolean setPowerButtonDisabled(boolean disabled) {
            powerButtonDisabled = disabled;
            return true;
        }

        public boolean setTaskButtonDisabled(boolean disabled) {
            taskButtonDisabled = disabled;
            return true;
        }
    };

    private final NetworkManager.Stub networkManager = new NetworkManager.Stub() {
        { attachInterface(this, "com.xgd.sytadex.manager.network.INetworkManager"); }

        public IBinder asBinder() { return this; }

        public void setMobileDataEnabled(boolean enabled) throws RemoteException {
            mobileData = enabled;
            reportDataState();
        }

        public void setDataRoamingEnabled(boolean enabled) throws RemoteException {
            dataRoaming = enabled;
            reportDataState();
        }
    };

    /** Install codes as the package manager gives them: 1 done, -3 invalid URI; delete: 1, -1 not held. */
    private final AppManager.Stub appManager = new AppManager.Stub() {
        { attachInterface(this, "com.xgd.sytadex.manager.app.IAppManager"); }

        public IBinder asBinder() { return this; }

        public void installApp(String path, AppInstallObserver observer, String origin) throws RemoteException {
            File file = new File(path);
            String packageName = file.getName().replaceFirst("\\.apk$", "");
            if (!file.isFile()) {
                observer.onInstallFinished(packageName, -3, "file not found");
                return;
            }
            packages.add(packageName);
            observer.onInstallFinished(packageName, 1, "installed by " + origin);
        }

        public void deleteApp(String packageName, AppDeleteObserver observer) throws RemoteException {
            if (packages.remove(packageName)) {
                observer.onDeleteFinished(packageName, 1, "deleted");
            } else {
                observer.onDeleteFinished(packageName, -1, "not installed");
            }
        }
    };
}
