/*
 * Contract for a device link: connect, send payments with or without a completion listener, report
 * an int state, and close.
 */
package com.dorvovan.mdbservice.device;

import com.dorvovan.mdbservice.CompletionCallback;
import com.dorvovan.mdbservice.PaymentCallback;

public interface DeviceChannel {
    void connect();
    void send(PaymentCallback paymentCallback);
    void sendWithListener(PaymentCallback paymentCallback, CompletionCallback listener);
    int getState();
    void close();
}
