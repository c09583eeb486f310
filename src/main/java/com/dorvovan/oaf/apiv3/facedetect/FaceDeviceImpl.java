/*
 * Wraps a bound face-recognition service behind FaceDevice. initModel binds the service, or reuses
 * an existing binding, and starts model loading with the caller's bundle. The service answers
 * through onInitListener, and startFaceDetect then registers a per-call listener for detection
 * results. Every status code from the service passes through resultConvert before it reaches the
 * caller. The controller, bundle, listener and bound flag are shared with the binder callbacks, so
 * initModel must succeed before startFaceDetect, and stopFaceDetect releases the controller and
 * unbinds.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import face.aidl.FaceController;
import face.aidl.OnDetectListener;
import face.aidl.OnInitListener;

import com.dorvovan.common.LogUtils;
import com.dorvovan.face.entity.ResultInfo;

public class FaceDeviceImpl implements FaceDevice {
    private static final int SUCCESS            = 0;
    private static final int FAILURE            = -1;
    private static final int PARAM_ERROR        = -2;
    private static final int OTHER_ERROR        = -3;
    private static final int USER_EXIT          = -4;
    private static final int TIME_OUT           = -5;
    private static final int CALL_FREQUENTLY    = -6;
    private static final int SDK_NOT_LOADED     = -7;
    private static final int FACE_SERVICE_UNBIND = -8;

    private Context             mContext;
    private FaceController      mController;
    private Bundle              mBundle;
    private OnFaceDetectListener mDetectListener;
    /** 是否与服务绑定成功 */
    private boolean mIsBindServiceSuccess;

    /**
     * Keeps the application context so that the service binding is not tied to the lifetime of the
     * context passed in.
     */
    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        mContext = context.getApplicationContext();
    }

    /**
     * When the service process dies, only the controller is dropped and the bound flag and
     * listener stay. A later initModel call then binds again, because mController is null.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            LogUtils.error("set mCameraDecode = null");
            mController = null;
        }
    };

    /** binder的回调 */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mController = FaceController.Stub.asInterface(service);
            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            mIsBindServiceSuccess = true;
            try {
                LogUtils.info("开始初始化模型");
                LogUtils.error("", mController.startDetect(mBundle, onInitListener));
            } catch (RemoteException e) {
                e.printStackTrace();
                mDetectListener.onInitResult(FAILURE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("------------ 人脸服务已断开 ------------");
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
            mController = null;
            mDetectListener = null;
        }
    };

    /**
     * Translates the service's init code and forwards it to the listener saved by initModel. The
     * result is dropped if a disconnect or stopFaceDetect has cleared that listener.
     */
    private OnInitListener.Stub onInitListener = new OnInitListener.Stub() {
        @Override
        public void onInitResult(int result) throws RemoteException {
            LogUtils.error("", result);
            if (null != mDetectListener) {
                mDetectListener.onInitResult(resultConvert(result));
            }
        }
    };

    /**
     * Maps service codes to caller codes: TIME_OUT (-5) becomes -3 and USER_EXIT (-4) becomes
     * -3001. FAILURE and any unlisted code give -1.
     */
    private int resultConvert(int result) {
        int code = FAILURE;
        switch (result) {
            case SUCCESS:
                code = 0;
                break;
            case PARAM_ERROR:
                code = -2;
                break;
            case OTHER_ERROR:
                code = -3999;
                break;
            case TIME_OUT:
                code = -3;
                break;
            case USER_EXIT:
                code = -3001;
                break;
            case CALL_FREQUENTLY:
                code = -3002;
                break;
            case SDK_NOT_LOADED:
                code = -3003;
                break;
            case FACE_SERVICE_UNBIND:
                code = -3004;
                break;
            default:break;
        }
        return code;
    }

    @Override
    public String getVersion() {
        String version = null;
        if (null == mController) {
            return version;
        }
        try {
            version = mController.getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void initModel(Bundle bundle, OnFaceDetectListener listener) {
        if (null == bundle || listener == null) {
            LogUtils.error("");
            return;
        }
        this.mBundle = bundle;
        this.mDetectListener = listener;
        LogUtils.debug("");
        if (null == mController) {
            if (null == mContext) {
                mDetectListener.onInitResult(FAILURE);
            } else {
                Intent intent = new Intent();
                intent.setClassName("", "com.dorvovan.face.core.service.FaceDetectService");
                intent.setAction("com.dorvovan.face.core.service.face.recognition.service");
                mIsBindServiceSuccess = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                LogUtils.error("绑定人脸服务：{}", mIsBindServiceSuccess);
                if (!mIsBindServiceSuccess) {
                    mDetectListener.onInitResult(FAILURE);
                }
            }
        } else {
            try {
                LogUtils.info("开始初始化模型");
                LogUtils.info("", mController.startDetect(mBundle, onInitListener));
            } catch (RemoteException e) {
                e.printStackTrace();
                mDetectListener.onInitResult(FAILURE);
            }
        }
    }

    @Override
    public int startFaceDetect(final OnFaceDetectListener detectListener) {
        try {
            if (null == mController || null == detectListener) {
                return FAILURE;
            }
            LogUtils.info("--------------- 开始调用人脸识别 ----------------");
            int result = mController.setDetectListener(new OnDetectListener.Stub() {
                @Override
                public void onDetectResult(int error, ResultInfo resultInfo) throws RemoteException {
                    LogUtils.error("", error);
                    if (null != detectListener) {
                        detectListener.onDetectResult(resultConvert(error), resultInfo);
                    }
                }
            });
            LogUtils.error("开始启动人脸识别：{}", result);
            return resultConvert(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return FAILURE;
    }

    @Override
    public void stopFaceDetect() {
        try {
            if (null != mController) {
                mController.release();
            }
            mController = null;
            mDetectListener = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mIsBindServiceSuccess) {
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
        }
    }
}
