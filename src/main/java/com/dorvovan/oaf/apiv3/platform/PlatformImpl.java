/*
 * Implements the Platform interface for a payment terminal by turning each call into one request:
 * a system service reached through the SystemServiceHelper singleton, a native Ddi call, a system
 * property, a settings read or a broadcast intent. Most methods wrap that request in a try/catch,
 * log any failure and return an int where 0 means success, -2 a rejected argument and -1 a
 * failure, though several return 0 whatever the service does. Install, uninstall and boot-file
 * results from the services pass through the three converter methods, which map system codes to
 * this API's codes; install and uninstall report asynchronously through an OnAppOperatListener.
 * The Context given at construction is the sole instance state and supplies broadcasts, settings
 * reads, asset copies and the caller's package name. Shutdown either runs a shell command or sends
 * a general-method command number built from a per-model base.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import sytadex.cloud.aidl.GeneralCallback;
import sytadex.app.aidl.AppDeleteObserver;
import sytadex.app.aidl.AppInstallObserver;
import pos.device.service.aidl.system.MobileDataStateCallback;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.util.Map;

/**
 * Stateless apart from mContext, so every call goes straight to the platform services and nothing
 * is cached between calls.
 */
public class PlatformImpl implements Platform {
    /**
     * May be null; the methods that need it check for null first and then return -2, false or just
     * log, rather than dereferencing it.
     */
    private Context mContext;

    private static final int CMD_BASE = 50000000;
    private static final int UPDATE_OS = 1;

    /**
     * Raw result codes delivered by the install observer; installResultConvert maps each one to a
     * code in the -201xx range.
     */
    private static final int SYSTEM_INSTALL_SUCCESS = 1;
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;
    private static final int SYSTEM_INSTALL_DEXOPT = -11;

    /**
     * Raw result codes delivered by the delete observer; uninstallResultConvert maps each one to a
     * code in the -202xx range.
     */
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR = -1;
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED = -4;
    private static final int SYSTEM_UNINSTALL_ABORTED = -5;

    /**
     * Raw results of updateBootFile; there is no -4 entry, so a -4 from the service falls to the
     * converter's default of -1.
     */
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;
    private static final int SYSTEM_UPDATETMS_PATH_NULL = -1;
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST = -2;
    private static final int SYSTEM_UPDATETMS_NO_MATCH = -3;
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED = -5;

    /**
     * Per-model bases for general-method command numbers. getCMDBASE and shutDownDevice add a
     * request offset to one of these to build the final command.
     */
    private static final int CMD_N3_BASE = 20000000;
    private static final int CMD_N5_BASE = 10000000;
    private static final int CMD_N86_BASE = 50000000;
    private static final int CMD_N5S_BASE = 30000000;
    private static final int CMD_N82_BASE = 80000000;
    private static final int CMD_N5P_BASE = 60000000;
    private static final int CMD_UN20_BASE = 70000000;

    public PlatformImpl(Context context) {
        mContext = context;
    }

    /**
     * Prefers a positive base from ro.xgd.pss.basecmd. If that is missing, it matches the model
     * name read from ro.xgd.type, falling back to ro.product.model and then to an empty string.
     * For example, "n5s" matches case-insensitively and gives 30000000, while every other name
     * must match exactly. An unrecognised model returns 0.
     */
    private int getCMDBASE() {
        int cmd = 0;
        final int pssBaseCMD = Utils.getPropertyInt("ro.xgd.pss.basecmd");
        if (pssBaseCMD > 0) {
            return pssBaseCMD;
        }
        final String model = Utils.getProperty("ro.xgd.type",
                Utils.getProperty("ro.product.model", ""));
        if("N5s".equalsIgnoreCase(model) || "N6".equals(model)) {
            cmd = CMD_N5S_BASE;
        } else if("N5".equals(model)) {
            cmd = CMD_N5_BASE;
        } else if("N86".equals(model)) {
            cmd = CMD_N86_BASE;
        } else if("N3".equals(model)) {
            cmd = CMD_N3_BASE;
        } else if("F900".equals(model)) {
            cmd = 40_000_000;
        } else if("N5PRO".equals(model)) {
            cmd = CMD_N5P_BASE;
        } else if("UN20".equals(model)) {
            cmd = CMD_UN20_BASE;
        } else if("N82".equals(model) || "N6S".equals(model)) {
            cmd = CMD_N82_BASE;
        }
        return cmd;
    }

