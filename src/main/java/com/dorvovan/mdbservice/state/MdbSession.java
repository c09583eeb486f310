/*
 * Keeps two callback objects, a payment callback and an age-verification callback, in one shared
 * instance so any part of the service can reach them. Both start null and stay null until set, so
 * readers must check them before calling.
 */
package com.dorvovan.mdbservice.state;

import com.dorvovan.mdbservice.AgeVerificationCallback;
import com.dorvovan.mdbservice.PaymentCallback;

public class MdbSession {
    private static volatile MdbSession instance;
    public static MdbSession getInstance() {
        if (instance == null) {
            synchronized (MdbSession.class) {
                if (instance == null) {
                    instance = new MdbSession();
                }
            }
        }
        return instance;
    }

    private PaymentCallback paymentCallback = null;
    private AgeVerificationCallback listener = null;

    public AgeVerificationCallback getListener() { return listener; }
    public void setListener(AgeVerificationCallback listener) {
        this.listener = listener;
    }
    public void setPaymentCallback(PaymentCallback paymentCallback) { this.paymentCallback = paymentCallback; }
    public PaymentCallback getPaymentCallback() { return paymentCallback; }
}
