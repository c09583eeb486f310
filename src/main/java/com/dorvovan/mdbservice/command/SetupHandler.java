/*
 * Answers a setup command using the frame given to setup. Sub-command 0 records the feature level
 * from the first data byte and chooses a reply. Sub-command 1 reads maximum and minimum prices
 * from the data, and any other value gets the single byte 0x00. setup must run before handle,
 * because handle reads the frame, status and callback that setup stores and the price arrays it
 * sizes. Results are persisted in PreferenceStore, pushed to the PaymentCallback, and kept in the
 * price fields so later frames can be compared against them.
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
import com.dorvovan.mdbservice.support.PreferenceStore;

public class SetupHandler implements CommandHandler {
    private DeviceStatus status;
    private Frame vmc;
    private PaymentCallback callback;
    /**
     * Price buffers hold two bytes by default. setup widens both to four when the DeviceConfig
     * monetary format is 1, which matches the copy widths used in handle.
     */
    private byte[] minPrice = {0, 0};
    private byte[] maxPrice = {0, 0};
    /**
     * Forces the 2-byte price callbacks on the first full sub-command 1 frame, even when the
     * values equal the zero defaults.
     */
    private boolean firstRun = true;

    @Override
    public void setup(Frame vmc, PaymentCallback callback, CompletionCallback completionCallback, DeviceStatus status) {
        this.vmc = vmc;
        this.status = status;
        this.callback = callback;
        // Sizing happens here rather than per frame, so the buffer width follows monetaryFormat
        // as it was at setup time.
        if (DeviceConfig.getInstance().getMonetaryFormat() == 1) {
            this.maxPrice = new byte[]{0, 0, 0, 0};
            this.minPrice = new byte[]{0, 0, 0, 0};
        }
    }

    @Override
    public boolean accepts(byte command) {
        // Only the low nibble is compared, so 0x11 matches (0x11 & 0x0F = 0x01) as well as 0x01,
        // while 0x13 does not.
        return (command & 0x0F) == 0x01;
    }

    @Override
    public byte[] handle() {
        // Every setup frame, whatever its sub-command, marks init done, enables sessions in
        // MessageBuilder and clears flag 9.
        StatusFlags.getInstance().setInitDone(true);
        MessageBuilder.setSessionEnabled(true);
        FlagStore.getInstance().setFlag9(false);
        // Default reply of one zero byte, returned unchanged unless sub-command 0 replaces it.
        byte[] response = new byte[]{0x00};
        LogHelper.logInfo("[*device status:{}]", status);
        // The frame's checksum value selects the sub-command: 0 for feature-level data, 1 for
        // price data.
        if (vmc.getChecksum() == 0) {
            StatusFlags.getInstance().setConfigured(true);
            StatusFlags.getInstance().setInitDone(true);
            // setup with data
            LogHelper.logInfo("[*SETUP #00 VMC FL={}]", vmc.getData()[0]);
            // A non-zero level is kept, so only the first data[0] is adopted. For example,
            // data[0]=3 with level 0 sets level 3, and a later data[0]=1 leaves it at 3.
            if (DeviceConfig.getInstance().getFeatureLevel() == 0)
                DeviceConfig.getInstance().setFeatureLevel(vmc.getData()[0]);
            PreferenceStore.getInstance(App.getAppContext()).put("FEATURE_LEVEL", (int) DeviceConfig.getInstance().getFeatureLevel());
            LogHelper.logInfo("*FEATURE LEVEL:{}", DeviceConfig.getInstance().getFeatureLevel());
            LogHelper.logInfo("*SCALE FACTOR:{}", DeviceConfig.getInstance().getScaleFactor());
            LogHelper.logInfo("*DECIMAL PLACES:{}", DeviceConfig.getInstance().getDecimalPlaces());
            LogHelper.logInfo("*MISCELLANEOUS:{}", DeviceConfig.getInstance().getMiscOptions());
            LogHelper.logInfo("*Country Code:{}", DeviceConfig.getInstance().getCountryCode());
            // Always idle is forced off on every sub-command 0 and then persisted as IDLE_MODE.
            DeviceConfig.getInstance().setAlwaysIdle(false);
            PreferenceStore.getInstance(App.getAppContext()).put("IDLE_MODE", DeviceConfig.getInstance().getAlwaysIdle());
            // MessageBuilder builds the reply only when no ACK comes first and the SP does not
            // respond itself. Otherwise the zero byte is returned, and the reply is left to a
            // later poll when an ACK comes first.
            if (DeviceConfig.getInstance().getRespondAckFirst()) {
                StatusFlags.getInstance().setSetupReplyPending(true);
            } else {
                if (DeviceConfig.getInstance().getRespondInSp() == false) {
                    response = MessageBuilder.buildSetupCommandWithLevel();
                } else {
                    LogHelper.logInfo("[RESPOND SETUP 00 IN SP]");
                }
            }
            if (callback != null) {
                try {
                    // The value sent is the stored level, which differs from data[0] when a level
                    // was already set.
                    byte[] param = {DeviceConfig.getInstance().getFeatureLevel()};
                    callback.onDataReceived(VendParam.FEATURE_LEVEL.ordinal(), param);
                } catch (RemoteException e) {
                    LogHelper.logDebug("callback.notifyVendParam(VendParam.FEATURE_LEVEL.ordinal(), value) error");
                }
            }
            return response;
        } else if (vmc.getChecksum() == 1) {
            // In any status other than INACTIVE or DISABLE, the frame is ignored and the zero byte
            // returned, without setting pricesConfigured or touching prices.
            if ((status != DeviceStatus.INACTIVE) && (status != DeviceStatus.DISABLE))
                return response;
            StatusFlags.getInstance().setPricesConfigured(true);
            LogHelper.logInfo("[*CONFIGURATION DATA #01]");
            LogHelper.logInfo("[*DATA:{}]", ByteUtils.byteArray2HexString(vmc.getData()));
            // The monetary format is persisted as MONETARY_FORMAT before the length check, so it is
            // stored even for short frames.
            PreferenceStore.getInstance(App.getAppContext()).put("MONETARY_FORMAT", DeviceConfig.getInstance().getMonetaryFormat());
            // Frames with fewer than five data bytes skip all price handling and leave firstRun
            // set, yet still get the zero reply.
            if (vmc.getData().length >= 5) {
                // Four-byte mode copies data[0..3] as the maximum and notifies on every frame,
                // with no change check.
                if (DeviceConfig.getInstance().getMonetaryFormat() == 1) {
                    byte[] temp = new byte[4];
                    System.arraycopy(vmc.getData(), 0, temp, 0, 4);
                    System.arraycopy(temp, 0, this.maxPrice, 0, 4);
                    if (callback != null) {
                        try {
                            LogHelper.logInfo("[*MAX_PRICE:{}]", ByteUtils.byteArray2HexString(this.maxPrice));
                            callback.onDataReceived(VendParam.MAX_PRICE.ordinal(), this.maxPrice);
                        } catch (RemoteException e) {
                            LogHelper.logDebug("callback.notifyVendParam(VendParam.MAX_PRICE.ordinal(), maxPrice) error");
                        }
                    }
                } else {
                    // Two-byte mode takes data[0..1] as the maximum, and this local array shadows
                    // the field only inside this block. For example, data 00 64 00 0A gives
                    // maximum 00 64.
                    byte[] maxPrice = new byte[2];
                    System.arraycopy(vmc.getData(), 0, maxPrice, 0, 2);
                    // The callback fires only when a byte differs from the stored maximum or on
                    // the first run, so repeated identical frames stay silent.
                    if (this.maxPrice[0] != maxPrice[0] || this.maxPrice[1] != maxPrice[1] || firstRun) {
                        System.arraycopy(maxPrice, 0, this.maxPrice, 0, 2);
                        if (callback != null) {
                            try {
                                LogHelper.logInfo("[*MAX_PRICE:{}]", ByteUtils.byteArray2HexString(this.maxPrice));
                                callback.onDataReceived(VendParam.MAX_PRICE.ordinal(), this.maxPrice);
                            } catch (RemoteException e) {
                                LogHelper.logDebug("callback.notifyVendParam(VendParam.MAX_PRICE.ordinal(), maxPrice) error");
                            }
                        }
                    }
                }
                // This name refers to the field, so the stored hex string is the current maximum
                // in either width, even when no callback fired.
                PreferenceStore.getInstance(App.getAppContext()).put("MAX_PRICE", ByteUtils.byteArray2HexString(maxPrice));

                // The four-byte minimum comes from data[4..7], directly after the maximum.
                if (DeviceConfig.getInstance().getMonetaryFormat() == 1) {
                    byte[] minPriceTmp = new byte[4];
                    System.arraycopy(vmc.getData(), 4, minPriceTmp, 0, 4);
                    System.arraycopy(minPriceTmp, 0, this.minPrice, 0, 4);
                    if (callback != null) {
                        try {
                            LogHelper.logInfo("[*MIN_PRICE:{}]", ByteUtils.byteArray2HexString(minPrice));
                            callback.onDataReceived(VendParam.MIN_PRICE.ordinal(), minPrice);
                        } catch (RemoteException e) {
                            LogHelper.logDebug("callback.notifyVendParam(VendParam.MIN_PRICE.ordinal(), maxPrice) error");
                        }
                    }
                } else {
                    byte[] minPrice = new byte[2];
                    // The two-byte minimum comes from data[2..3]; in the example above it is 00
                    // 0A.
                    System.arraycopy(vmc.getData(), 2, minPrice, 0, 2);
                    if (this.minPrice[0] != minPrice[0] || this.minPrice[1] != minPrice[1] || firstRun) {
                        System.arraycopy(minPrice, 0, this.minPrice, 0, 2);
                        if (callback != null) {
                            try {
                                LogHelper.logInfo("[*MIN_PRICE:{}]", ByteUtils.byteArray2HexString(this.minPrice));
                                callback.onDataReceived(VendParam.MIN_PRICE.ordinal(), this.minPrice);
                            } catch (RemoteException e) {
                                LogHelper.logDebug("callback.notifyVendParam(VendParam.MIN_PRICE.ordinal(), maxPrice) error");
                            }
                        }
                    }
                }

                PreferenceStore.getInstance(App.getAppContext()).put("MIN_PRICE", ByteUtils.byteArray2HexString(this.minPrice));
                PreferenceStore.getInstance(App.getAppContext()).put("IDLE_MODE", DeviceConfig.getInstance().getAlwaysIdle());
                // The callback reports IDLE_MODE as 0, and only while alwaysIdle is false.
                if (callback != null && !DeviceConfig.getInstance().getAlwaysIdle()) {
                    byte param[] = new byte[1];
                    param[0] = 0x00;
                    try {
                        callback.onDataReceived(VendParam.IDLE_MODE.ordinal(), param);
                    } catch (RemoteException e) {
                        LogHelper.logDebug("callback.notifyVendParam(VendParam.IDLE_MODE.ordinal(), param) error");
                    }
                }
                // Cleared only here, after a frame with at least five data bytes, so later 2-byte
                // frames notify only on change.
                firstRun = false;
            }
            response = new byte[]{0x00};
            return response;
        }

        // Any other sub-command value gets the zero byte after only the common flag updates.
        return response;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
