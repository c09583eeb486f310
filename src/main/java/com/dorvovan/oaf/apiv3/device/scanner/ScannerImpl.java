/*
 * Drives barcode scanning along two paths: a bound remote camera-decode service, and a local image
 * decoder that runs in this process. initScanner stores the configuration and listener. It then
 * either binds the service, so the result arrives later through mConn, which pushes the parameter
 * bundle and reports init, or, if already bound, pushes the parameters at once. startScan runs a
 * remote scan and forwards each decode to the listener, and stopScan stops it and unbinds, so the
 * next initScanner binds again. decode works on raw frames with a cached ImageDecoder in
 * mDecoderInfo, which closeDecoder discards.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.aidl.ICameraDecode;
import app.aidl.IScanCallback;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScannerImpl implements Scanner {
    /**
     * Status codes used both as the values this class reports to listeners and as the codes
     * resultConvert recognises from the service.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL = -1;
    private static final int PARAM_INVALID = -2;
    private static final int TIMEOUT = -3;
    private static final int DEVICE_BUSY = -4;
    private static final int CANCEL = -5;

    /**
     * Keys of the parameter bundle sent through setParams; they are written exactly as spelled, so
     * renaming one changes the bundle the service receives.
     */
    private static final String IS_USE_FRONT_CCD = "is_use_front_ccd";
    private static final String IS_BLUK_MODE = "is_bluk_mode";
    private static final String INTERVAL = "interval";
    private static final String IS_AUTO_FOCUS = "is_auto_focus";
    private static final String IS_PREVIEW = "isNoDsp";

    private OnScannerListener mListener;
    private ICameraDecode mCameraDecode;
    private Context mContext;
    /**
     * Binding callbacks: a connection configures the service from mScannerCfgEntity and reports
     * SUCCESS, and a disconnect reports FAIL. Both run after bindService returns, so initScanner
     * must set mScannerCfgEntity and mListener before binding.
     */
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        /**
         * 当与服务端连接成功时回调
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.error("onServiceConnected");
            try {
                // The death recipient is linked before the interface is stored, so if the service
                // process dies mCameraDecode is cleared, startScan reports FAIL and the next
                // initScanner calls bindService again.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null");
                        mCameraDecode = null;
                    }
                }, 0);
                mCameraDecode = ICameraDecode.Stub.asInterface(service);


                Bundle configBundle;
                // A custom bundle from the configuration is used as the base so its extra keys
                // reach the service; the standard keys below are put into that same returned
                // bundle object and override any keys of the same name.
                if (mScannerCfgEntity.getCustomBundle() == null) {
                    configBundle = new Bundle();
                    LogUtils.error("Scanner not custom");
                } else {
                    configBundle = mScannerCfgEntity.getCustomBundle();
                    LogUtils.error("Scanner custom");
                }
                configBundle.putBoolean(IS_USE_FRONT_CCD, mScannerCfgEntity.isUsedFrontCcd());
                configBundle.putBoolean(IS_BLUK_MODE, mScannerCfgEntity.isBulkMode());
                configBundle.putInt(INTERVAL, mScannerCfgEntity.getInterval());
                configBundle.putBoolean(IS_AUTO_FOCUS, mScannerCfgEntity.isAutoFocus());
                // This key stores the inverse of isNeedPreview: asking for a preview sends false.
                configBundle.putBoolean(IS_PREVIEW, !mScannerCfgEntity.isNeedPreview());
                bundleConvert(mScannerCfgEntity, configBundle);
                mCameraDecode.setParams(configBundle);

                // Success is reported only after setParams returns; a RemoteException in
                // linkToDeath or setParams is only printed, and the listener never gets an init
                // result.
                if (mListener != null) {
                    mListener.onInitResult(SUCCESS);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 断开连接时回调
            LogUtils.error("onServiceDisconnected");
            // The listener is sent FAIL and then dropped, so later connection events do not reach
            // it until initScanner sets a listener again.
            mCameraDecode = null;
            if (mListener != null) {
                mListener.onInitResult(FAIL);
            }
            mListener = null;
        }
    };
    private ScannerCfgEntity mScannerCfgEntity;
    private final DecoderInfo mDecoderInfo;

    /**
     * Cache for the local decode path: the open decoder, the frame size it was built for and the
     * symbol set it was opened with. decode rebuilds the decoder when the size changes, and
     * closeDecoder resets all four fields.
     */
    class DecoderInfo {
        ImageDecoder imageDecoder;
        int imageWidth;
        int imageHeight;
        Set<SymbolEnum> symbolEnums;
    }
    public ScannerImpl(Context context) {
        LogUtils.error("ScannerImpl");
        this.mContext = context.getApplicationContext();
        mDecoderInfo = new DecoderInfo();
    }

    /**
     * Maps a service status to the value given to callers. 0, -1, -2 and -3 pass through
     * unchanged, DEVICE_BUSY (-4) and any unknown code become -1, and CANCEL (-5) becomes -2001.
     * For example, a cancelled scan with retCode -5 reaches the listener as -2001.
     */
    private int resultConvert(int result) {
        switch (result) {
            case SUCCESS:
                result = 0;
                break;
            case FAIL:
                result = -1;
                break;
            case PARAM_INVALID:
                result = -2;
                break;
            case TIMEOUT:
                result = -3;
                break;
            case DEVICE_BUSY:
                result = -1;
                break;
            case CANCEL:
                result = -2001;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }


    @Override
    public void initScanner(final ScannerCfgEntity cameraCfg, final OnScannerListener listener) {
        // A null configuration or listener makes the call do nothing, and no init result is ever
        // delivered.
        if (cameraCfg!= null && listener != null) {
            try {
                LogUtils.error("initScanner");
                mScannerCfgEntity = cameraCfg;
                mListener = listener;

                // With no connection the result is asynchronous and comes from mConn once binding
                // completes. With a connection already held, the parameters are pushed now and
                // SUCCESS is delivered before this method returns.
                if (mCameraDecode == null) {
                    LogUtils.debug("mCameraDecode == null");
                    if (mContext != null) {
                        LogUtils.debug("bindService");
                        Intent intent = new Intent();
                        intent.setAction("com.dorvovan.cameradecode.service");
                        intent.setPackage("com.dorvovan.cameradecode.service");
                        mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
                    } else {
                        LogUtils.debug("mContext == null");
                        mListener = null;
                        listener.onInitResult(FAIL);
                    }
                } else {

                    // Same bundle building as in onServiceConnected, but from the cameraCfg
                    // argument; the two copies must stay in step or the two init paths send
                    // different parameters.
                    Bundle configBundle;
                    if (cameraCfg.getCustomBundle() == null) {
                        configBundle = new Bundle();
                    } else {
                        configBundle = cameraCfg.getCustomBundle();
                    }
                    configBundle.putBoolean(IS_USE_FRONT_CCD, cameraCfg.isUsedFrontCcd());
                    configBundle.putBoolean(IS_BLUK_MODE, cameraCfg.isBulkMode());
                    configBundle.putInt(INTERVAL, cameraCfg.getInterval());
                    configBundle.putBoolean(IS_AUTO_FOCUS, cameraCfg.isAutoFocus());
                    configBundle.putBoolean(IS_PREVIEW, !cameraCfg.isNeedPreview());
                    bundleConvert(cameraCfg, configBundle);
                    LogUtils.debug("initScanner IS_BLUK_MODE{}:", cameraCfg.isBulkMode());
                    LogUtils.debug("initScanner IS_BLUK_MODE{}:", configBundle.getBoolean(IS_BLUK_MODE));
                    mCameraDecode.setParams(configBundle);
                    listener.onInitResult(SUCCESS);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets one boolean per SymbolEnum under its getValue() key. A null list enables every
     * symbology; otherwise all are first set false and then the listed ones true, so an empty list
     * disables all and a duplicated entry is harmless. For example, a list of [QR] leaves only the
     * QR key true. Returns the same bundle it was given.
     */
    private Bundle bundleConvert(ScannerCfgEntity scannerCfgEntity, Bundle configBundle) {
        List<SymbolEnum> symbolEnumList = scannerCfgEntity.getSymbolEnumList();
        if (symbolEnumList == null) {
            LogUtils.debug("bundleConvert app does not config the SymbolEnumList, enable all SymbolEnum");
            SymbolEnum[] values = SymbolEnum.values();
            for (SymbolEnum value : values) {
                configBundle.putBoolean(value.getValue(), true);
            }
        } else {
            LogUtils.debug("bundleConvert app config the SymbolEnumList, disable all SymbolEnum first");
            SymbolEnum[] values = SymbolEnum.values();
            for (SymbolEnum value : values) {
                configBundle.putBoolean(value.getValue(), false);
            }
            LogUtils.debug("bundleConvert config the SymbolEnumList second");
            for (SymbolEnum value : scannerCfgEntity.getSymbolEnumList()) {
                configBundle.putBoolean(value.getValue(), true);
            }
        }
        return configBundle;
    }

    @Override
    public int startScan(int timeout, final OnScannerListener listener) {
        int ret = PARAM_INVALID;
        try {
            LogUtils.debug("startScan");
            // A negative timeout or a null listener returns PARAM_INVALID with no callback; a zero
            // timeout is passed to the service as is.
            if (timeout < 0 || listener == null) {
                return PARAM_INVALID;
            }
            // Without a connection, FAIL is both sent to the listener and returned.
            if (mCameraDecode == null) {
                listener.onScannerResult(FAIL, null);
                ret = FAIL;
                return ret;
            }
            // The service's immediate return code is converted the same way as callback codes.
            // Decode results arrive later on this binder callback, so the listener is called on a
            // binder thread, not on the caller's thread.
            ret = mCameraDecode.startScan(timeout, new IScanCallback.Stub() {
                @Override
                public void onDecodeResult(int retCode, String result) {
                    LogUtils.debug("startScan callback retCode:{}", retCode, result);
                    listener.onScannerResult(resultConvert(retCode), result);
                }

                @Override
                public void onDecodeResult02(int retCode, String barcode, String version) throws RemoteException {
                    LogUtils.debug("startScan callback02 retCode:{} type:{} value:{}", retCode, barcode, version);
                }

                @Override
                public void onDecodeResult03(int retCode, String barcode, byte[] result) throws RemoteException {
                    LogUtils.debug("startScan callback03 retCode:{} type:{} value:{}", retCode, barcode, ByteUtils.byteArray2HexString(result));
                    listener.onScannerResult(resultConvert(retCode), ByteUtils.byteArray2HexString(result));
                }
            });
            ret = resultConvert(ret);
            return ret;
        } catch (RemoteException e) {
            // A binder failure returns FAIL, and no callback is made.
            ret = FAIL;
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void stopScan() {
        LogUtils.error("stopScan");
        try {
            if (mCameraDecode == null) {
                return;
            } else {
                LogUtils.error("mCameraDecode");
                // After stopping, the interface is dropped and the service unbound, so a later
                // startScan reports FAIL until initScanner binds again. unbindService throws
                // IllegalArgumentException for a connection that is not registered; it is caught
                // so stopScan still completes.
                mCameraDecode.stopScan();
                mCameraDecode = null;
                if (mContext != null) {
                    LogUtils.error("unbindService");
                    try {
                        mContext.unbindService(mConn);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void closeDecoder() {
        LogUtils.debug("关闭解码器");
        // Releases the local decoder and forgets the size and symbol set, so the next decode call
        // builds and opens a fresh decoder.
        mDecoderInfo.symbolEnums = null;
        if (null != mDecoderInfo.imageDecoder) {
            mDecoderInfo.imageDecoder.close();
            mDecoderInfo.imageDecoder = null;
        }
        mDecoderInfo.imageWidth = mDecoderInfo.imageHeight = 0;
    }

    @Override
    public String decode(Set<SymbolEnum> symbols, byte[] data, int width, int height) {
        // Null data or a negative size returns null without touching the cache; a width or height
        // of zero is let through.
        if (null == data || 0 > width || 0 > height) {
            return null;
        }

        // The decoder is rebuilt only when it is absent or the frame size changes. With an
        // unchanged size the symbols argument is ignored, and the set from the last open stays in
        // force until closeDecoder runs.
        if (null == mDecoderInfo.imageDecoder || width != mDecoderInfo.imageWidth || height != mDecoderInfo.imageHeight) {
            mDecoderInfo.imageWidth = width;
            mDecoderInfo.imageHeight = height;
            if (null != mDecoderInfo.imageDecoder) {
                mDecoderInfo.imageDecoder.close();
            }
            mDecoderInfo.imageDecoder = DecoderFactory.get(width, height);
            // A null symbols argument keeps the previous set, which may itself be null and is then
            // passed to open as null. Otherwise the stored set is replaced unless it holds exactly
            // the same elements: {QR} stored and {QR, EAN8} passed gives {QR, EAN8}.
            if (null != symbols) {
                if (null == mDecoderInfo.symbolEnums) {
                    mDecoderInfo.symbolEnums = symbols;
                }
                if (!mDecoderInfo.symbolEnums.containsAll(symbols) || !symbols.containsAll(mDecoderInfo.symbolEnums)) {
                    mDecoderInfo.symbolEnums = symbols;
                }
            }
            mDecoderInfo.imageDecoder.open(mDecoderInfo.symbolEnums);
        }

        // The decoder's result is a hex string of the symbol bytes; null or empty means nothing
        // was found.
        String result = mDecoderInfo.imageDecoder.decode(data, width, height);
        LogUtils.debug("解码结果 {}", result);
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        // Unless the configuration's custom bundle sets resultBytes to true, the hex is turned
        // back into bytes and then into a String in the platform default charset, so "4142"
        // becomes "AB". With resultBytes set, the caller gets the hex text itself. Without a prior
        // initScanner, the default applies.
        boolean isResultBytes = false;
        if (mScannerCfgEntity != null && mScannerCfgEntity.getCustomBundle() != null) {
            isResultBytes = mScannerCfgEntity.getCustomBundle().getBoolean("resultBytes", false);
        }
        LogUtils.debug("isResultBytes:{}", isResultBytes);
        if (!isResultBytes) {
            byte[] bytes = ByteUtils.hexString2ByteArray(result);
            result = new String(bytes);
        }
        return result;
    }

    @Override
    public String decode(byte[] data, int width, int height) {
        // Decodes with a fixed default set of fourteen symbologies; INT25 is not among them.
        Set<SymbolEnum> symbolEnums = new HashSet<>(64);
        symbolEnums.add(SymbolEnum.CODABAR);
        symbolEnums.add(SymbolEnum.CODE39);
        symbolEnums.add(SymbolEnum.CODE93);
        symbolEnums.add(SymbolEnum.CODE128);
        symbolEnums.add(SymbolEnum.PDF417);
        symbolEnums.add(SymbolEnum.QR);
        symbolEnums.add(SymbolEnum.DATAMATRIX);
        symbolEnums.add(SymbolEnum.RSS);
        symbolEnums.add(SymbolEnum.EAN8);
        symbolEnums.add(SymbolEnum.UPCE0);
        symbolEnums.add(SymbolEnum.UPCE1);
        symbolEnums.add(SymbolEnum.UPCA);
        symbolEnums.add(SymbolEnum.EAN13);
        symbolEnums.add(SymbolEnum.COMPOSITE);
        return decode(symbolEnums, data, width, height);
    }
}
