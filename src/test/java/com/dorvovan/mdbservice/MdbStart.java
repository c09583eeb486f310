/*
 * The start: runs MdbService in Robolectric as its host. App and the service are created as
 * Android creates them, the service is bound as a payment app binds it, and the VMC end of the MDB
 * port stand-in is played from the script named by -Dscript. Every return value, callback and byte
 * written to the MDB port is printed. Script lines:
 *   queryStatus <json> | registerCallbacks | unregisterCallbacks | start | applyConfig <json>
 *   registerAge | unregisterAge | getUptime | clearState | close   (calls of the payment app)
 *   vmc <hex bytes>   a VMC command (the checksum is added)     ack   the VMC acknowledges
 *   wait <ms>         model <name>   firmware <version>   (the device the service runs on)
 */
package com.dorvovan.mdbservice;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.xgd.sytadex.SystemServiceApp;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MdbStart {

    /** Every line printed, in order (the tests read it). */
    static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    static void out(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
        seen.add(line);
    }

    /** The payment app's callbacks: each call is printed. */
    static class Client {
        final PaymentCallback payment = new PaymentCallback.Stub() {
            public IBinder asBinder() { return this; }
            public void onCodeReceived(int code) { out("<- onCodeReceived(" + code + ")"); }
            public void onDataReceived(int len, byte[] data) { out("<- onDataReceived(" + len + ", " + ByteUtils.byteArray2HexString(data) + ")"); }
            public void onMessage(String message) { out("<- onMessage(" + message + ")"); }
            public int onPayment(int type, String amount, String item) { out("<- onPayment(" + type + ", " + amount + ", " + item + ")"); return 0; }
            public void onRawData(byte[] data) { out("<- onRawData(" + ByteUtils.byteArray2HexString(data) + ")"); }
            public void onSessionClosed() { out("<- onSessionClosed()"); }
            public void onStateChanged(int state) { out("<- onStateChanged(" + state + ")"); }
        };
        final CompletionCallback completion = new CompletionCallback.CompletionStub() {
            public IBinder asBinder() { return this; }
            public void onComplete(int type, boolean success, String message) { out("<- onComplete(" + type + ", " + success + ", " + message + ")"); }
            public void onDetail(String key, String value, String sequence) { out("<- onDetail(" + key + ", " + value + ", " + sequence + ")"); }
            public void onFailure(int reason) { out("<- onFailure(" + reason + ")"); }
            public void onStatus(String event, String data) { out("<- onStatus(" + event + ", " + data + ")"); }
        };
        final AgeVerificationCallback age = new AgeVerificationCallback.AgeVerificationStub() {
            public IBinder asBinder() { return this; }
            public void onVerificationResult(int value) { out("<- onVerificationResult(" + value + ")"); }
        };
    }

    /** Calls the service over its AIDL codes, as a payment app's proxy does; returns the reply. */
    static Parcel call(IBinder service, int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorvovan.mdbservice.IMdbServiceAidl");
        for (Object arg : args) {
            if (arg instanceof IBinder || arg == null) {
                data.writeStrongBinder((IBinder) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        service.transact(code, data, reply, 0);
        data.recycle();
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    /** Runs one script line against the bound service and the MDB port; prints what comes back. */
    static void step(IBinder service, Client client, MdbSerialPortDriver port, String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        out("> " + line.trim());
        switch (parts[0]) {
            case "queryStatus": out("= " + call(service, 1, arg).readInt()); break;
            case "start": call(service, 2); break;
            case "close": out("= " + call(service, 3).readInt()); break;
            case "applyConfig": call(service, 4, arg); break;
            case "registerCallbacks": call(service, 5, client.payment, client.completion); break;
            case "unregisterCallbacks": call(service, 6, client.payment, client.completion); break;
            case "unregisterAge": call(service, 7, client.age); break;
            case "registerAge": call(service, 8, client.age); break;
            case "getUptime": out("= " + call(service, 9).readLong()); break;
            case "clearState": call(service, 10); break;
            case "vmc": port.vmcSend(ByteUtils.hexString2ByteArray(arg.replace(" ", ""))); break;
            case "ack": port.vmcAck(); break;
            case "wait": Thread.sleep(Long.parseLong(arg)); break;
            case "model": ShadowSystemProperties.override("ro.xgd.type", arg); break;
            case "firmware": Ddi.firmwareVersion = arg; break;
            default: out("? unknown line"); return;
        }
        drain(port, 300);
    }

    /** Prints each write to the MDB port until none comes for waitMs. */
    static void drain(MdbSerialPortDriver port, long waitMs) throws InterruptedException {
        for (byte[] w; (w = port.takeWrite(waitMs)) != null; ) {
            out("MDB> " + ByteUtils.byteArray2HexStringWithSpace(w).trim());
        }
    }

    /** Creates App and MdbService as Android does and binds the service as a payment app does. */
    static IBinder bind() {
        return Robolectric.buildService(MdbService.class).create().get()
                .onBind(new Intent(RuntimeEnvironment.getApplication(), MdbService.class));
    }

    @Test
    public void run() throws Exception {
        // The terminal's system-service app (the SDK's platform binds it) and its mounted storage.
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                "com.xgd.sytadex", "com.xgd.sytadex.SystemServiceApp"), new SystemServiceApp(RuntimeEnvironment.getApplication()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IBinder service = bind();
        MdbSerialPortDriver port = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getMdbSerialPortDriver();
        Client client = new Client();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                step(service, client, port, line);
            }
        }
    }
}
