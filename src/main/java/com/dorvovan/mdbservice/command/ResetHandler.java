/*
 * Handles commands whose low four bits are 0. It clears initDone, resets the transaction state and
 * FlagStore flags, and restarts the shared start time, then returns either a single zero byte or a
 * reset request. It keeps no state, so setup ignores its arguments and getStatus always reports
 * INACTIVE.
 */
package com.dorvovan.mdbservice.command;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.log.LogHelper;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.Frame;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;

public class ResetHandler implements CommandHandler {

    @Override
    public void setup(Frame request, PaymentCallback callback, CompletionCallback notify, DeviceStatus status) {

    }

    @Override
    public boolean accepts(byte command) {
        return (command & 0x0F) == 0;
    }

    @Override
    public byte[] handle() {
        StatusFlags.getInstance().setInitDone(false);

        TransactionState.getInstance().reset();

        FlagStore.getInstance().resetFlags();

        MessageBuilder.setStartTime(System.currentTimeMillis());

        byte[] result;
        // With getRespondAckFirst false, JustResetSent is set even if only a zero byte goes out, so
        // VendHandler does not send its own reset request afterwards.
        if (DeviceConfig.getInstance().getRespondAckFirst()) {
            result = new byte[]{0};
        } else {
            FlagStore.getInstance().setJustResetSent(true);
            if (DeviceConfig.getInstance().getRespondInSp()) {
                LogHelper.logInfo("[*RESPOND JUST RESET IN SP]");
                result = new byte[]{0};
            } else {
                LogHelper.logInfo("[*CMD RESET,CALL JUST RESET]");
                result = MessageBuilder.buildJustResetRequest();
            }
        }
        return result;
    }

    @Override
    public DeviceStatus getStatus() {
        return DeviceStatus.INACTIVE;
    }
}
