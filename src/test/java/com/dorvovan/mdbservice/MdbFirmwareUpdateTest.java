/*
 * Job 3 of the platform as the MDB service joins it: queryStatus on a UN20 whose core firmware is
 * older than assets/version.txt hands the bundled firmware to the platform's updateFirmware.
 */
package com.dorvovan.mdbservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.IBinder;

import com.dorvovan.mdbservice.protocol.MessageBuilder;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.xgd.sytadex.SystemServiceApp;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MdbFirmwareUpdateTest {

    /** The core firmware version is read once and kept; the next test reads the device again. */
    @After
    public void restoreFirmware() throws Exception {
        Ddi.firmwareVersion = "V5FCR00S250627038";
        forgetFirmwareVersion();
    }

    private static void forgetFirmwareVersion() throws Exception {
        Field cached = MessageBuilder.class.getDeclaredField("firmwareVersion");
        cached.setAccessible(true);
        cached.set(null, "");
    }

    @Test
    public void queryStatusOnAnOutdatedCoreUpdatesTheFirmware() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemServiceApp host = new SystemServiceApp(app);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.xgd.sytadex", "com.xgd.sytadex.SystemServiceApp"), host);
        Platform platform = APIProxy.getDeviceEngine(app).getPlatform();
        platform.initPlatform(result -> { });
        assertEquals(-2, platform.updateFirmware(new File(app.getCacheDir(), "gone.zip").getPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowSystemProperties.override("ro.xgd.type", "UN20");
        Ddi.firmwareVersion = "V5FCR00S231201001";
        forgetFirmwareVersion();
        MdbService service = Robolectric.buildService(MdbService.class).create().get();
        final List<Integer> failures = new ArrayList<>();
        service.completionCallback = new CompletionCallback.CompletionStub() {
            public IBinder asBinder() { return this; }
            public void onComplete(int type, boolean success, String message) { }
            public void onDetail(String key, String value, String sequence) { }
            public void onFailure(int reason) { failures.add(reason); }
            public void onStatus(String event, String data) { }
        };
        assertEquals(-1003, ((MdbServiceBinder) service.onBind(null)).queryStatus("{\"countryCode\":\"0840\"}"));
        assertEquals(Collections.singletonList(-1), failures);
        for (int i = 0; i < 100 && host.systemUpdatePath == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(new File(Environment.getExternalStorageDirectory(), "V5FCR00S240101001.zip").getPath(),
                host.systemUpdatePath);
    }
}
