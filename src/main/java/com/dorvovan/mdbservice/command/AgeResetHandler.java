/*
 * Answers VMC command 104 by resetting RetryCounter and clearing its active flag, always replying
 * {0}. The cleared flag makes the next AgeCallHandler call answer with a just-reset frame.
 */
package com.dorvovan.mdbservice.command;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.RetryCounter;

public class AgeResetHandler implements CommandHandler {
    private DeviceStatus status;

    @Override
    public void setup(Frame command, PaymentCallback callback, CompletionCallback vmcCallback, DeviceStatus status) {
        this.status = status;
    }

    @Override
    public boolean accepts(byte command) {
        return command == 104;
    }

    @Override
    public byte[] handle() {
        RetryCounter.getInstance().reset();
        LogHelper.logInfo("[*AGE VERIFICATION CALL RESET]");
        byte[] responseData = new byte[]{0};
        // Coming after reset(), this leaves the flag false whatever reset() did to it.
        RetryCounter.getInstance().setActive(false);
        return responseData;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }
}
