/*
 * Implements the service's remote interface on one MdbService instance. Callers register payment,
 * completion and age callbacks, then call queryStatus with a JSON init string. If its checks pass,
 * queryStatus fills the shared DeviceConfig singleton and creates and initialises a
 * TransmitDevice. start then hands the callbacks to that device, and close stops it. applyConfig
 * turns JSON reports into events posted on the default EventBus, and many of them are acknowledged
 * through the completion callback. State is split between the service's fields and the singletons
 * DeviceConfig, MdbSession, TransactionState, RetryCounter and FeatureFlags.
 */
package com.dorvovan.mdbservice;

import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.mdbservice.constant.LogLevel;
import com.dorvovan.mdbservice.constant.ReportType;
import com.dorvovan.mdbservice.constant.SessionStatus;
import com.dorvovan.mdbservice.constant.TransResult;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.model.LogConfig;
import com.dorvovan.mdbservice.model.ProductItem;
import com.dorvovan.mdbservice.model.SessionState;
import com.dorvovan.mdbservice.model.TransactionResult;
import com.dorvovan.mdbservice.model.ValueHolder;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.protocol.TransmitDevice;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.FeatureFlags;
import com.dorvovan.mdbservice.state.MdbSession;
import com.dorvovan.mdbservice.state.RetryCounter;
import com.dorvovan.mdbservice.state.TransactionState;
import com.dorvovan.mdbservice.support.AssetFileUtil;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbLogLevelEnum;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class MdbServiceBinder extends MdbServiceAidl.MdbServiceAidlStub {
   /**
    * Every method reads or writes this instance's fields: mdbDevice, the stored callbacks and the
    * callback lists they are registered in.
    */
   final MdbService service;

    MdbServiceBinder(MdbService service) {
        this.service = service;
    }

    @Override
    public void clearState() {
        // On API level 26 and above this only logs file details; on older levels the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            LogHelper.logFileDetails();
        }

    }

    @Override
    public int close() {
        LogHelper.logInfo("[*CALL CASHLESS DEVICE CLOSE()]", new Object[0]);
        // Both flags are cleared before the device is touched, so a later queryStatus is not
        // refused as busy even when no device exists; 0 is returned in either branch.
        MdbService.setConnected(false);
        MdbService.setInitialized(false);
        if (this.service.mdbDevice == null) {
            LogHelper.logInfo("[*mdbDevice is null!!]", new Object[0]);
            return 0;
        } else {
            // The device is stopped before it is closed.
            this.service.mdbDevice.stop();
            this.service.mdbDevice.close();
            return 0;
        }
    }

    @Override
    public long getUptime() {
        // Returns the poll time kept by MessageBuilder as is, with no arithmetic done here.
        return MessageBuilder.getLastPollTime();
    }

    @Override
    public void unregisterAgeCallback(AgeVerificationCallback callback) throws RemoteException {
        // The callback stored on the service is removed from the list, and the session listener is
        // then set to the now-null field.
        this.service.ageCallbacks.unregister(this.service.ageVerificationCallback);
        this.service.ageVerificationCallback = null;
        MdbSession.getInstance().setListener(this.service.ageVerificationCallback);
    }

    @Override
    public void registerCallbacks(PaymentCallback paymentCallback, CompletionCallback completionCallback) {
        // Each callback is stored only when non-null, so passing null keeps the earlier
        // registration. The payment callback is also handed to MdbSession so session code can
        // reach it directly.
        if (paymentCallback != null) {
            this.service.mainCallback = paymentCallback;
            MdbSession.getInstance().setPaymentCallback(this.service.mainCallback);
            this.service.callbacks.register(this.service.mainCallback);
        }

        if (completionCallback != null) {
            this.service.completionCallback = completionCallback;
            this.service.completionCallbacks.register(this.service.completionCallback);
        }

    }

    @Override
    public int queryStatus(String initParam) {
        JSONObject infoJson;
        // Old logs under mdbServiceLog on external storage are pruned on every call, before any
        // argument is checked.
        File logDir = new File(Environment.getExternalStorageDirectory(), "mdbServiceLog");
        LogHelper.deleteOldLogs(logDir.getPath());
        LogHelper.logInfo("GET CORE VERSION:{}", new Object[]{MessageBuilder.getFirmwareVersion()});
        LogHelper.logInfo("GET FW FULL VERSION:{}", new Object[]{APIProxy.getDeviceEngine(this.service.getApplicationContext()).getDeviceInfo().getFirmWareFullVersion()});
        String model = APIProxy.getDeviceEngine(this.service.getApplicationContext()).getDeviceInfo().getModel();
        LogHelper.logInfo("[*MODEL:{}", new Object[]{model});
        // Whitespace is stripped from version.txt so that a trailing newline does not change the
        // string comparison below.
        String targetVersion = AssetFileUtil.readAssetText(this.service.getApplicationContext(), "version.txt").replaceAll("\\s+", "");
        LogHelper.logInfo("[*target version:{}]", new Object[]{targetVersion});
        byte modelIndex = -1;
        // Hash-then-equals match on the model name: "UN20" gives 0, "N62" gives 1, and any other
        // model keeps -1.
        switch(model.hashCode()) {
            case 76682:
                if (model.equals("N62")) {
                    modelIndex = 1;
                }
                break;
            case 2608791:
                if (model.equals("UN20")) {
                    modelIndex = 0;
                }
        }
        switch(modelIndex) {
            case 0:
                // Only the index-0 model compares firmware versions, using lexicographic
                // String.compareTo. A version that sorts at or after each threshold turns the
                // matching flag on.
                DeviceConfig.getInstance().setNewCoreVersion(MessageBuilder.getFirmwareVersion().compareTo("V5FCR00S240528026") >= 0);
                DeviceConfig.getInstance().setRespondInSp(MessageBuilder.getFirmwareVersion().compareTo("V5FCR00S250627038") >= 0);
                // An update is needed when the running firmware sorts before the bundled target
                // version.
                DeviceConfig.getInstance().setNeedUpdate(MessageBuilder.getFirmwareVersion().compareTo(targetVersion) < 0);
                break;
            default:
                // Every other model is treated as new core, with no SP response and no update.
                DeviceConfig.getInstance().setNewCoreVersion(true);
                DeviceConfig.getInstance().setRespondInSp(false);
                DeviceConfig.getInstance().setNeedUpdate(false);
        }

        LogHelper.logInfo("[*isNewCoreVersion:{}]", new Object[]{DeviceConfig.getInstance().getNewCoreVersion()});
        LogHelper.logInfo("[*INIT PAYMENTAPPINFO: " + initParam + "]", new Object[0]);
        LogHelper.logInfo("[*needUpdate:{}]", new Object[]{DeviceConfig.getInstance().getNeedUpdate()});
        boolean preStatic;
        Thread updateThread;
        // A null or empty initParam skips all setup and ends in -1002 at the bottom.
        if (initParam != null && !initParam.isEmpty()) {
            if (DeviceConfig.getInstance().getNeedUpdate()) {
                try {
                    this.service.completionCallback.onFailure(-1);
                    // Core firmware is outdated: install the bundled one in the background
                    updateThread = new Thread(() -> {
                        // The thread reads version.txt again and copies the asset of that name to
                        // external storage. A firmware update is requested only when a non-empty
                        // path comes back.
                        String coreFirmwarePath=AssetFileUtil.copyAssetToExternal(service.getApplicationContext(),AssetFileUtil.readAssetText(service.getApplicationContext(),"version.txt").replaceAll("\\s+", ""));
                        if (coreFirmwarePath!=null && !coreFirmwarePath.isEmpty()) {
                            LogHelper.logInfo("[*core Firmware path = {}]", coreFirmwarePath);
                            APIProxy.getDeviceEngine(this.service.getApplicationContext()).getPlatform().updateFirmware(coreFirmwarePath);
                        }
                    });
                    updateThread.start();
                } catch (RemoteException remoteException) {
                    LogHelper.logInfo(remoteException.getMessage());
                }
                // Returns -1003 right after starting the thread, without waiting for it and
                // without applying any of the JSON settings.
                return -1003;
            } else {
                try {
                    // Missing keys yield opt* defaults rather than exceptions, so only malformed
                    // JSON fails here; absent values are caught by the range checks further down,
                    // for example a missing scaleFactor becomes 0 and is rejected.
                    infoJson = new JSONObject(initParam);
                    DeviceConfig.getInstance().setCountryCode(infoJson.optString("countryCode"));
                    // The byte casts keep only the low 8 bits: an input of 300 (0x12C) is stored
                    // as 44 (0x2C).
                    DeviceConfig.getInstance().setScaleFactor((byte)infoJson.optInt("scaleFactor"));
                    DeviceConfig.getInstance().setDecimalPlaces((byte)infoJson.optInt("decimalPlaces"));
                    DeviceConfig.getInstance().setResponseTime((byte)infoJson.optInt("responseTime"));
                    DeviceConfig.getInstance().setMiscOptions((byte)0);
                    // "%-12s" pads the serial number and model with spaces on the right to at
                    // least 12 characters; longer values are kept whole.
                    DeviceConfig.getInstance().setSerialNumber(String.format("%-12s", App.deviceEngine.getDeviceInfo().getSn()));
                    DeviceConfig.getInstance().setModel(String.format("%-12s", App.deviceEngine.getDeviceInfo().getModel()));
                    DeviceConfig.getInstance().setAlwaysIdle(infoJson.optBoolean("enableAlwaysIdle"));
                    DeviceConfig.getInstance().setInitAlwaysIdle(infoJson.optBoolean("enableAlwaysIdle"));
                    byte featureLevel = (byte)infoJson.optInt("readerFeatureLevel");
                    // Always-idle mode with feature level 0 raises the level to 3; any other
                    // combination stores the level as given.
                    if (DeviceConfig.getInstance().getAlwaysIdle() && featureLevel == 0) {
                        DeviceConfig.getInstance().setFeatureLevel((byte) 3);
                    } else {
                        DeviceConfig.getInstance().setFeatureLevel((byte)infoJson.optInt("readerFeatureLevel"));
                    }
                    // The init copy records the level after that adjustment.
                    DeviceConfig.getInstance().setInitFeatureLevel(DeviceConfig.getInstance().getFeatureLevel());
                    DeviceConfig.getInstance().setRevalueApproved(infoJson.optBoolean("revalueApproved"));
                    DeviceConfig.getInstance().setRequestRefunds(infoJson.optBoolean("requestRefunds"));
                    DeviceConfig.getInstance().setNotifyStatus(infoJson.optBoolean("notifyStatus"));
                    DeviceConfig.getInstance().setSupportCashSale(infoJson.optBoolean("supportCashSale"));
                    DeviceConfig.getInstance().setDeviceType(infoJson.optInt("deviceType"));
                    DeviceConfig.getInstance().setDelayTime(infoJson.optInt("delayTm"));
                    DeviceConfig.getInstance().setWaitEndSessionTime(infoJson.optInt("waitEndSessionTm"));
                    DeviceConfig.getInstance().setVendorId(infoJson.optString("manufactureCode"));
                    DeviceConfig.getInstance().setSupportRemoteVend(infoJson.optBoolean("supportRemoteVend"));
                    DeviceConfig.getInstance().setSupportMultiVend(infoJson.optBoolean("supportMultiVend"));
                    DeviceConfig.getInstance().setDeviceMode(infoJson.optInt("deviceMode"));
                    DeviceConfig.getInstance().setRespondAckFirst(infoJson.optBoolean("respondAckFirst"));
                    DeviceConfig.getInstance().setInitMonetaryFormat(infoJson.optInt("monetaryFormat"));
                    // preStatic captures the requested ack-first setting before the new-core
                    // override below, and is used only for the log line.
                    preStatic = DeviceConfig.getInstance().getRespondAckFirst();
                    LogHelper.logInfo("[*preStatic:{}]", new Object[]{preStatic});
                    // New core firmware turns respond-ack-first off, whatever the JSON asked for.
                    if (DeviceConfig.getInstance().getNewCoreVersion()) {
                        DeviceConfig.getInstance().setRespondAckFirst(false);
                    }

                    // Merge the enabled features into the option bits
                    if (DeviceConfig.getInstance().getSupportCashSale()) {
                        DeviceConfig.getInstance().setMiscOptions((byte)(DeviceConfig.getInstance().getMiscOptions() | 8));
                    }

                    // The refund bit 1 and the multi-vend bit 2 join the cash-sale bit 8.
                    // miscOptions was set to 0 above, so enabling all three gives 11.
                    if (DeviceConfig.getInstance().getRequestRefunds()) {
                        DeviceConfig.getInstance().setMiscOptions((byte)(DeviceConfig.getInstance().getMiscOptions() | 1));
                    }

                    if (DeviceConfig.getInstance().getSupportMultiVend()) {
                        DeviceConfig.getInstance().setMiscOptions((byte)(DeviceConfig.getInstance().getMiscOptions() | 2));
                    }
                } catch (JSONException jsonException) {
                    // Only the JSONObject constructor can throw in this block, so this path means
                    // malformed JSON.
                    LogHelper.logFiltered("error:{}", new Object[]{jsonException.getMessage()});
                    return -1002;
                }

                try {
                    // A failed version lookup is logged and ignored, and setup goes on.
                    LogHelper.logInfo("[*VERSION:{}]", new Object[]{MdbService.getVersionName(this.service.getApplicationContext())});
                    LogHelper.logInfo("[*DEVICE SN:{}]", new Object[]{DeviceConfig.getInstance().getSerialNumber()});
                    DeviceConfig.getInstance().setVersionCode(MdbService.getVersionCode(this.service.getApplicationContext()));
                } catch (Exception exception) {
                    LogHelper.logDebug("get version error!");
                }

                try {

                    // Feature levels above 3 are rejected.
                    if (DeviceConfig.getInstance().getFeatureLevel() > 3) {
                        LogHelper.logInfo("[*FeatureLevel:{}]", new Object[]{DeviceConfig.getInstance().getFeatureLevel()});
                        return -1002;
                    }

                    // The country code must be 3 or 4 characters long.
                    if (DeviceConfig.getInstance().getCountryCode() == null || DeviceConfig.getInstance().getCountryCode().length() > 4 || DeviceConfig.getInstance().getCountryCode().length() < 3) {
                        LogHelper.logInfo("[*CountryCode:{}]", new Object[]{DeviceConfig.getInstance().getCountryCode()});
                        return -1002;
                    }

                    // getInt throws when logLevel is missing or not a number, which ends in -1002
                    // below. Otherwise it must lie between the DISABLE and ALL_WITH_CMD ordinals.
                    if (infoJson.getInt("logLevel") > LogLevel.ALL_WITH_CMD.ordinal() || infoJson.getInt("logLevel") < LogLevel.DISABLE.ordinal()) {
                        LogHelper.logInfo("[*logLevel:{}]", new Object[]{infoJson.getInt("logLevel")});
                        return -1002;
                    }

                    // Zero is rejected after the byte cast, so an input of 256 is rejected too.
                    if (DeviceConfig.getInstance().getScaleFactor() == 0) {
                        LogHelper.logInfo("[*ScaleFactor:{}]", new Object[]{DeviceConfig.getInstance().getScaleFactor()});
                        return -1002;
                    }

                    // monetaryFormat must be 0 or 1, and deviceMode must be 0, 1 or 2.
                    if (DeviceConfig.getInstance().getInitMonetaryFormat() != 0 && DeviceConfig.getInstance().getInitMonetaryFormat() != 1) {
                        LogHelper.logInfo("[*monetaryFormat:{}]", new Object[]{DeviceConfig.getInstance().getInitMonetaryFormat()});
                        return -1002;
                    }

                    if (DeviceConfig.getInstance().getDeviceMode() < 0 || DeviceConfig.getInstance().getDeviceMode() > 2) {
                        LogHelper.logInfo("[*deviceMode:{}]", new Object[]{DeviceConfig.getInstance().getDeviceMode()});
                        return -1002;
                    }
                } catch (JSONException jsonException) {
                    LogHelper.logInfo("CHECK PARAMETER ERROR!!");
                    return -1002;
                }

            }

            try {
                // The index is safe here because the ordinal range was checked above.
                this.service.applyLogLevel(LogLevel.values()[infoJson.getInt("logLevel")]);
            } catch (JSONException jsonException) {
                LogHelper.logDebug("set log level error");
            }

            // A second init while connected returns -1003 and leaves the existing device alone;
            // close clears the flag.
            if (MdbService.getConnected()) {
                LogHelper.logInfo("[ServiceResult.MDB_BUSY]");
                return -1003;
            } else {
                LogHelper.logInfo("[*DEVICE MODE:{}]", new Object[]{DeviceConfig.getInstance().getDeviceMode()});
                LogHelper.logDebug(DeviceConfig.getInstance().getDeviceMode() == 2 ? "[*MAN IN THE MIDDLE MODE]" : "[*CASHLESS DEVICE MODE");
                // Any earlier TransmitDevice is replaced. Both flags are set before init() runs
                // and stay set whatever it returns.
                this.service.mdbDevice = new TransmitDevice();
                MdbService.setConnected(true);
                MdbService.setInitialized(true);
                int ret = this.service.mdbDevice.init();
                LogHelper.logFiltered("[*init() ret={}]", new Object[]{ret});

                // Maps the init result: 8 becomes -1001, other non-negative values such as 0 are
                // returned unchanged, and negatives become -1004.
                if (ret == 8) {
                    ret = -1001;
                } else {
                    if (ret >= 0) {
                        return ret;
                    }

                    ret = -1004;
                }

                return ret;
            }
        } else {
            LogHelper.logInfo("paymentAppInfo is empty", new Object[0]);
            return -1002;
        }
    }


    @Override
    public void registerAgeCallback(AgeVerificationCallback callback) {
        if (callback != null) {
            this.service.ageVerificationCallback = callback;
            MdbSession.getInstance().setListener(this.service.ageVerificationCallback);
            this.service.ageCallbacks.register(this.service.ageVerificationCallback);
        }
    }

    @Override
    public void unregisterCallbacks(PaymentCallback paymentCallback, CompletionCallback completionCallback) {
        this.service.callbacks.unregister(this.service.mainCallback);
        this.service.completionCallbacks.unregister(this.service.completionCallback);
        this.service.mainCallback = null;
        MdbSession.getInstance().setPaymentCallback(this.service.mainCallback);
    }

    @Override
    public void start() {
        // Checks run in order: init flag, device, payment callback. Each failure only logs and
        // returns. The completion callback is passed on even if it was never registered.
        if (!MdbService.getInitialized()) {
            LogHelper.logInfo("[*init fail！！！]", new Object[0]);
        } else if (this.service.mdbDevice == null) {
            LogHelper.logInfo("CALL INIT FIRST！！！", new Object[0]);
        } else if (this.service.mainCallback == null) {
            LogHelper.logInfo("[*CALLBACK IS NULL!!]", new Object[0]);
        } else {
            this.service.mdbDevice.start(this.service.mainCallback, this.service.completionCallback);
        }
    }


    @Override
    public void applyConfig(String data) {
        LogHelper.logInfo("[*MdbService reportData:{}]", new Object[]{data});

        try {
            JSONObject json = new JSONObject(data);
            // A missing TYPE throws and is logged below; an out-of-range TYPE is logged and
            // ignored.
            int typeIndex = json.getInt("TYPE");
            if (typeIndex < 0 || typeIndex >= ReportType.values().length) {
                LogHelper.logDebug("reportToVMC UNKNOWN TYPE");
                return;
            }
            ReportType type = ReportType.values()[typeIndex];
            Object event;
            switch(type) {
                case TRADE_RESULT:
                    int tradeResult = json.optInt("TRADE_RESULT");
                    // An out-of-range result is only logged: no event is posted and no completion
                    // is sent.
                    if (tradeResult < 0 || tradeResult >= TransResult.values().length) {
                        LogHelper.logFiltered("[*TRADE_RESULT:{}]", new Object[]{tradeResult});
                        break;
                    }
                    event = new TransactionResult(TransResult.values()[tradeResult], json.optString("TRANS_RESULT_AMOUNT"));
                    EventBus.getDefault().post(event);
                    break;
                case SELECTION_REQUEST:
                    // A missing FUNDS, ITEMNUMBER or ITEMOPTION throws before anything is posted.
                    // Otherwise the event is posted, and completion still reports the request as
                    // not supported.
                    event = new ProductItem(json.getString("FUNDS"), json.getInt("ITEMNUMBER"), (byte)json.getInt("ITEMOPTION"));
                    EventBus.getDefault().post(event);
                    this.service.completionCallback.onComplete(ReportType.SELECTION_REQUEST.ordinal(), false, "don't support");
                    break;
                case COUPON_REPORT:
                    LogHelper.logDebug("ReportType.COUPON_REPORT");
                    this.service.completionCallback.onComplete(ReportType.COUPON_REPORT.ordinal(), false, "don't support");
                    break;
                case BEGIN_SESSION:
                    event = new SessionState(SessionStatus.BEGIN_SESSION);
                    // ENABLE_REVALUE is only logged: 1 means disabled, 2 enabled, any other value
                    // unknown.
                    int enableRevalue = json.optInt("ENABLE_REVALUE");
                    if (enableRevalue == 1) {
                        LogHelper.logDebug("BEGIN SESSION REVALUE DISABLE");
                    } else if (enableRevalue == 2) {
                        LogHelper.logDebug("BEGIN SESSION REVALUE ENABLE");
                    } else {
                        LogHelper.logDebug("BEGIN SESSION REVALUE UNKNOWN");
                    }

                    // FUNDS is converted to BCD and stored in TransactionState before the
                    // begin-session event is posted.
                    TransactionState.getInstance().setFrame(ByteUtils.str2Bcd(json.optString("FUNDS")));
                    EventBus.getDefault().post(event);
                    break;
                case CANCEL_SESSION_REQUEST:
                    LogHelper.logDebug("[*CANCEL SESSION REQUEST]");
                    // Blocks the calling binder thread for one second. If interrupted, the cancel
                    // event is not posted and the exception is logged below.
                    Thread.sleep(1000);
                    event = new SessionState(SessionStatus.CANCEL_SESSION);
                    EventBus.getDefault().post(event);
                    break;
                case RESET_DEVICE:
                    LogHelper.logDebug("[*RESET_DEVICE]");
                    event = new SessionState(SessionStatus.RESET_DEVICE);
                    EventBus.getDefault().post(event);
                    this.service.completionCallback.onComplete(ReportType.RESET_DEVICE.ordinal(), true, "success");
                    break;
                case USER_DEFINED_DATA:
                    LogHelper.logDebug("[*USER_DEFINED_DATA]");
                    event = new ValueHolder(json.getString("USER_DEFINED_DATA"));
                    EventBus.getDefault().post(event);
                    this.service.completionCallback.onComplete(ReportType.USER_DEFINED_DATA.ordinal(), false, "don't support");
                    break;
                case AGE_VERIFICATION_STATUS:
                    LogHelper.logFiltered("AGE_VERIFICATION_STATUS:{}", new Object[]{json.optInt("USER_DEFINED_DATA")});
                    // The age result is stored in RetryCounter before the status event is posted.
                    RetryCounter.getInstance().setAgeResult(json.optInt("USER_DEFINED_DATA"));
                    event = new SessionState(SessionStatus.AGE_VERIFICATION_STATUS);
                    EventBus.getDefault().post(event);
                    this.service.completionCallback.onComplete(ReportType.AGE_VERIFICATION_STATUS.ordinal(), true, "success");
                    break;
                case SUPPORT_AGE_VERIFICATION:
                    LogHelper.logFiltered("[*SUPPORT_AGE_VERIFICATION:{}]", new Object[]{json.optBoolean("USER_DEFINED_DATA")});
                    // No event is posted here: the retry counter is deactivated and the feature
                    // flag is set from the boolean.
                    RetryCounter.getInstance().setActive(false);
                    FeatureFlags.getInstance().setEnabled(json.optBoolean("USER_DEFINED_DATA"));
                    this.service.completionCallback.onComplete(ReportType.SUPPORT_AGE_VERIFICATION.ordinal(), true, "success");
                    break;
                case SET_MDB_LOG_TYPE:
                    LogHelper.logDebug("[*SET_MDB_LOG_TYPE]");
                    // Only 0 or 1 is accepted, since the value indexes MdbLogLevelEnum. A missing
                    // key reads as 0 and is accepted.
                    if (json.optInt("MDB_LOG_LEVEL") != 0 && json.optInt("MDB_LOG_LEVEL") != 1) {
                        this.service.completionCallback.onComplete(ReportType.SET_MDB_LOG_TYPE.ordinal(), false, "parameter error");
                        break;
                    }
                    event = new LogConfig(MdbLogLevelEnum.values()[json.optInt("MDB_LOG_LEVEL")]);
                    EventBus.getDefault().post(event);
                    this.service.completionCallback.onComplete(ReportType.SET_MDB_LOG_TYPE.ordinal(), true, "success");
                    break;
                default:
                    LogHelper.logDebug("reportToVMC UNKNOWN TYPE");
            }
        } catch (JSONException jsonException) {
            // Each caught exception only logs and ends the call; no completion callback is sent
            // for it.
            LogHelper.logFiltered("JSONException:{}", new Object[]{jsonException.getMessage()});
        } catch (InterruptedException interruptedException) {
            LogHelper.logFiltered("InterruptedException:{}", new Object[]{interruptedException.getMessage()});
        } catch (RemoteException remoteException) {
            LogHelper.logFiltered("RuntimeException:{}", new Object[]{remoteException.getMessage()});
        }

    }
}
