/*
 * Answers any VMC command whose low nibble is 7, dispatching on getChecksum(). A value of 0
 * reports the peripheral ID and passes on the VMC's identity, 4 applies option feature bits to
 * DeviceConfig, and 0xFF forwards user-defined data. DeviceConfig is shared state: this handler
 * writes its alwaysIdle and monetaryFormat values, which others read, and reads its level, session,
 * command and log flags. Results go out through the payment callback (vend parameters, raw data)
 * and vmcCallback (VMC identity); remote failures are logged or swallowed and a reply is still
 * returned.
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

/**
 * Command Handler of Expansion Request
 */
public class ExpansionRequestHandler implements CommandHandler {
    CompletionCallback vmcCallback;
    private Frame command;
    /**
     * Set to DISABLE by request 0, otherwise left as setup supplied it; getStatus returns it.
     */
    private DeviceStatus status;
    private PaymentCallback callback;

    @Override
    public void setup(Frame command, PaymentCallback callback, CompletionCallback vmcCallback, DeviceStatus status) {
        this.command = command;
        this.status = status;
        this.callback = callback;
        this.vmcCallback = vmcCallback;
    }

    @Override
    public boolean accepts(byte command) {
        // Only the low nibble is tested, so 0x07, 0x17 up to 0xF7 all match; for example 0x17 &
        // 0x0F gives 0x07.
        return (command & (byte) 0x0F) == (byte) 0x07;
    }

