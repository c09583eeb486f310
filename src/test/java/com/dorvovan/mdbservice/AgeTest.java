/*
 * Age verification, through the bound service and the MDB port: the age callback over AIDL codes 8
 * (register) and 7 (unregister), the device commands 0x68-0x6F switched by the payment app, the
 * verification request and the status the next age POLL reports.
 */
package com.dorvovan.mdbservice;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class AgeTest extends MdbTestBase {

    static final String ON = "applyConfig {\"TYPE\":8,\"USER_DEFINED_DATA\":true}";
    static final String ASK_18 = "vmc 6F FF 05 00 12 00 00 00 00 00";
    static final String STATUS = "vmc 6F FF 06 00 00 00 00 00 00 00";

    /** Reader enabled, age verification on, a session begun, and the VMC asks for age 18. */
    void askAge() throws Exception {
        enable(1, "");
        run(ON, "vmc 6A", "applyConfig {\"TYPE\":3,\"FUNDS\":\"01F4\"}", ASK_18);
        expect("MDB> 00 00 01 00", "<- onStateChanged(4)", "MDB> 00 FF 00 05 00 06 00 01 00 44 00 52 00 41 00 56 00 50 01 88");
    }

    @Test
    public void ageCommandsOnlyWhileSupported() throws Exception {
        enable(1, "");
        runQuietly("vmc 68", "vmc 6A");
        run(ON, "vmc 68");
        expect("<- onComplete(8, true, success)", "MDB> 01 00");
        run("applyConfig {\"TYPE\":8,\"USER_DEFINED_DATA\":false}");
        expect("<- onComplete(8, true, success)");
        runQuietly("vmc 6A");
    }

    @Test
    public void ageDeviceCommands() throws Exception {
        enable(1, "");
        run(ON, "vmc 68", "vmc 6A");
        expect("MDB> 01 00", "MDB> 00 00 01 00");
        run("vmc 69 00 01 00 00 00");
        expect("MDB> 00 01 00 01 00 08 00 40 00 01 00 02 00 05 00 00 01 52");
        run("vmc 6F 00 55 4E 49 30 30 30 30 30 30 30 30 30 30 31 32 56 4D 43 2D 31 20 20 20 20 20 20 20 01 00");
        expect("MDB> 00 09" + " 00 20".repeat(15) + " 00 55 00 4E 00 32 00 30" + " 00 20".repeat(8) + " 00 00 00 03 01 F1");
    }

    @Test
    public void verificationRequestReachesTheRegisteredCallbackAndItsResultIsPolled() throws Exception {
        run("registerAge");
        askAge();
        run(STATUS);
        expect("<- onVerificationResult(18)", "MDB> 01 00");
        run("applyConfig {\"TYPE\":9,\"USER_DEFINED_DATA\":1}", "vmc 6A");
        expect("<- onComplete(9, true, success)", "<- onComplete(9, true, success)",
                "MDB> 00 FF 00 06 00 07 00 1E 00 10 00 44 00 52 00 41 00 56 00 53 01 BA");
        // The status request reports the result once more; unregistered, the callback is not asked again.
        run("unregisterAge", STATUS);
        expect("MDB> 00 FF 00 06 00 07 00 1E 00 10 00 44 00 52 00 41 00 56 00 53 01 BA");
        run(STATUS);
        expect("MDB> 01 00");
        assertEquals(1, Collections.frequency(seen(), "<- onVerificationResult(18)"));
    }

    @Test
    public void verificationRequestWithoutCallbackKeepsTheLoop() throws Exception {
        askAge();
        run(STATUS, "vmc 12");
        expect("MDB> 01 00");
        run("vmc 14 02");
        expect("<- onSessionClosed()", "MDB> AA 55 AA F2 04 00 08 01 08");
    }
}
