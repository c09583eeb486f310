/*
 * The platform as the MDB service uses it: queryStatus on a UN20 whose core firmware is
 * older than assets/version.txt hands the bundled firmware to the platform's updateFirmware.
 */
package com.dorvovan.mdbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;

import com.dorvovan.mdbservice.support.AssetFileUtil;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.xgd.sytadex.SystemServiceApp;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Collections;
import java.util.stream.Collectors;

public class MdbFirmwareUpdateTest extends MdbTestBase {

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
        run("registerCallbacks", "queryStatus {\"countryCode\":\"0840\"}");
        expect("= -1003");
        assertEquals(Collections.singletonList("<- onFailure(-1)"),
                seen().stream().filter(line -> line.startsWith("<- onFailure")).collect(Collectors.toList()));
        for (int i = 0; i < 100 && host.systemUpdatePath == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(new File(Environment.getExternalStorageDirectory(), "V5FCR00S240101001.zip").getPath(),
                host.systemUpdatePath);
    }

    @Test
    public void eachAssetNameReadsItsOwnText() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotEquals("V5FCR00S240101001\n", AssetFileUtil.readAssetText(app, "V5FCR00S240101001.zip"));
        assertEquals("V5FCR00S240101001\n", AssetFileUtil.readAssetText(app, "version.txt"));
    }
}
