/*
 * Set-up shared by the service tests: binds MdbService as the start does, plays script lines through
 * MdbStart (calls over the AIDL codes, VMC bytes on the MDB port stand-in) and waits for the lines
 * the start prints. After each test the service is closed and the singletons it keeps are reset.
 */
package com.dorvovan.mdbservice;

import android.os.IBinder;

import com.dorvovan.mdbservice.command.FlagStore;
import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.mdbservice.state.DeviceConfig;
import com.dorvovan.mdbservice.state.FeatureFlags;
import com.dorvovan.mdbservice.state.MdbSession;
import com.dorvovan.mdbservice.state.RetryCounter;
import com.dorvovan.mdbservice.state.StatusFlags;
import com.dorvovan.mdbservice.state.TransactionState;
import com.dorvovan.mdbservice.support.HandlerThreadHolder;
import com.dorvovan.mdbservice.support.PreferenceStore;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public abstract class MdbTestBase {

    static final String FIRMWARE = Ddi.firmwareVersion;
    static final String PARAMS = "\"countryCode\":\"0840\",\"scaleFactor\":1,\"decimalPlaces\":2,\"responseTime\":5,\"logLevel\":0";

    IBinder service;
    MdbSerialPortDriver port;
    final MdbStart.Client client = new MdbStart.Client();
    private final int[] marks = new int[2];

    @Before
    public void bindService() {
        MdbStart.seen.clear();
        service = MdbStart.bind();
        port = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getMdbSerialPortDriver();
    }

    @After
    public void resetService() throws Exception {
        MdbStart.call(service, 3);
        HandlerThreadHolder.getInstance().getCallbackThread().quitSafely();
        HandlerThreadHolder.getInstance().getWorkerThread().quitSafely();
        for (Class<?> c : new Class<?>[]{DeviceConfig.class, StatusFlags.class, TransactionState.class, FlagStore.class,
                FeatureFlags.class, RetryCounter.class, MdbSession.class, PreferenceStore.class, APIProxy.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field firmware = MessageBuilder.class.getDeclaredField("firmwareVersion");
        firmware.setAccessible(true);
        firmware.set(null, "");
        MessageBuilder.setSessionEnabled(true);
        MessageBuilder.setLastPollTime(0);
        MessageBuilder.setStartTime(0);
        Ddi.firmwareVersion = FIRMWARE;
        Ddi.lastGeneralCmd = 0;
    }

    /** queryStatus with the usual parameters and the given extra ones (",\"key\":value..."). */
    static String init(String extra) {
        return "queryStatus {" + PARAMS + extra + "}";
    }

    void run(String... lines) throws Exception {
        for (String line : lines) {
            MdbStart.step(service, client, port, line);
        }
    }

    /** Callbacks, init at this feature level, start, and the VMC resets, sets up and enables the reader. */
    void enable(int level, String extra) throws Exception {
        run("registerCallbacks", init(",\"readerFeatureLevel\":" + level + extra), "start", "vmc 10", "vmc 11 00 0" + level + " 10 10 00");
        expect("<- onDataReceived(3, 0" + level + ")");
        run("vmc 11 01 01 F4 00 0A");
        expect("<- onDataReceived(2, 00)");
        run("vmc 14 01");
        expect("<- onStateChanged(3)");
    }

    /**
     * Waits until these lines have been printed, each after the ones expected before it. MDB writes
     * are printed as the port is read, so they are ordered among themselves, callbacks likewise.
     */
    void expect(String... lines) throws Exception {
        for (String line : lines) {
            int kind = line.startsWith("MDB>") ? 0 : 1;
            long end = System.currentTimeMillis() + 5000;
            List<String> seen;
            while (!(seen = seen()).subList(marks[kind], seen.size()).contains(line)) {
                if (System.currentTimeMillis() > end) {
                    fail("no \"" + line + "\" in " + seen);
                }
                MdbStart.drain(port, 50);
            }
            marks[kind] += seen.subList(marks[kind], seen.size()).indexOf(line) + 1;
        }
    }

    /** Runs these lines and fails if any callback or MDB write comes back. */
    void runQuietly(String... lines) throws Exception {
        int from = MdbStart.seen.size();
        run(lines);
        MdbStart.drain(port, 300);
        for (String line : seen().subList(from, MdbStart.seen.size())) {
            if (line.startsWith("<-") || line.startsWith("MDB> ") && line.length() > 5) {
                fail("unexpected " + line);
            }
        }
    }

    static List<String> seen() {
        return new ArrayList<>(MdbStart.seen);
    }
}
