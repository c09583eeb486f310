/*
 * The terminal's platform device: apps, firmware, power, buttons, network and system settings.
 * Results are 0 on success, -2 for a rejected argument and -1 (or a -20xxx code) for a failure.
 */
package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;

public interface Platform {

    boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity entity);

    int disableAirplaneMode();

    int disableControlBar();

    int disableDataRoaming();

    int disableHomeButton();

    int disableMobileData();

    int disablePowerButton();

    int disableTaskButton();

    int disableUsbCdc();

    int enableAirplaneMode();

    int enableControlBar();

    int enableDataRoaming();

    int enableFiscalUsb(boolean enabled);

    int enableHomeButton();

    int enableMobileData();

    int enablePowerButton();

    int enableTaskButton();

    int enableUsbCdc();

    int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParamLen, byte[] outParam);

    int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParamLen, byte[] outParam, PlatformGeneralCallback generalCallback);

    int forceStopApp(String packageName);

    boolean getAirplaneModeStatus();

    boolean getUsbCdcStatus();

    int grantLogPermission(String packageName);

    void hideNavigationBar();

    void initPlatform(OnPlatformInitListener listener);

    int installApp(String apkPath, OnAppOperatListener listener);

    int rebootDevice();

    void removeAllBlindPinPadAudioFile();

    void setBeepMode(BeepVolumeModeEnum beepMode, int volume);

    void setNetworkStatusListener(onMobileDataNetworkListener onMobileDataNetworkListener);

    int setNtpServer(String ntpServer);

    int setSystemClock(String dateStr);

    void showNavigationBar();

    int shutDownDevice();

    void stopNetworkStatusListener();

    int switchMobileDataNetwork(int mobileDataSlot);

    int uninstallApp(String packageName, OnAppOperatListener listener);

    int updateBootAnimation(String path);

    int updateBootLogo(String bootLogoFilePath);

    int updateFirmware(String firmwareFilePath);
}
