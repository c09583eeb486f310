/*
 * Answers VMC command 106. While RetryCounter is not active, it replies with a just-reset frame
 * and marks the counter active. Otherwise it reports the age verification status once for each
 * raise of StatusFlags' ageVerificationStatusPending. The flag is cleared before the report, so
 * each raise yields one DRAVS frame and one AGE_VERIFICATION_STATUS completion.
 */
package com.dorvovan.mdbservice.command;

import android.os.RemoteException;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.constant.ReportType;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.RetryCounter;
import com.dorvovan.mdbservice.state.StatusFlags;

public class AgeCallHandler implements CommandHandler {
    private DeviceStatus status;
    private CompletionCallback vmcCallback;

    @Override
    public void setup(Frame command, PaymentCallback callback, CompletionCallback vmcCallback, DeviceStatus status) {
        this.status = status;
        this.vmcCallback = vmcCallback;
    }

    @Override
    public boolean accepts(byte command) {
        return command == 106;
    }

    @Override
    public byte[] handle() {
        // Reply stays {0} when the counter is active and no status report is pending.
        byte[] responseData = new byte[]{0};
        // answer with just reset while not active
        if (!RetryCounter.getInstance().getActive()) {
            LogHelper.logInfo("[*CALL AGE JUST RESET]");
            responseData = MessageBuilder.buildJustResetRequest();
            // Only the first call after AgeResetHandler clears the flag gets the just-reset reply;
            // later calls go on to the status check.
            RetryCounter.getInstance().setActive(true);
            return responseData;
        }
        if (StatusFlags.getInstance().getAgeVerificationStatusPending()) {
            StatusFlags.getInstance().setAgeVerificationStatusPending(false);
            responseData = MessageBuilder.buildDravsFrame(RetryCounter.getInstance().getAgeResult());
            // report age verification status
            try {
                // vmcCallback is used without a null check, so setup must have supplied one; a
                // RemoteException is only logged and the DRAVS frame is still returned.
                vmcCallback.onComplete(ReportType.AGE_VERIFICATION_STATUS.ordinal(),
                        true, "success");
            }catch (RemoteException e) {
                LogHelper.logFiltered("RuntimeException:{}", e.getMessage());
            }
        }
        return responseData;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
