/*
 * The service's basic calls, through the bound service and the MDB port: init, callbacks and start,
 * a VMC link session, uptime, clearState, close and init again; the client's callbacks over
 * their binder codes, and the crash handler.
 */
package com.dorvovan.mdbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvovan.mdbservice.constant.DeviceStatus;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LinkTest extends MdbTestBase {

    @Test
    public void queryStatusChecksItsParameters() throws Exception {
        // A UN20 whose core firmware is not older than the bundled one needs no update, so init goes on.
        ShadowSystemProperties.override("ro.xgd.type", "UN20");
        Ddi.firmwareVersion = "V5FCR00S250627038";
        run(init(",\"countryCode\":\"08\""), init(",\"readerFeatureLevel\":4"), init(",\"logLevel\":7"),
                init(",\"monetaryFormat\":2"), "queryStatus", init(""), init(""));
        expect("= -1002", "= -1002", "= -1002", "= -1002", "= -1002", "= 0", "= -1003");
        assertEquals(0x6C70, Ddi.lastGeneralCmd);
    }

    @Test
    public void startRunsTheReadLoopOnlyWithACallback() throws Exception {
        runQuietly(init(""), "start", "vmc 12", "registerCallbacks", "unregisterCallbacks", "start");
        // A payment callback without a completion callback registers the payment callback alone.
        MdbStart.call(service, 5, client.payment, null);
        run("start");
        expect("MDB> AA 55 AA F2 04 00 00 01 00", "<- onStateChanged(1)");
    }

    @Test
    public void rawRepliesOnAnOlderUn20() throws Exception {
        // Core firmware before the connected link: replies go out raw, a lone ACK is written and the
        // reply to a SETUP waits for the next POLL.
        ShadowSystemProperties.override("ro.xgd.type", "UN20");
        Ddi.firmwareVersion = "V5FCR00S240301001";
        run("registerCallbacks", init(",\"readerFeatureLevel\":1,\"respondAckFirst\":true"), "start", "vmc 10");
        expect("MDB> 01 00", "<- onStateChanged(1)");
        run("vmc 12");
        expect("MDB> 00 00 01 00");
        run("ack", "vmc 11 00 03 10 10 00");
        expect("<- onDataReceived(3, 01)", "MDB> 01 00");
        run("ack", "vmc 12");
        expect("MDB> 00 01 00 01 00 08 00 40 00 01 00 02 00 05 00 00 01 52");
    }

    @Test
    public void linkSession() throws Exception {
        run("registerCallbacks", init(",\"readerFeatureLevel\":1,\"respondAckFirst\":true"), "start", "vmc 12");
        expect("MDB> AA 55 AA F2 04 00 00 01 00", "<- onStateChanged(1)");
        run("vmc 10");
        expect("MDB> AA 55 AA F2 04 00 00 01 00");
        run("vmc 11 00 03 10 10 00");
        expect("<- onDataReceived(3, 01)", "MDB> AA 55 AA F2 12 00 01 00 01 00 08 00 40 00 01 00 02 00 05 00 00 01 52");
        run("vmc 11 01 00 64 00 0A");
        expect("<- onDataReceived(0, 0064)", "<- onDataReceived(1, 000A)", "<- onDataReceived(2, 00)");
        run("vmc 17 00 55 4E 49 30 30 30 30 30 30 30 30 30 30 31 32 56 4D 43 2D 31 20 20 20 20 20 20 20 01 00");
        expect("<- onStatus(UNI, VMC-1       )", "<- onDetail(UNI, VMC-1       , 0100)", "<- onStateChanged(2)",
                "MDB> AA 55 AA F2 3E 00 09" + " 00 20".repeat(15) + " 00 55 00 4E 00 32 00 30" + " 00 20".repeat(8)
                        + " 00 00 00 01 01 EF");
        run("vmc 14 01");
        expect("<- onStateChanged(3)");
        run("vmc 14 00");
        expect("<- onStateChanged(2)");
        run("vmc 14 01");
        expect("<- onStateChanged(3)");
        runQuietly("vmc 12");
    }

    @Test
    public void uptimeClearStateCloseAndInitAgain() throws Exception {
        long before = System.currentTimeMillis();
        run("registerCallbacks", init(""), "start", "vmc 12");
        expect("MDB> AA 55 AA F2 04 00 00 01 00");
        long uptime = MdbStart.call(service, 9).readLong();
        assertTrue(uptime >= before && uptime <= System.currentTimeMillis());
        runQuietly("clearState", "close", "vmc 10");
        run(init(""), "start", "vmc 10");
        expect("= 0", "MDB> AA 55 AA F2 04 00 00 01 00");
    }

    @Test
    public void callbacksReachARemoteClientOverTheirCodes() throws Exception {
        PaymentCallback payment = PaymentCallback.Stub.asInterface(remote(client.payment.asBinder()));
        assertEquals(0, payment.onPayment(1, "100", "0840"));
        payment.onRawData(new byte[]{1, 2});
        CompletionCallback.CompletionStub.asInterface(remote(client.completion.asBinder())).onComplete(5, true, "ok");
        AgeVerificationCallback.AgeVerificationStub.asInterface(remote(client.age.asBinder())).onVerificationResult(18);
        expect("<- onPayment(1, 100, 0840)", "<- onRawData(0102)", "<- onComplete(5, true, ok)", "<- onVerificationResult(18)");
    }

    /** The client's binder as another process sees it: no local interface, calls go through transact. */
    static IBinder remote(IBinder client) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return client.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void crashTellsTheClientAndHandsOnToTheWrappedHandler() throws Exception {
        run("registerCallbacks");
        List<Throwable> handedOn = new ArrayList<>();
        RuntimeException crash = new RuntimeException("crash");
        new CrashHandler((thread, e) -> handedOn.add(e)).uncaughtException(Thread.currentThread(), crash);
        expect("<- onStateChanged(" + DeviceStatus.PROCESS_ON_DESTROY.ordinal() + ")");
        assertEquals(Collections.singletonList(crash), handedOn);
    }
}
