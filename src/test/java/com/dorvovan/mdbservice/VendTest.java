/*
 * Vend sessions and the payment app's reports, through the bound service and the MDB port (connected
 * mode: AA 55 AA F2 prefix, and each report answered by a virtual POLL).
 */
package com.dorvovan.mdbservice;

import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbLogLevelEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Each test starts from the service bound in MdbTestBase. Every MDB write checked below has a
 * length byte, then one pair per MDB byte: 00 before each data byte and 01 before the closing
 * checksum.
 */
public class VendTest extends MdbTestBase {

    /**
     * FUNDS is hex, so 01F4 is 500. It goes out in BEGIN SESSION as 03 01 F4 with checksum
     * 03+01+F4 = F8.
     */
    static final String BEGIN = "applyConfig {\"TYPE\":3,\"FUNDS\":\"01F4\"}";

    @Test
    public void paidVend() throws Exception {
        enable(1, "");
        run(BEGIN);
        expect("<- onComplete(3, true, success)", "MDB> AA 55 AA F2 08 00 03 00 01 00 F4 01 F8");
        // VEND REQUEST for price 0096 (150) and item 000C (12), reported as onPayment(0, 150, 12).
        run("vmc 13 00 00 96 00 0C");
        expect("<- onPayment(0, 150, 12)", "<- onStateChanged(5)");
        // TRADE_RESULT 1 approves the vend: VEND APPROVED 05 carries 0096, and the checksum is
        // 05+00+96 = 9B.
        run("applyConfig {\"TYPE\":0,\"TRADE_RESULT\":1,\"TRANS_RESULT_AMOUNT\":\"150\"}");
        expect("<- onComplete(0, true, success)", "MDB> AA 55 AA F2 08 00 05 00 00 00 96 01 9B");
        run("vmc 13 02 00 0C");
        expect("<- onCodeReceived(0)",
                "<- onMessage({\"itemSlot\":12,\"itemInfo\":[{\"itemAmount\":\"150\",\"paymentMethod\":3}],\"vendStatus\":true,\"machineStatus\":0})");
        // SESSION COMPLETE is answered with END SESSION 07, and the next POLL returns the reader
        // to state 3.
        run("vmc 13 04");
        expect("MDB> AA 55 AA F2 04 00 07 01 07");
        run("vmc 12");
        expect("<- onCodeReceived(3)", "<- onStateChanged(3)");
    }

    @Test
    public void paidVendWith32BitAmounts() throws Exception {
        // At level 3 with monetaryFormat 1, the EXPANSION option bits 00000002 come before the
        // four-byte SETUP prices 00002710 (10000) and 0000000A (10), which are passed on as hex
        // strings.
        run("registerCallbacks", init(",\"readerFeatureLevel\":3,\"monetaryFormat\":1"), "start", "vmc 10",
                "vmc 11 00 03 10 10 00", "vmc 17 04 00 00 00 02", "vmc 11 01 00 00 27 10 00 00 00 0A");
        expect("<- onDataReceived(0, 00002710)", "<- onDataReceived(1, 0000000A)");
        run("vmc 14 01", "applyConfig {\"TYPE\":3,\"FUNDS\":\"000003E8\"}");
        // Funds 000003E8 (1000) take four bytes here, and 08 40 matches the countryCode 0840. The
        // checksum keeps only the low byte of 03+03+E8+65+6E+08+40 = 209.
        expect("MDB> AA 55 AA F2 26 00 03 00 00 00 00 00 03 00 E8" + " 00 00".repeat(7)
                + " 00 65 00 6E 00 08 00 40 00 00 00 00 01 09");
        run("vmc 13 00 00 00 01 2C 00 07");
        expect("<- onPayment(0, 300, 7)");
        run("applyConfig {\"TYPE\":0,\"TRADE_RESULT\":1,\"TRANS_RESULT_AMOUNT\":\"300\"}");
        // The four-byte price 0000012C (300) is approved with checksum 05+01+2C = 32.
        expect("MDB> AA 55 AA F2 0C 00 05 00 00 00 00 00 01 00 2C 01 32");
        run("vmc 13 02 00 07");
        expect("<- onMessage({\"itemSlot\":7,\"itemInfo\":[{\"itemAmount\":\"300\",\"paymentMethod\":3}],\"vendStatus\":true,\"machineStatus\":0})");
    }

