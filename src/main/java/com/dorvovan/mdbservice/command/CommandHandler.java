package com.dorvovan.mdbservice.command;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;
import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.dorvovan.mdbservice.state.Frame;

/**
 * This object represent the Handler of VMC command
 */
public interface CommandHandler {
    /**
     * Set up a Command.
     * @param command Command Frame
     * @param callback Payment Callback
     * @param vmcCallback Vmc Callback
     * @param status Device Status
     */
    public void setup(Frame command, PaymentCallback callback, CompletionCallback vmcCallback, DeviceStatus status);

    /**
     * If current Handler can Handle this command or not.
     * @param command command
     * @return true/false
     */
    public boolean accepts(byte command);

    /**
     * Business Process of this Command
     * @return return byte array to MCU
     */
    public byte[] handle();

    /**
     * Session Status
     * @return status of Handler
     */
    public DeviceStatus getStatus();


}
