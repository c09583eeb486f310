/*
 * The platform jobs through APIProxy's engine, PlatformImpl and SystemServiceHelper, against the
 * system-service stand-in bound for each test.
 */
package com.dorvovan.oaf.apiv3.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.xgd.sytadex.SystemServiceApp;
import com.xinguodu.ddiinterface.Ddi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Each test binds a fresh system-service object whose fields record what it was asked to do. The
 * tests read those fields back after each platform call.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformImplTest {

    /**
     * Holds the apk, logo and animation files. They are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SystemServiceApp host;
    private Platform platform;
    private final List<Integer> initResults = new ArrayList<>();
    /**
     * Listener results in arrival order, so a test can check both the codes and that no extra
     * callback came.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new SystemServiceApp(app);
        // onServiceConnected runs inside bindService, so initPlatform is connected by the time it
        // returns and no looper idling is needed.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.xgd.sytadex", "com.xgd.sytadex.SystemServiceApp"), host);
        platform = APIProxy.getDeviceEngine(app).getPlatform();
        platform.initPlatform(initResults::add);
    }

    @Test
    public void installAndUninstallReportConvertedResults() throws Exception {
        String apk = folder.newFile("com.example.shop.apk").getPath();
        // Installing an existing file gives 0 and the callback 0. A missing file still returns 0
        // from the call, but its callback brings -20103.
        assertEquals(0, platform.installApp(apk, results::add));
        assertEquals(0, platform.installApp(new File(folder.getRoot(), "gone.apk").getPath(), results::add));
        assertEquals(0, platform.uninstallApp("com.example.shop", results::add));
        // A second uninstall of the same package returns 0, with callback -20201.
        assertEquals(0, platform.uninstallApp("com.example.shop", results::add));
        assertEquals(Arrays.asList(0, -20103, 0, -20201), results);
        // An empty path or a null listener is refused with -2, and no callback is added.
        assertEquals(-2, platform.installApp("", results::add));
        assertEquals(-2, platform.uninstallApp("com.example.shop", null));

        // with the system service gone no result will come, so the calls fail at once
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        assertEquals(-1, platform.installApp(apk, results::add));
        assertEquals(-1, platform.uninstallApp("com.example.shop", results::add));
        // The calls refused after the disconnect add no callbacks, so the four earlier results
        // remain.
        assertEquals(4, results.size());
    }

    @Test
    public void shellCommandsRunInTheSystemService() throws Exception {
        assertEquals(0, platform.forceStopApp("com.example.shop"));
        // Log permission is refused with -1 until the package has been installed.
        assertEquals(-1, platform.grantLogPermission("com.example.shop"));
        platform.installApp(folder.newFile("com.example.shop.apk").getPath(), results::add);
        assertEquals(0, platform.grantLogPermission("com.example.shop"));
        assertEquals(0, platform.setNtpServer("pool.ntp.org"));
        // The NTP server is also stored in the persist.backup.ntpServer property.
        assertEquals("pool.ntp.org", Utils.getProperty("persist.backup.ntpServer"));
        assertEquals("am force-stop com.example.shop", host.commands.get(0));
        assertEquals("pm grant com.example.shop android.permission.READ_LOGS", host.commands.get(2));
        assertEquals(-2, platform.forceStopApp(""));
        // Empty names, and values containing ';' or a space, are rejected with -2. The host's list
        // holds four commands after these three rejected calls.
        assertEquals(-2, platform.grantLogPermission("com.example.shop;reboot"));
        assertEquals(-2, platform.setNtpServer("pool.ntp.org reboot"));
        assertEquals(4, host.commands.size());
    }

    @Test
    public void bootFilesGoToTheSystemServiceWithConvertedResults() throws Exception {
        File logo = folder.newFile("logo.bmp");
        File animation = folder.newFile("bootanimation.zip");
        assertEquals(0, platform.updateBootLogo(logo.getPath()));
        assertEquals(0, platform.updateBootAnimation(animation.getPath()));
        assertEquals(logo.getPath(), host.bootLogo);
        assertEquals(animation.getPath(), host.bootAnimation);
        // A logo file with a .txt name is refused with -20301. A missing animation file or an
        // empty path gives -2.
        assertEquals(-20301, platform.updateBootLogo(folder.newFile("notes.txt").getPath()));
        assertEquals(-2, platform.updateBootAnimation(new File(folder.getRoot(), "gone.zip").getPath()));
        assertEquals(-2, platform.updateBootLogo(""));
    }

    @Test
    public void rebootShutDownAndClock() {
        assertEquals(0, platform.rebootDevice());
        assertTrue(host.rebooted);
        ShadowSystemProperties.override("ro.xgd.type", "UN20");
        assertEquals(0, platform.shutDownDevice());
        // Shutdown on this terminal type sends a general command and powers off. Under the next
        // type the expected value moves with the ro.xgd.pss.basecmd property: base 90000000 yields
        // 90201226.
        assertEquals(70201226, host.lastGeneralCmd);
        assertTrue(host.poweredOff);
        ShadowSystemProperties.override("ro.xgd.type", "X9");
        ShadowSystemProperties.override("ro.xgd.pss.basecmd", "90000000");
        assertEquals(0, platform.shutDownDevice());
        assertEquals(90201226, host.lastGeneralCmd);
        ShadowSystemProperties.override("ro.xgd.type", "N3");
        assertEquals(0, platform.shutDownDevice());
        // A third type shuts down by the shell command "reboot -p", and it is the only command the
        // host recorded in this test.
        assertEquals(Collections.singletonList("reboot -p"), host.commands);

        // A 10-digit string is rejected with -2. A 14-digit string of year, month, day, hour,
        // minute and second sets the host's time to that local time in milliseconds.
        assertEquals(-2, platform.setSystemClock("2025010203"));
        assertEquals(0, platform.setSystemClock("20250102030405"));
        // GregorianCalendar months count from 0, so month 0 here stands for the string's "01".
        assertEquals(new GregorianCalendar(2025, 0, 2, 3, 4, 5).getTimeInMillis(), host.systemTime);
        // Month 13 passes the length check but fails when parsed, giving -1 rather than -2.
        assertEquals(-1, platform.setSystemClock("20251302030405"));
    }

    @Test
    public void buttonsAndNavigationBar() {
        assertEquals(0, platform.disableHomeButton());
        assertEquals(0, platform.disableTaskButton());
        assertEquals(0, platform.disablePowerButton());
        assertEquals(0, platform.disableControlBar());
        assertTrue(host.homeButtonDisabled && host.taskButtonDisabled && host.powerButtonDisabled && host.controlBarDisabled);
        assertEquals(0, platform.enableHomeButton());
        assertEquals(0, platform.enableTaskButton());
        assertEquals(0, platform.enablePowerButton());
        assertEquals(0, platform.enableControlBar());
        // Every enable call clears the flag its disable call set.
        assertFalse(host.homeButtonDisabled || host.taskButtonDisabled || host.powerButtonDisabled || host.controlBarDisabled);

        platform.hideNavigationBar();
        platform.showNavigationBar();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Hiding sends a broadcast with disable_slide_out_navbar set to 1. Showing sends the
        // display action.
        assertEquals("android.intent.action.hide_navigationbar", sent.get(0).getAction());
        assertEquals(1, sent.get(0).getIntExtra("disable_slide_out_navbar", 0));
        assertEquals("android.intent.action.display_navigationbar", sent.get(1).getAction());
    }

    @Test
    public void mobileDataRoamingAirplaneModeAndNetworkListener() throws Exception {
        final List<String> heard = new ArrayList<>();
        platform.setNetworkStatusListener(new onMobileDataNetworkListener() {
            public void onServiceStatusChanged(int state, String description) {
                heard.add("service " + state);
            }

            public void onStatusChanged(Map data) {
                heard.add("data " + data.get("mobileData") + " " + data.get("dataRoaming"));
            }

            public void onStrengthChanged(Map strength) {
                heard.add("strength " + strength.get("dbm"));
            }
        });
        assertEquals(0, platform.disableMobileData());
        assertEquals(0, platform.enableDataRoaming());
        assertEquals(0, platform.enableAirplaneMode());
        assertTrue(platform.getAirplaneModeStatus());
        host.setSignalStrength(-101);
        platform.stopNetworkStatusListener();
        assertEquals(0, platform.enableMobileData());
        assertEquals(0, platform.disableDataRoaming());
        assertEquals(0, platform.disableAirplaneMode());
        assertFalse(platform.getAirplaneModeStatus());
        assertTrue(host.mobileData);
        assertFalse(host.dataRoaming);
        // Seven events arrive in this order and end with the -101 strength. The enable and disable
        // calls made after stopNetworkStatusListener add nothing, although they still change the
        // host's state.
        assertEquals(Arrays.asList("service 0", "data true false", "strength -85", "data false false",
                "data false true", "service 3", "strength -101"), heard);

        assertEquals(0, platform.switchMobileDataNetwork(1));
        assertEquals(1, host.dataSlot);
        // Slot 1 is accepted and recorded. Slot 2 is refused with -1.
        assertEquals(-1, platform.switchMobileDataNetwork(2));
    }

    @Test
    public void usbCdcAndFiscalUsb() {
        assertEquals(0, platform.enableUsbCdc());
        assertTrue(platform.getUsbCdcStatus());
        assertEquals(0, platform.disableUsbCdc());
        assertFalse(platform.getUsbCdcStatus());
        assertEquals(0, platform.enableFiscalUsb(true));
        // Turning fiscal USB on sends general command 21 with the ASCII byte '1' (0x31); turning
        // it off sends '0' (0x30).
        assertEquals(21, Ddi.lastGeneralCmd);
        assertArrayEquals(new byte[]{0x31}, Ddi.lastGeneralData);
        assertEquals(0, platform.enableFiscalUsb(false));
        assertArrayEquals(new byte[]{0x30}, Ddi.lastGeneralData);
    }

    /** The sounds go to the terminal's absolute /private/config, so only calls that copy nothing run here. */
    @Test
    public void beepModeAndBlindPinPadSounds() {
        platform.setBeepMode(BeepVolumeModeEnum.BEEP_MODE_CUSTOM, 7);
        // The custom mode passes the volume through. Mute sends volume 0 whatever volume was
        // asked, and system default sends mode 0.
        assertEquals(1, Ddi.beepMode);
        assertEquals(7, Ddi.beepVolume);
        platform.setBeepMode(BeepVolumeModeEnum.BEEP_MODE_MUTE, 7);
        assertEquals(2, Ddi.beepMode);
        assertEquals(0, Ddi.beepVolume);
        platform.setBeepMode(BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT, 7);
        assertEquals(0, Ddi.beepMode);

        assertFalse(platform.customBlindPinPadAudioFile(null));
        BlindPinPadAudioEntity entity = new BlindPinPadAudioEntity();
        // An entity naming no files succeeds and sets sys.xgd.needUpdateAudioFile to "true".
        // Naming a sound file that does not exist fails.
        assertTrue(platform.customBlindPinPadAudioFile(entity));
        assertEquals("true", Utils.getProperty("sys.xgd.needUpdateAudioFile"));
        entity.setOkAudioName("no-such-sound.wav");
        assertFalse(platform.customBlindPinPadAudioFile(entity));
        ShadowSystemProperties.override("sys.xgd.needUpdateAudioFile", "false");
        // The property is set to "false" first, so the next assert shows that removing the files
        // sets it to "true" again.
        platform.removeAllBlindPinPadAudioFile();
        assertEquals("true", Utils.getProperty("sys.xgd.needUpdateAudioFile"));
    }

    @Test
    public void initAndGeneralMethods() {
        // initPlatform reported once, with 0.
        assertEquals(Collections.singletonList(0), initResults);
        host.generalAnswer = new byte[]{0x01, 0x02};
        byte[] out = new byte[4];
        assertEquals(0, platform.executeGeneralMethod(123, new byte[]{0x09}, new byte[4], out));
        assertEquals(123, host.lastGeneralCmd);
        // The host's two-byte answer is copied to the front of the output. The remaining bytes
        // stay 0.
        assertArrayEquals(new byte[]{0x01, 0x02, 0x00, 0x00}, out);

        final List<byte[]> heard = new ArrayList<>();
        // With a null listener the call fails with -1 before reaching the host, so the last
        // command stays 123.
        assertEquals(-1, platform.executeGeneralMethod(124, new byte[]{0x09}, new byte[4], new byte[4], null));
        assertEquals(123, host.lastGeneralCmd);
        assertEquals(0, platform.executeGeneralMethod(124, new byte[]{0x09}, new byte[4], new byte[4], heard::add));
        assertEquals(124, host.lastGeneralCmd);
        // With a listener, the host's answer is delivered to it.
        assertArrayEquals(host.generalAnswer, heard.get(0));
    }
}
