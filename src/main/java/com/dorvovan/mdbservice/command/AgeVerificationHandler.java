/*
 * Answers VMC command 111 for age verification. A getChecksum() of 0 returns the age peripheral
 * ID. A getChecksum() of 0xFF dispatches on the first data byte to store the requested age, report
 * status, or only log. State is shared through singletons: RetryCounter holds the active flag and
 * an age result that is compared with AgeVerificationResult ordinals, FeatureFlags gates the 0xFF
 * replies, and MdbSession's listener receives the check request. setup must run before handle,
 * because handle reads the frame and status that setup stores.
 */
package com.dorvovan.mdbservice.command;

import android.os.RemoteException;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.AgeVerificationResult;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.FeatureFlags;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.MdbSession;
import com.dorvovan.mdbservice.state.RetryCounter;

/**
 * Command Handler of Age verification
 */
public class AgeVerificationHandler implements CommandHandler {

    // Age sent by the VMC
    private int ageValue = 0;
    // Whether the age check may be requested
    private boolean notified = true;
    /**
     * Frame from the last setup call; handle dereferences it directly, so handle needs a prior
     * setup.
     */
    private Frame command;
    private DeviceStatus status;
    private PaymentCallback callback;
    CompletionCallback vmcCallback;

    @Override
    public void setup(Frame command, PaymentCallback callback, CompletionCallback vmcCallback, DeviceStatus status) {
        this.command = command;
        this.status = status;
        this.callback = callback;
        this.vmcCallback = vmcCallback;
    }

    @Override
    public boolean accepts(byte command) {
        return command == 111;

    }

    @Override
    public byte[] handle() {
        // Default reply {0}. It is returned by every path that assigns no frame, including a
        // disabled feature flag and the Write Time/Date subcommand.
        byte[] responseData = new byte[]{0};
        // request age peripheral ID
        if (command.getChecksum() == 0) {
            LogHelper.logInfo("[*AGE VERIFICATION  EXPANSION/REQUEST ID 00]");
            responseData = MessageBuilder.buildAgePeripheralId();
            // Marks age verification active; while this flag is false, AgeCallHandler answers with
            // a just-reset frame instead.
            RetryCounter.getInstance().setActive(true);
        }
        // expansion request FF
        else if (command.getChecksum() == (byte) 0xFF) {
            // EXPANSION - On, Off
            if (command.getData().length > 2 && command.getData()[0] == (byte) 5) {
                LogHelper.logInfo("[*EXPANSION/REQUEST FF Age verification On/Off age:{}]", command.getData()[2]);
                if (FeatureFlags.getInstance().getEnabled()) {
                    // The data byte is sign-extended, so a byte of 128 to 255 becomes negative and
                    // never passes the ageValue > 0 test below; only 1 to 127 can trigger a check.
                    ageValue = command.getData()[2];
                    // DRAVP reply
                    responseData = new byte[]{(byte) 0xFF, 5, 6, 1, 0x44, 0x52, 0x41, 0x56, 0x50, (byte) 0x88};
                }
            }
            // EXPANSION - Status
            else if (command.getData().length > 0 && command.getData()[0] == (byte) 6) {
                LogHelper.logInfo("[*EXPANSION/REQUEST FF Age verification Status]");
                if (FeatureFlags.getInstance().getEnabled()) {
                    // The status frame is built from the result before the reset below, so a known
                    // result is reported once; unless the result changes in between, the next poll
                    // reports UNKNOWN.
                    responseData = MessageBuilder.buildDravsFrame(RetryCounter.getInstance().getAgeResult());
                    // only while the session is idle
                    if (status == DeviceStatus.SESSION_IDLE) {
                        // No result yet: request the age check once
                        if (RetryCounter.getInstance().getAgeResult() == AgeVerificationResult.UNKNOWN.ordinal() &&
                                notified && ageValue > 0 && MdbSession.getInstance().getListener() != null) {
                            // The listener is asked once per pending result: notified is cleared
                            // afterwards even when the remote call fails, so repeated status polls
                            // while the result is UNKNOWN don't ask again.
                            try {
                                MdbSession.getInstance().getListener().onVerificationResult(ageValue);
                            } catch(RemoteException e) {
                                LogHelper.logDebug("callback.onCheckAgeVerifcation failure");
                            }
                            notified = false;
                        }
                        // A result is known: reset it
                        if (RetryCounter.getInstance().getAgeResult() != AgeVerificationResult.UNKNOWN.ordinal()) {
                            // Re-arming notified and clearing the result to UNKNOWN lets the next
                            // idle status poll with ageValue > 0 request a new check.
                            notified = true;
                            RetryCounter.getInstance().setAgeResult(AgeVerificationResult.UNKNOWN.ordinal());
                        }
                    }
                }
            }
            // EXPANSION - Write Time/Date File -
            else if (command.getData().length > 0 && command.getData()[0] == (byte) 3) {
                LogHelper.logInfo("[*AGE EXPANSION - Write Time/Date File]");
            }
        } else {
            responseData = new byte[]{0};
        }
        return responseData;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
