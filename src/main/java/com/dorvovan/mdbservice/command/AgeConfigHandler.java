/*
 * Answers VMC command 0x69 for age verification setup. A getChecksum() of 0 marks RetryCounter
 * active and returns the setup frame. A getChecksum() of 1 reads configuration data and forwards
 * price limits to the payment callback. Prices are cached across calls so the callback hears only
 * of changes, except on the first complete frame, when both are sent. The IDLE_MODE notice
 * reflects DeviceConfig's alwaysIdle flag, which ExpansionRequestHandler sets from its option bits.
 */
package com.dorvovan.mdbservice.command;

import android.os.RemoteException;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.constant.VendParam;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.RetryCounter;

/**
 * Command Handler of age Config(set Up)
 */
public class AgeConfigHandler implements CommandHandler {
    private Frame command;
    private DeviceStatus status;
    private PaymentCallback callback;

    /**
     * Last forwarded two-byte min price, compared byte by byte with each new frame; maxPrice works
     * the same way.
     */
    private byte[] minPrice = {(byte) 0x00, (byte) 0x00};
    private byte[] maxPrice = {(byte) 0x00, (byte) 0x00};
    /**
     * Forces both prices to be sent on the first frame with at least five data bytes, even when
     * they equal the zero defaults. It is cleared only after such a frame, so shorter frames leave
     * it set.
     */
    private boolean firstConfig = true;

    @Override
    public void setup(Frame command, PaymentCallback callback, CompletionCallback vmcCallback, DeviceStatus status) {
        this.command = command;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public boolean accepts(byte command) {
        return command == (byte) 0x69;
    }

    @Override
    public byte[] handle() {
        byte[] responseData = new byte[]{0};

        // age verification setup
        if (command.getChecksum() == 0) {
            RetryCounter.getInstance().setActive(true);
            LogHelper.logInfo("[*AGE VERIFICATION SETUP #00 VMC FL={}]",
                    command.getData().length > 0 ? command.getData()[0] : null);
            responseData = MessageBuilder.buildSetupCommand();
        } else if (command.getChecksum() == 1) { // age verification configuration data
            LogHelper.logInfo("[*AGE VERIFICATION CONFIGURATION DATA #01]");
            // At least five data bytes are required. Max price comes from bytes 0 and 1, and min
            // price from bytes 2 and 3; a shorter frame is still answered {0} but changes nothing.
            if(command.getData().length >= 5) {
                byte[] newMaxPrice = new byte[2];
                System.arraycopy(command.getData(), 0, newMaxPrice, 0, 2);
                // notify max price
                if (maxPrice[0] != newMaxPrice[0] || maxPrice[1] != newMaxPrice[1] || firstConfig) {
                    System.arraycopy(newMaxPrice, 0, maxPrice, 0, 2);
                    if(null != callback) {
                        try {
                            callback.onDataReceived(VendParam.MAX_PRICE.ordinal(), maxPrice);
                        } catch (RemoteException e) {
                            LogHelper.logDebug("callback.notifyVendParam(VendParam.MAX_PRICE.ordinal(), maxPrice) error");
                        }
                    }
                }

                byte[] newMinPrice = new byte[2];
                System.arraycopy(command.getData(), 2, newMinPrice, 0, 2);
                // notify min price
                if (minPrice[0] != newMinPrice[0] || minPrice[1] != newMinPrice[1] || firstConfig) {
                    System.arraycopy(newMinPrice, 0, minPrice, 0, 2);
                    if(null != callback) {
                        try {
                            callback.onDataReceived(VendParam.MIN_PRICE.ordinal(), minPrice);
                        } catch (RemoteException e) {
                            LogHelper.logDebug("callback.notifyVendParam(VendParam.MIN_PRICE.ordinal(), minPrice) error");
                        }
                    }
                }

                // notify idle mode disabled
                if (null != callback && !DeviceConfig.getInstance().getAlwaysIdle()) {
                    byte[] param = new byte[1];
                    param[0] = 0;
                    try {
                        callback.onDataReceived(VendParam.IDLE_MODE.ordinal(), param);
                    } catch (RemoteException e) {
                        LogHelper.logDebug("callback.notifyVendParam(VendParam.IDLE_MODE.ordinal(), param) error");
                    }
                }
                firstConfig = false;
            }
            // Branch 1 always replies {0}; any getChecksum() other than 0 or 1 keeps the initial
            // {0}.
            responseData = new byte[]{(byte) 0x00};

        }
        return responseData;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