    @Test
    public void deniedAndCancelledVend() throws Exception {
        enable(1, "");
        run(BEGIN, "vmc 13 00 00 96 00 0C");
        expect("<- onPayment(0, 150, 12)");
        // TRADE_RESULT 2 denies with VEND DENIED 06, yet the session stays open for the next
        // request.
        run("applyConfig {\"TYPE\":0,\"TRADE_RESULT\":2,\"TRANS_RESULT_AMOUNT\":\"150\"}");
        expect("<- onComplete(0, true, success)", "MDB> AA 55 AA F2 04 00 06 01 06");
        run("vmc 13 00 00 64 00 0D");
        expect("<- onPayment(0, 100, 13)");
        // VEND CANCEL on the pending 100 gives code 2 and vendStatus false, and VEND DENIED is
        // sent again.
        run("vmc 13 01");
        expect("<- onCodeReceived(2)",
                "<- onMessage({\"itemSlot\":13,\"itemInfo\":[{\"itemAmount\":\"100\",\"paymentMethod\":3}],\"vendStatus\":false,\"machineStatus\":0})",
                "MDB> AA 55 AA F2 04 00 06 01 06");
    }

    @Test
    public void sessionCancelRequestAndReaderCancel() throws Exception {
        enable(1, "");
        run(BEGIN, "applyConfig {\"TYPE\":4}");
        expect("<- onComplete(4, true, success)", "MDB> AA 55 AA F2 04 00 04 01 04");
        // A VMC READER CANCEL ends the session with onSessionClosed and CANCELLED 08.
        run("vmc 14 02");
        expect("<- onSessionClosed()", "MDB> AA 55 AA F2 04 00 08 01 08");
    }

    @Test
    public void cashSale() throws Exception {
        enable(1, ",\"supportCashSale\":true");
        // CASH SALE of 00C8 (200) for item 0102 (258) is reported as payment type 1 and
        // paymentMethod 2, with no session begun.
        run("vmc 13 05 00 C8 01 02");
        expect("<- onPayment(1, 200, 258)",
                "<- onMessage({\"itemSlot\":258,\"itemInfo\":[{\"itemAmount\":\"200\",\"paymentMethod\":2}],\"vendStatus\":true,\"machineStatus\":0})");
    }

    @Test
    public void revalueAsConfigured() throws Exception {
        enable(2, ",\"revalueApproved\":true");
        run(BEGIN);
        // At level 2, BEGIN SESSION adds seven zero bytes, so the checksum stays F8.
        expect("MDB> AA 55 AA F2 16 00 03 00 01 00 F4" + " 00 00".repeat(7) + " 01 F8");
        run("vmc 15 01");
        // REVALUE LIMIT REQUEST returns 01F4, the session's 500. The sum 0F+01+F4 = 104 wraps to
        // checksum 04.
        expect("MDB> AA 55 AA F2 08 00 0F 00 01 00 F4 01 04");
        // Revalues of 0064 (100) and then 0032 (50) are each approved with 0D, 150 in all.
        run("vmc 15 00 00 64");
        expect("MDB> AA 55 AA F2 04 00 0D 01 0D");
        run("vmc 15 00 00 32");
        expect("MDB> AA 55 AA F2 04 00 0D 01 0D");
        // The 1.50 revalued is taken off the 4.00 vend; the cancel reports the 4.00 asked for.
        run("vmc 13 00 01 90 00 03");
        // 0190 is 400, and 400 less the 150 revalued gives 250.
        expect("<- onPayment(0, 250, 3)");
        run("vmc 13 01");
        expect("<- onMessage({\"itemSlot\":3,\"itemInfo\":[{\"itemAmount\":\"400\",\"paymentMethod\":3}],\"vendStatus\":false,\"machineStatus\":0})");
        // After a fresh queryStatus without revalueApproved, the same revalue of 100 is denied
        // with 0E.
        run("close", init(",\"readerFeatureLevel\":2"), "start", "vmc 15 00 00 64");
        expect("MDB> AA 55 AA F2 04 00 0E 01 0E");
    }