    @Override
    public byte[] handle() {
        boolean enableAlwaysIdle;
        byte[] responseData = new byte[]{0};
        // Single-byte IDLE_MODE parameter: request 0 always sends 0, and request 4 sends 1 or 0
        // from the option bit.
        byte[] param = new byte[1];
        param[0] = 0x00;

        // expansion request ID 00
        if (command.getChecksum() == 0) {
            // idle mode starts disabled
            status = DeviceStatus.DISABLE;
            LogHelper.logInfo("[*EXPANSION/REQUEST ID 00 isEnableAlwaysIdle:{}]", DeviceConfig.getInstance().getAlwaysIdle());
            param[0] = 0x00;

            LogHelper.logInfo("[*isRespondAckFirst:{}]", DeviceConfig.getInstance().getRespondAckFirst());
            // respond peripheral ID now, unless an ACK has to come first
            if (!DeviceConfig.getInstance().getRespondAckFirst()) {
                // While the SP responds itself and the feature level given at init is nonzero, the
                // peripheral ID is held back and the reply stays {0}.
                if(DeviceConfig.getInstance().getRespondInSp() && DeviceConfig.getInstance().getInitFeatureLevel() != (byte)0x00) {
                    LogHelper.logInfo("[RESPOND PERIPHERAL ID 09 IN SP]");
                } else {
                    responseData = MessageBuilder.buildPeripheralId();
                }
            } else {
                // peripheral ID later
                StatusFlags.getInstance().setPeripheralIdPending(true);
                // In this path the peripheral ID is not sent; the peripheral-ID flag is raised
                // instead.
                responseData = new byte[]{0};
            }

            // notify parameters
            if (null != callback) {
                try {
                    callback.onDataReceived(VendParam.IDLE_MODE.ordinal(), param);
                } catch (RemoteException e) {
                    LogHelper.logInfo("[*RuntimeException:{}]", e.getMessage());
                }
            }

            // notify vmc info
            if (null != vmcCallback && command.getData() != null && command.getData().length >= 27) {
                byte[] manufacturer = new byte[3];
                byte[] version = new byte[12];
                byte[] checksum = new byte[2];
                System.arraycopy(command.getData(), 0, manufacturer, 0, 3);
                System.arraycopy(command.getData(), 15, version, 0, 12);
                checksum[0] = command.getData()[command.getData().length - 3];
                checksum[1] = command.getData()[command.getData().length - 2];
                try {
                    // Both calls share one try block, so if onStatus throws, onDetail is skipped.
                    vmcCallback.onStatus(ByteUtils.asciiByteArray2String(manufacturer), ByteUtils.asciiByteArray2String(version));
                    vmcCallback.onDetail(ByteUtils.asciiByteArray2String(manufacturer),
                            ByteUtils.asciiByteArray2String(version), ByteUtils.byteArray2HexString(checksum));
                } catch (RemoteException e) {
                    LogHelper.logInfo("onNotifyVMCInfo error:{}", e.getMessage());
                }
            }
        } else if (command.getChecksum() == 4) {
            LogHelper.logInfo("[*EXPANSION/REQUEST ID 04 isEnableAlwaysIdle:{} getMonetaryFormat:{}]", DeviceConfig.getInstance().getAlwaysIdle(), DeviceConfig.getInstance().getMonetaryFormat());

            // option features are ignored unless the feature level is 3
            if (DeviceConfig.getInstance().getFeatureLevel() != (byte) 0x03) {
                LogHelper.logInfo("[*ERROR COMMAND WITH FEATURE LEVEL {},IGNORE OPTION FEATURE]", DeviceConfig.getInstance().getFeatureLevel());
                return new byte[]{(byte) 0x00};
            }

            // Options are read only from data byte 3, so four bytes is the minimum.
            if (command.getData() == null || command.getData().length < 4) {
                LogHelper.logInfo("[*EXPANSION/REQUEST ID 04 DATA TOO SHORT, IGNORE OPTION FEATURE]");
                return new byte[]{(byte) 0x00};
            }

            // always idle option
            if ((command.getData()[3] & (byte) 0x20) == (byte) 0x20) {
                DeviceConfig.getInstance().setAlwaysIdle(true);
                enableAlwaysIdle = true;
                param[0] = 0x01;
            } else {
                DeviceConfig.getInstance().setAlwaysIdle(false);
                enableAlwaysIdle = false;
                param[0] = 0x00;
            }

            if ((command.getData()[3] & (byte) 0x02) == (byte) 0x02) {
                DeviceConfig.getInstance().setMonetaryFormat(0x01);
            } else {
                DeviceConfig.getInstance().setMonetaryFormat(0x00);
            }

            LogHelper.logInfo("enableAlwaysIdle:{} isEnableAlwaysIdle:{} monetaryFormat:{}", enableAlwaysIdle, DeviceConfig.getInstance().getAlwaysIdle(), DeviceConfig.getInstance().getMonetaryFormat());
            responseData = new byte[]{(byte) 0x00};
            // Notification and the preference write happen only when always-idle is on. Turning it
            // off updates DeviceConfig but neither notifies nor persists, so the stored IDLE_MODE
            // keeps its earlier value.
            if (null != callback && enableAlwaysIdle) {
                try {
                    callback.onDataReceived(VendParam.IDLE_MODE.ordinal(), param);
                    // save idle mode, enable or disable
                    PreferenceStore.getInstance(App.getAppContext()).put("IDLE_MODE", DeviceConfig.getInstance().getAlwaysIdle());
                } catch (RemoteException e) {
                    // If notifying fails, the preference write is skipped and SERVICE_ERR is
                    // reported as a state change; a failure of that report is swallowed and {0} is
                    // still returned.
                    try {
                        callback.onStateChanged(DeviceStatus.SERVICE_ERR.ordinal());
                    } catch (RemoteException e1) {
                        responseData = new byte[]{(byte) 0x00};
                    }
                }
            }
        } else if (command.getChecksum() == (byte) 0xFF) {
            // EXPANSION - On, Off
            if (command.getData() != null && command.getData().length > 0 && command.getData()[0] == (byte) 5) {
                // DRAVP match
                LogHelper.logInfo("[*EXPANSION/REQUEST FF Age verification On/Off DRAVP]");
            }
            // EXPANSION - Status
            else if (command.getData() != null && command.getData().length > 0 && command.getData()[0] == (byte) 6) {
                // Subcommands 5 and 6 only log here and reply {0}; AgeVerificationHandler builds
                // their replies under command 111.
                LogHelper.logInfo("[*EXPANSION/REQUEST FF Age verification Status DRAVS]");
            }
            // User defined data for other expansion data
            else {
                LogHelper.logInfo("[*EXPANSION/REQUEST FF user defined data]");
                responseData = new byte[]{(byte) 0x00};
                if (null != callback) {
                    // Null or empty data is not forwarded, but the reply is {0} either way.
                    if (command.getData() != null && command.getData().length > 0) {
                        try {
                            callback.onRawData(command.getData());
                        } catch (RemoteException e) {
                            responseData = new byte[]{(byte) 0x00};
                        }
                    }
                }
            }
        } else {
            // Any other request ID is answered with {0}.
            responseData = new byte[]{(byte) 0x00};
        }
        return responseData;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
