/*
 * Handles commands whose low four bits are 4, and the value from the request's getChecksum selects
 * the action: 0 disables, 1 enables, 2 cancels, and any other value gets a single zero byte. On
 * the first enable before any SETUP, it reads price limits, idle mode, monetary format and feature
 * level from PreferenceStore. It copies some of these into DeviceConfig and pushes the rest to
 * vendCallback. setup must run before handle.
 */
package com.dorvovan.mdbservice.command;

import android.os.RemoteException;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.mdbservice.App;
import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.constant.VendParam;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;
import com.dorvovan.mdbservice.support.PreferenceStore;

public class ReaderHandler implements CommandHandler {
    private PaymentCallback vendCallback;
    private CompletionCallback sessionCallback;
    private Frame request;
    private DeviceStatus status;

    @Override
    public void setup(Frame request, PaymentCallback callback, CompletionCallback notify, DeviceStatus status) {
        this.request = request;
        this.status = status;
        vendCallback = callback;
        sessionCallback = notify;
    }

    @Override
    public boolean accepts(byte command) {
        return (command & 0x0F) == 4;
    }

    @Override
    public byte[] handle() {
        // Runs on every call, whatever the subcommand.
        FlagStore.getInstance().resetFlags();
        byte[] respond = {0};

        // Disable changes only an ENABLE status; in any other status nothing happens and the reply
        // stays a single zero byte.
        if (request.getChecksum() == 0) {
            LogHelper.logInfo("[*deviceStatus:{} isInSession:{}]", status, TransactionState.getInstance().getInSession());
            if (status == DeviceStatus.ENABLE) {
                LogHelper.logInfo("[*READER DISABLE]");
                status = DeviceStatus.DISABLE;
            }

        } else if (request.getChecksum() == 1) {
            // Configuration is loaded once, because setConfigured(true) below blocks a repeat
            // until something else clears it; a SETUP 00 sets it too.
            if (!StatusFlags.getInstance().getConfigured()) {
                boolean alwaysIdle = PreferenceStore.getInstance(App.getAppContext()).get("IDLE_MODE", false);
                int monetaryFormat = PreferenceStore.getInstance(App.getAppContext()).get("MONETARY_FORMAT", 0);
                int featureLevel = PreferenceStore.getInstance(App.getAppContext()).get("FEATURE_LEVEL", 3);

                // Format 0 gives "0000" for both limits; any other format gives "00000000" for
                // both.
                String MIN_PRICE_DEFAULT = "0000";
                String MAX_PRICE_DEFAULT = "00000000";
                if (monetaryFormat == 0) { // 4-digit price format
                    MAX_PRICE_DEFAULT = "0000";
                } else {  //8-digit price format
                    MIN_PRICE_DEFAULT = "00000000";
                }
                String minPrice = PreferenceStore.getInstance(App.getAppContext()).get("MIN_PRICE", MIN_PRICE_DEFAULT);
                String maxPrice = PreferenceStore.getInstance(App.getAppContext()).get("MAX_PRICE", MAX_PRICE_DEFAULT);
                // DeviceConfig is updated only when a callback is present. Without one, the level,
                // idle flag and format keep their earlier values, yet the configuration is still
                // marked loaded. A RemoteException skips the remaining pushes.
                if (vendCallback != null) {
                    try {
                        DeviceConfig.getInstance().setFeatureLevel((byte) featureLevel);
                        DeviceConfig.getInstance().setAlwaysIdle(alwaysIdle);
                        // The other handlers read the monetary format back with
                        // getMonetaryFormat and use 4-byte amounts when it is 1.
                        DeviceConfig.getInstance().setMonetaryFormat(monetaryFormat);
                        LogHelper.logInfo("[*MAX_PRICE:{}]", maxPrice);
                        vendCallback.onDataReceived(VendParam.MAX_PRICE.ordinal(), ByteUtils.string2ASCIIByteArray(maxPrice));
                        LogHelper.logInfo("[*MIN_PRICE:{}]", minPrice);
                        vendCallback.onDataReceived(VendParam.MIN_PRICE.ordinal(), ByteUtils.string2ASCIIByteArray(minPrice));
                        LogHelper.logInfo("[*IDLE_MODE:{}]", alwaysIdle);
                        byte[] dataAlwaysIdle = alwaysIdle ? new byte[]{1} : new byte[]{0};
                        vendCallback.onDataReceived(VendParam.IDLE_MODE.ordinal(), dataAlwaysIdle);
                    } catch (RemoteException re) {
                        LogHelper.logDebug("callback.notifyVendParam(VendParam.MAX_PRICE.ordinal(), maxPrice) error");
                    }
                }
                StatusFlags.getInstance().setConfigured(true);
                StatusFlags.getInstance().setPricesConfigured(true);
            } else if (!StatusFlags.getInstance().getPricesConfigured()) {
                LogHelper.logInfo("[*DON'T RECEIVE SETUP_1 COMMAND,NEED RESET]");
                try {
                    sessionCallback.onFailure(1010);
                } catch (RemoteException e) {
                    LogHelper.logInfo("call onFailure() fail");
                }
                status = DeviceStatus.INACTIVE;
                respond = MessageBuilder.buildJustResetRequest();
                return respond;
            }
            // Enable never overrides VEND. From any other status, it moves to ENABLE and sets
            // initDone, which stops VendHandler sending its reset request.
            if (status != DeviceStatus.VEND) {
                LogHelper.logInfo("[*READER ENABLE]");
                status = DeviceStatus.ENABLE;
                StatusFlags.getInstance().setInitDone(true);
            }
        } else if (request.getChecksum() == 2) {
            LogHelper.logInfo("[*READER CANCEL]");
            // Cancel answers with the two-byte reply and onSessionClosed only in ENABLE or
            // SESSION_IDLE with a callback present; otherwise the reply is a single zero byte.
            if (status == DeviceStatus.ENABLE || status == DeviceStatus.SESSION_IDLE) {
                if (vendCallback != null) {
                    respond = new byte[]{0x08, 0x08};
                    try {
                        vendCallback.onSessionClosed();
                    } catch (RemoteException e) {
                        LogHelper.logInfo("call onReaderCancel() fail");
                    }

                }
            }
        } else {
            respond = new byte[]{0};
        }

        return respond;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