    @Test
    public void otherReports() throws Exception {
        enable(1, "");
        run("applyConfig {\"TYPE\":1,\"FUNDS\":\"0096\",\"ITEMNUMBER\":12,\"ITEMOPTION\":0}");
        // TYPE 1 is refused to the app, but its report still goes out. 14+FF+FE+4×FF+01 = 60E
        // leaves checksum 0E.
        expect("<- onComplete(1, false, don't support)", "MDB> AA 55 AA F2 22 00 14 00 FF 00 FE" + " 00 FF".repeat(4)
                + " 00 00".repeat(4) + " 00 01" + " 00 00".repeat(4) + " 01 0E");
        run("applyConfig {\"TYPE\":7,\"USER_DEFINED_DATA\":\"HELLO\"}");
        // HELLO is sent as its bytes after FF. FF+48+45+4C+4C+4F = 273 gives checksum 73.
        expect("<- onComplete(7, false, don't support)", "MDB> AA 55 AA F2 0E 00 FF 00 48 00 45 00 4C 00 4C 00 4F 01 73");
        run("applyConfig {\"TYPE\":2}", "applyConfig {\"TYPE\":10,\"MDB_LOG_LEVEL\":1}");
        expect("<- onComplete(2, false, don't support)", "<- onComplete(10, true, success)");
        // MDB_LOG_LEVEL 1 maps to MDB_LOG_LEVEL_ALL on the port, while 2 is refused as a parameter
        // error.
        assertEquals(MdbLogLevelEnum.MDB_LOG_LEVEL_ALL, port.getLogLevel());
        run("applyConfig {\"TYPE\":10,\"MDB_LOG_LEVEL\":2}");
        expect("<- onComplete(10, false, parameter error)");
        runQuietly("applyConfig {\"TYPE\":5}", "applyConfig {\"TYPE\":11}");
        run("applyConfig {\"TYPE\":6}");
        // TYPE 6 sends JUST RESET 00 and drops the reader to state 1.
        expect("<- onComplete(6, true, success)", "MDB> AA 55 AA F2 04 00 00 01 00", "<- onStateChanged(1)");
    }

    @Test
    public void commandsAndReportsOutOfTurn() throws Exception {
        run("registerCallbacks", init(",\"readerFeatureLevel\":1"), "start", "vmc 10");
        expect("<- onStateChanged(1)");
        // Before the reader is enabled no session begins or is cancelled, and a vend request is only acknowledged.
        run(BEGIN, "applyConfig {\"TYPE\":4}");
        expect("<- onComplete(3, false, Cashless device in the INACTIVE status)",
                "<- onComplete(4, false, Cashless device in the INACTIVE status isInSession:false)");
        runQuietly("vmc 13 00 00 96 00 0C");
        // READER ENABLE with no SETUP prices seen asks the VMC to reset.
        run("vmc 11 00 01 10 10 00", "vmc 14 01");
        // The READER CONFIG data carries feature level 01, currency 0840, scale 01, decimals 02
        // and response time 05 from PARAMS, with checksum 52.
        expect("MDB> AA 55 AA F2 12 00 01 00 01 00 08 00 40 00 01 00 02 00 05 00 00 01 52", "<- onFailure(1010)",
                "MDB> AA 55 AA F2 04 00 00 01 00");
        run("vmc 11 01 01 F4 00 0A", "vmc 14 01");
        expect("<- onStateChanged(3)");
        // Prices while enabled and a trade result with no vend pending are ignored.
        runQuietly("vmc 11 01 01 F4 00 0A", "applyConfig {\"TYPE\":0,\"TRADE_RESULT\":2,\"TRANS_RESULT_AMOUNT\":\"150\"}");
    }

    @Test
    public void sessionNeverCompletedEndsAfterWaitEndSessionTm() throws Exception {
        enable(1, ",\"waitEndSessionTm\":5");
        run(BEGIN, "vmc 13 00 00 96 00 0C");
        expect("<- onPayment(0, 150, 12)", "<- onStateChanged(5)");
        // Back-dating the start by 5.1 s puts it just past the waitEndSessionTm of 5.
        MessageBuilder.setStartTime(System.currentTimeMillis() - 5100);
        // The first timeout denies the pending vend as if TRADE_RESULT 2 had come, and the app
        // sees onComplete(0, true, success).
        run("vmc 12", "vmc 12");
        expect("<- onComplete(0, true, success)", "MDB> AA 55 AA F2 04 00 06 01 06");
        MessageBuilder.setStartTime(System.currentTimeMillis() - 5100);
        // A second timeout ends the session: the vend is reported failed and END SESSION 07 goes
        // out.
        run("vmc 12");
        expect("<- onMessage({\"itemSlot\":12,\"itemInfo\":[{\"itemAmount\":\"150\",\"paymentMethod\":3}],\"vendStatus\":false,\"machineStatus\":0})",
                "MDB> AA 55 AA F2 04 00 07 01 07");
    }
}
