/*
 * Contract for a device link: init, start serving a payment callback and a completion listener,
 * stop, tell the payment callback that the service needs a restart, and close.
 */
package com.dorvovan.mdbservice.device;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;

public interface DeviceChannel {
    void stop();
    void notifyNeedRestartService(PaymentCallback paymentCallback);
    void start(PaymentCallback paymentCallback, CompletionCallback listener);
    int init();
    void close();
}