    /**
     * Falls back to Build.MODEL when ro.xgd.type is empty. Any name containing "N5" in any case,
     * such as "N5s" or "N5PRO", collapses to "N5", so callers cannot tell those variants apart.
     */
    private String getModel() {
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if(TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        if(model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * A system code of -n for n from 1 to 11 becomes -20100-n, and success (1) becomes 0. For
     * example, -4 (insufficient storage) gives -20104. Any code outside the table, such as 0 or 2,
     * gives -1.
     */
    private int installResultConvert(int installResult) {
        LogUtils.debug("installResultConvert installResult = {}", installResult);
        int result = -1;
        switch (installResult) {
            case SYSTEM_INSTALL_SUCCESS:
                result = 0;
                break;
            case SYSTEM_INSTALL_ALREADY_EXISTS:
                result = -20101;
                break;
            case SYSTEM_INSTALL_INVALID_APK:
                result = -20102;
                break;
            case SYSTEM_INSTALL_INVALID_URI:
                result = -20103;
                break;
            case SYSTEM_INSTALL_INSUFFICIENT_STORAGE:
                result = -20104;
                break;
            case SYSTEM_INSTALL_DUPLICATE_PACKAGE:
                result = -20105;
                break;
            case SYSTEM_INSTALL_NO_SHARED_USER:
                result = -20106;
                break;
            case SYSTEM_INSTALL_UPDATE_INCOMPATIBLE:
                result = -20107;
                break;
            case SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE:
                result = -20108;
                break;
            case SYSTEM_INSTALL_MISSING_SHARED_LIBRARY:
                result = -20109;
                break;
            case SYSTEM_INSTALL_REPLACE_COULDNT_DELETE:
                result = -20110;
                break;
            case SYSTEM_INSTALL_DEXOPT:
                result = -20111;
                break;
            default:
                break;
        }
        LogUtils.debug("installResultConvert result = {}", result);
        return result;
    }

    /**
     * Same scheme as the install table: -n for n from 1 to 5 becomes -20200-n, so -3 gives -20203.
     * Success (1) gives 0, and anything else gives -1.
     */
    private int uninstallResultConvert(int uninstallResult) {
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);
        int result = -1;
        switch (uninstallResult) {
            case SYSTEM_UNINSTALL_SUCCESS:
                result = 0;
                break;
            case SYSTEM_UNINSTALL_INTERNAL_ERROR:
                result = -20201;
                break;
            case SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER:
                result = -20202;
                break;
            case SYSTEM_UNINSTALL_USER_RESTRICTED:
                result = -20203;
                break;
            case SYSTEM_UNINSTALL_OWNER_BLOCKED:
                result = -20204;
                break;
            case SYSTEM_UNINSTALL_ABORTED:
                result = -20205;
                break;
            default:
                break;
        }
        LogUtils.debug("uninstallResultConvert result = {}", result);
        return result;
    }

    /**
     * Success (0) stays 0. Both path errors (-1 and -2) collapse to -2, matching the -2 this class
     * returns for bad arguments. -3 gives -20301, -5 gives -20302, and any other value, including
     * -4, gives -1.
     */
    private int updateTmsResultConvert(int updateTmsResult) {
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", updateTmsResult);
        int result = -1;
        switch (updateTmsResult) {
            case SYSTEM_UPDATETMS_SUCCESS:
                result = 0;
                break;
            case SYSTEM_UPDATETMS_PATH_NULL:
            case SYSTEM_UPDATETMS_FILE_NOT_EXIST:
                result = -2;
                break;
            case SYSTEM_UPDATETMS_NO_MATCH:
                result = -20301;
                break;
            case SYSTEM_UPDATETMS_UPDATE_FAILED:
                result = -20302;
                break;
        }
        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }

    /**
     * Copies each named asset from the caller's APK to a fixed file name under /private/config/
     * and then raises sys.xgd.needUpdateAudioFile. The result is the AND of all seven copies and
     * the property write.
     */
    @Override
    public boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity entity) {
        if(entity == null){
            return false;
        }

        try {
            // A sound whose name is empty is not copied, and its flag stays true, so it never
            // makes the result false.
            boolean number5Copied = true;
            boolean leftAreaCopied = true;
            boolean centralAreaCopied = true;
            boolean rightAreaCopied = true;
            boolean cancelCopied = true;
            boolean clearCopied = true;
            boolean okCopied = true;
            AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
            if(!TextUtils.isEmpty(entity.getNumber5AudioName())){
                number5Copied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getNumber5AudioName()
                        , "/private/config/" + "blind5pinbeep.wav");
            }
            if(!TextUtils.isEmpty(entity.getLeftAreaAudioName())){
                leftAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getLeftAreaAudioName()
                        , "/private/config/" + "left_area_keyboard_below.wav");
            }
            if(!TextUtils.isEmpty(entity.getCentralAreaAudioName())){
                centralAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getCentralAreaAudioName()
                        , "/private/config/" + "central_area_keyboard_below.wav");
            }
            if(!TextUtils.isEmpty(entity.getRightAreaAudioName())){
                rightAreaCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getRightAreaAudioName()
                        , "/private/config/" + "right_area_keyboard_below.wav");
            }
            if(!TextUtils.isEmpty(entity.getCancelAudioName())){
                cancelCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getCancelAudioName()
                        , "/private/config/" + "cancel_sound.wav");
            }
            if(!TextUtils.isEmpty(entity.getClearAudioName())){
                clearCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getClearAudioName()
                        , "/private/config/" + "clear_sound.wav");
            }
            if(!TextUtils.isEmpty(entity.getOkAudioName())){
                okCopied = assetsFileUtilsHelper.assetsFileToDesDir(mContext, entity.getOkAudioName()
                        , "/private/config/" + "ok_sound.wav");
            }
            // The flag is set after the copies, even if some of them failed. The target file names
            // must stay the same as in removeAllBlindPinPadAudioFile so that removal finds them.
            boolean flagSet = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("bool1:{} bool2:{} bool3:{} bool4:{} bool5:{} bool6:{} bool7:{} bool:{}", number5Copied
                    , leftAreaCopied, centralAreaCopied, rightAreaCopied, cancelCopied, clearCopied, okCopied, flagSet);
            return number5Copied && leftAreaCopied && centralAreaCopied && rightAreaCopied && cancelCopied && clearCopied && okCopied && flagSet;
        }catch (Exception e){
            LogUtils.error("customBlindPinPadAudioFile error", e);
            return false;
        }
    }

    @Override
    public int disableAirplaneMode() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setAirplaneMode(false);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public int disableControlBar() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().setControlBarDisabled(true);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int disableDataRoaming() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(false);
            return 0;
        } catch (Exception e) {
            LogUtils.error("disableDataRoaming service error", e);
            return -1;
        }
    }

    @Override
    public int disableHomeButton() {
        try {
            boolean ret = SystemServiceHelper.getInstance().getSystemUIManager().setHomeButtonDisabled(true);
            LogUtils.debug("enableHome return:{}", ret);
            return 0;
        }catch (Exception e){
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
    }

    @Override
    public int disableMobileData() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setMobileDataEnabled(false);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }
        return 0;
    }

    @Override
    public int disablePowerButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().setPowerButtonDisabled(true);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int disableTaskButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().setTaskButtonDisabled(true);
            LogUtils.debug("disableTaskButton ret:{}", ret);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int disableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setUsbCdcEnabled(false);
        }catch (Exception e){
            LogUtils.error("enableUsbCdc service error", e);
        }
        return 0;
    }

    @Override
    public int enableAirplaneMode() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setAirplaneMode(true);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public int enableControlBar() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().setControlBarDisabled(false);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int enableDataRoaming() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setDataRoamingEnabled(true);
            return 0;
        } catch (Exception e) {
            LogUtils.error("enableDataRoaming service error", e);
            return -1;
        }
    }

    @Override
    public int enableFiscalUsb(boolean enabled) {
        int ret;
        byte[] senddata = new byte[4];
        int[] senddatalen = new int[1];

        byte[] recvdata = new byte[128];
        int[] recvdatalen = new int[1];

        // Convert the mode to be set to the corresponding character
        if (!enabled) {
            senddata[0] = 0x30;
        } else {
            senddata[0] = 0x31;
        }

        // recvdata and recvdatalen are passed for the native side to fill, but this method ignores
        // them and uses only ret.
        ret = Ddi.ddi_general_interface(21, 1, senddata, senddatalen, recvdata, recvdatalen);
        LogUtils.debug("enableTaxUsb ddi_general_interface return:{}", ret);
        if (ret != 0) {
            return -1;
        }
        return 0;
    }

    @Override
    public int enableHomeButton() {
        try {
            boolean ret = SystemServiceHelper.getInstance().getSystemUIManager().setHomeButtonDisabled(false);
            LogUtils.debug("enableHome return:{}", ret);
            return 0;
        }catch (Exception e){
            LogUtils.error("enableHomeButton service error", e);
            return -1;
        }
    }

    @Override
    public int enableMobileData() {
        try {
            SystemServiceHelper.getInstance().getNetworkManager().setMobileDataEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
        }
        return 0;
    }

    @Override
    public int enablePowerButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().setPowerButtonDisabled(false);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int enableTaskButton() {
        boolean ret = false;
        try {
            ret = SystemServiceHelper.getInstance().getSystemUIManager().setTaskButtonDisabled(false);
            LogUtils.debug("enableTaskButton ret:{}", ret);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int enableUsbCdc() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().setUsbCdcEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParamLen, byte[] outParam) {
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(outParamLen));
        return SystemServiceHelper.getInstance().executeGeneralMethod(cmd, inParam, outParamLen, outParam);
    }

    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParamLen, byte[] outParam, final PlatformGeneralCallback generalCallback) {
        LogUtils.debug("executeGeneralMethod cmd = {}", cmd);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(outParamLen));
        if(generalCallback == null){
            return -1;
        }
        // The anonymous stub lives on the service's binder side. Each callback forwards the raw
        // bytes to the caller's listener and returns 0 to the service.
        return SystemServiceHelper.getInstance().executeGeneralMethodWithCallback(cmd, inParam, outParamLen, outParam, new GeneralCallback.Stub(){

            @Override
            public int callbackMethod(byte[] bytes) throws RemoteException {
                LogUtils.debug("callbackMethod data:{}", ByteUtils.byteArray2HexString(bytes));
                // Decodes with the platform default charset for logging only; the listener still
                // receives the original bytes.
                LogUtils.debug("callbackMethod data:{}", new String(bytes));
                generalCallback.onCallbackMethod(bytes);
                return 0;
            }
        });
    }

    @Override
    public int forceStopApp(String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return -2;
        }
        // the name goes into a shell command, so only package name characters are accepted
        if(!packageName.matches("[A-Za-z0-9_.]+")){
            return -2;
        }
        boolean ret = false;
        try {
            String cmd = "am force-stop " + packageName;
            ret = SystemServiceHelper.getInstance().getSystemManager().executeCommand(cmd);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("forceStopApp service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public boolean getAirplaneModeStatus() {
        if(mContext == null) {
            return false;
        }
        boolean isAirplaneModeOn = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        return isAirplaneModeOn;
    }

    @Override
    public boolean getUsbCdcStatus() {
        final String usbCdcStatus = Utils.getProperty("sys.usb.config");
        if(TextUtils.isEmpty(usbCdcStatus)){
            return false;
        }
        LogUtils.debug("getUsbCdcStatus usbCdcStatus {}" + usbCdcStatus);
        if(usbCdcStatus.toLowerCase().contains("only_acm_tty")){
            return true;
        }
        return false;
    }

    @Override
    public int grantLogPermission(String packageName) {
        if(TextUtils.isEmpty(packageName)){
            return -2;
        }
        // the name goes into a shell command, so only package name characters are accepted
        if(!packageName.matches("[A-Za-z0-9_.]+")){
            return -2;
        }
        boolean ret = false;
        try {
            String cmd = "pm grant " + packageName + " android.permission.READ_LOGS";
            ret = SystemServiceHelper.getInstance().getSystemManager().executeCommand(cmd);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("grantLogPermission service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public void hideNavigationBar() {
        LogUtils.debug("---hideNavigationBar---");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.hide_navigationbar");
        intent.putExtra("disable_slide_out_navbar", 1);
        if(mContext != null){
            mContext.sendBroadcast(intent);
        }else{
            LogUtils.error("Context is null");
        }
    }

    @Override
    public void initPlatform(OnPlatformInitListener listener) {
        LogUtils.debug("initPlatform listener:{}", listener);
        if (listener == null) {
            LogUtils.error("OnPlatformInitListener is null");
            return;
        }
        SystemServiceHelper.getInstance().init(mContext, listener);
    }

    @Override
    public int installApp(String apkPath, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(apkPath) || listener == null || mContext == null) {
            return -2;
        }
        try {
            // Runs when the system finishes the install. The raw code goes through
            // installResultConvert, so a raw 1 reaches the listener as 0.
            AppInstallObserver.Stub installObserver = new AppInstallObserver.Stub() {
                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg){
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", returnCode);
                    LogUtils.debug("installApp msg = {}", msg);
                    listener.onOperatResult(installResultConvert(returnCode));
                }
            };
            // Passes this app's package name as the installer, which is why a non-null Context is
            // required above.
            SystemServiceHelper.getInstance().getAppManager().installApp(apkPath, installObserver, mContext.getPackageName());
        }catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
            return -1;
        }
        return 0;
    }

    @Override
    public int rebootDevice() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().reboot();
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }
        return 0;
    }

    @Override
    public void removeAllBlindPinPadAudioFile() {
        AssetsFileUtilsHelper assetsFileUtilsHelper = new AssetsFileUtilsHelper();
        try {
            assetsFileUtilsHelper.deleteFile("/private/config/" + "blind5pinbeep.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/" + "left_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/" + "central_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/" + "right_area_keyboard_below.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/" + "cancel_sound.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/" + "clear_sound.wav");
            assetsFileUtilsHelper.deleteFile("/private/config/" + "ok_sound.wav");
            boolean ret = Utils.setProperty("sys.xgd.needUpdateAudioFile", "true");
            LogUtils.debug("setProperty:{}", ret);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setBeepMode(BeepVolumeModeEnum beepMode, int volume) {
        LogUtils.debug("BeepMode:{} volume:{}", beepMode, volume);
        try {
            if (beepMode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0, 0);
            } else if (beepMode == BeepVolumeModeEnum.BEEP_MODE_CUSTOM) {
                Ddi.ddi_write_custom_beep_volum(1, volume);
            } else {
                Ddi.ddi_write_custom_beep_volum(2, 0);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void setNetworkStatusListener(final onMobileDataNetworkListener onMobileDataNetworkListener) {
        if(onMobileDataNetworkListener != null) {
            try {
                MobileDataStateCallback.Listener listener = new MobileDataStateCallback.Listener() {
                    @Override
                    public void onServiceStateChanged(int state, String description) {
                        onMobileDataNetworkListener.onServiceStatusChanged(state, description);
                    }

                    @Override
                    public void onStateChanged(Map data) {
                        if (data != null) {
                            onMobileDataNetworkListener.onStatusChanged(data);
                        }
                    }

                    @Override
                    public void onStrengthChanged(Map strength) {
                        if (strength != null) {
                            onMobileDataNetworkListener.onStrengthChanged(strength);
                        }
                    }
                };
                // Only one callback is assumed; stopNetworkStatusListener unregisters without
                // naming a listener.
                SystemServiceHelper.getInstance().getSystemManager().registerNetworkStateCallback(listener);
            }catch (Exception e){
                e.printStackTrace();
                LogUtils.error("setNetworkStatusListener error");
            }
        }
    }

    @Override
    public int setNtpServer(String ntpServer) {
        if(TextUtils.isEmpty(ntpServer)){
            return -2;
        }
        // the server goes into a shell command, so only host name and address characters are accepted
        if(!ntpServer.matches("[A-Za-z0-9_.:\\-]+")){
            return -2;
        }
        boolean ret = false;
        try {
            String cmd = "setprop persist.backup.ntpServer " + ntpServer;
            LogUtils.error("cmd:" + cmd);
            ret = SystemServiceHelper.getInstance().getSystemManager().executeCommand(cmd);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public int setSystemClock(String dateStr) {
        LogUtils.debug("setSystemClock datetime:{}", dateStr);
        if (dateStr == null || dateStr.length() < 14) {
            return -2;
        }
        try {
            boolean ret = SystemServiceHelper.getInstance().getSystemManager().setSystemTime(dateStr);
            LogUtils.debug("setSysTime bool:{}", ret);
            if (ret) {
                return 0;
            }
        } catch (Exception e) {
            LogUtils.error("setSystemClock service error", e);
        }
        return -1;
    }

    @Override
    public void showNavigationBar() {
        LogUtils.debug("---showNavigationBar---");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.display_navigationbar");
        if(mContext != null){
            mContext.sendBroadcast(intent);
        }else{
            LogUtils.error("Context is null");
        }
    }

    @Override
    public int shutDownDevice() {
        String model = getModel();
        if(TextUtils.isEmpty(model)){
            return -1;
        }
        LogUtils.debug("Build.VERSION.SDK_INT = {}", Build.VERSION.SDK_INT);
        boolean ret = false;
        try {
            if((model.equalsIgnoreCase("N3"))
                    || (model.equalsIgnoreCase("N5") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                    || model.equalsIgnoreCase("P100")){
                ret = SystemServiceHelper.getInstance().getSystemManager().executeCommand("reboot -p");
            }else{
                // For example, N86 gives 50000000 + 201225 + 1 = 50201226. A model that neither
                // this chain nor getCMDBASE recognises starts from 0 and sends 201226.
                int cmd_shutDown= 0;
                if(model.equalsIgnoreCase("N6")){
                    cmd_shutDown = CMD_N5S_BASE;
                }else if(model.equalsIgnoreCase("P200") || model.equalsIgnoreCase("N86")){
                    cmd_shutDown = CMD_N86_BASE;
                }else if(model.equalsIgnoreCase("UN20")){
                    cmd_shutDown = CMD_UN20_BASE;
                }else if(model.equalsIgnoreCase("N82")){
                    cmd_shutDown = CMD_N82_BASE;
                }else {
                    // This branch includes N5 variants on newer API levels. getCMDBASE rereads the
                    // properties, so for an N5s it can pick the N5s base even though getModel
                    // collapsed the name to "N5".
                    cmd_shutDown = getCMDBASE();
                }
                int SYSTEM_REQUEST = 201225;
                cmd_shutDown += SYSTEM_REQUEST;
                // 关机的命令顺延自 SYSTEM_REQUEST
                cmd_shutDown += 1;
                LogUtils.debug("cmd_shutDown = {}", cmd_shutDown);
                // Returns the service's result directly; an exception here skips to the catch and
                // ends in -1.
                return SystemServiceHelper.getInstance().executeGeneralMethod(cmd_shutDown, new byte[128], new byte[128], new byte[128]);
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }
        if(ret){
            return 0;
        }
        return -1;
    }

    @Override
    public void stopNetworkStatusListener() {
        try {
            SystemServiceHelper.getInstance().getSystemManager().unregisterNetworkStateCallback();
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("stopNetworkStatusListener error");
        }
    }

    @Override
    public int switchMobileDataNetwork(int mobileDataSlot) {
        int ret = -1;
        try {
            LogUtils.debug("mobileDataSlot:{}{}", mobileDataSlot);
            ret = SystemServiceHelper.getInstance().getSystemManager().switchMobileDataSlot(mobileDataSlot);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("switchMobileDataNetwork error");
        }
        return ret;
    }

    @Override
    public int uninstallApp(String packageName, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(packageName) || listener == null || mContext == null) {
            return -2;
        }
        try {
            // The packageName parameter of the callback shadows the method argument, so the logs
            // show the name the system reports.
            AppDeleteObserver.Stub deleteObserver = new AppDeleteObserver.Stub() {
                @Override
                public void onDeleteFinished(String packageName, int returnCode, String msg){
                    LogUtils.debug("uninstallApp packageName = {}", packageName);
                    LogUtils.debug("uninstallApp returnCode = {}", returnCode);
                    LogUtils.debug("uninstallApp msg = {}", msg);
                    listener.onOperatResult(uninstallResultConvert(returnCode));
                }
            };
            SystemServiceHelper.getInstance().getAppManager().deleteApp(packageName, deleteObserver);
        }catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
            return -1;
        }
        return 0;
    }

    @Override
    public int updateBootAnimation(String path) {
        if(TextUtils.isEmpty(path)){
            return -2;
        }
        int ret = -1;
        try {
            // Sends the same updateBootFile request as updateBootLogo; any distinction between a
            // logo and an animation is left to the service.
            ret = SystemServiceHelper.getInstance().getSystemManager().updateBootFile(path);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(ret);
    }

    @Override
    public int updateBootLogo(String bootLogoFilePath) {
        if(TextUtils.isEmpty(bootLogoFilePath)){
            return -2;
        }
        int ret = -1;
        try {
            ret = SystemServiceHelper.getInstance().getSystemManager().updateBootFile(bootLogoFilePath);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(ret);
    }

    @Override
    public int updateFirmware(String firmwareFilePath) {
        if(TextUtils.isEmpty(firmwareFilePath)){
            return -2;
        }
        try {
            final File file = new File(firmwareFilePath);
            if(!file.exists()){
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            // UPDATE_OS is passed as the update type, and the service's return value is not read.
            SystemServiceHelper.getInstance().getSystemManager().updateSystem(firmwareFilePath, UPDATE_OS);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
        }
        return 0;
    }
}
