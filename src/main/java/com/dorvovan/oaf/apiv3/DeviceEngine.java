/*
 * Hands out each device of the terminal; every getter returns one shared instance.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationImpl;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandlerImpl;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadImpl;
import com.dorvovan.oaf.apiv3.device.mdb.serialport.MdbSerialPortDriver;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.printer.PrinterImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.dorvovan.oaf.apiv3.platform.PlatformImpl;

public class DeviceEngine {

    private final Context context;
    private DeviceInfo deviceInfo;
    private Platform platform;
    private MdbSerialPortDriver mdbSerialPortDriver;

    DeviceEngine(Context context) {
        this.context = context;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    public synchronized Platform getPlatform() {
        if (platform == null) {
            platform = new PlatformImpl(context);
            SystemServiceHelper.getInstance().init(context, null);
        }
        return platform;
    }

    public synchronized MdbSerialPortDriver getMdbSerialPortDriver() {
        if (mdbSerialPortDriver == null) {
            mdbSerialPortDriver = new MdbSerialPortDriver();
        }
        return mdbSerialPortDriver;
    }

    // USB serial and face detection
    private UsbSerial usbSerial;
    private FaceDevice faceDevice;

    public synchronized UsbSerial getUsbSerial() {
        if (usbSerial == null) {
            usbSerial = new UsbSerialImpl(context);
        }
        return usbSerial;
    }

    public synchronized FaceDevice getFaceDevice() {
        if (faceDevice == null) {
            faceDevice = new FaceDeviceImpl(context);
        }
        return faceDevice;
    }

    // contactless card handlers and card emulation
    private UltralightCardHandler ultralightCardHandler;
    private UltralightCCardHandler ultralightCCardHandler;
    private UltralightEV1CardHandler ultralightEV1CardHandler;
    private NTAGCardHandler ntagCardHandler;
    private CardEmulationHandler cardEmulationHandler;

    public synchronized UltralightCardHandler getUltralightCardHandler() {
        if (ultralightCardHandler == null) {
            ultralightCardHandler = new UltralightCardHandlerImpl(context);
        }
        return ultralightCardHandler;
    }

    public synchronized UltralightCCardHandler getUltralightCCardHandler() {
        if (ultralightCCardHandler == null) {
            ultralightCCardHandler = new UltralightCCardHandlerImpl(context);
        }
        return ultralightCCardHandler;
    }

    public synchronized UltralightEV1CardHandler getUltralightEV1CardHandler() {
        if (ultralightEV1CardHandler == null) {
            ultralightEV1CardHandler = new UltralightEV1CardHandlerImpl(context);
        }
        return ultralightEV1CardHandler;
    }

    public synchronized NTAGCardHandler getNTAGCardHandler() {
        if (ntagCardHandler == null) {
            ntagCardHandler = new NTAGCardHandlerImpl(context);
        }
        return ntagCardHandler;
    }

    public synchronized CardEmulationHandler getCardEmulationHandler() {
        if (cardEmulationHandler == null) {
            cardEmulationHandler = new CardEmulationImpl(context);
        }
        return cardEmulationHandler;
    }

    private Printer printer;
    private Scanner scanner;

    public synchronized Printer getPrinter() {
        if (printer == null) {
            printer = new PrinterImpl(context);
        }
        return printer;
    }

    public synchronized Scanner getScanner() {
        if (scanner == null) {
            scanner = new ScannerImpl(context);
        }
        return scanner;
    }

    private ExtPinPad extPinPad;

    public synchronized ExtPinPad getExtPinPad() {
        if (extPinPad == null) {
            extPinPad = new ExtPinPadImpl(context);
        }
        return extPinPad;
    }

    private PinPad pinPad;

    public synchronized PinPad getPinPad() {
        if (pinPad == null) {
            pinPad = new PinPadImpl(context);
        }
        return pinPad;
    }

    private CardReader cardReader;

    public synchronized CardReader getCardReader() {
        if (cardReader == null) {
            cardReader = new CardReaderImpl();
        }
        return cardReader;
    }
}
