/*
 * Stand-in for the face-recognition service app: the binder its FaceDetectService returns,
 * attached under the FaceController descriptor. It answers init, detection and version as a run
 * sets them; detect(...) plays a face in front of the camera.
 */
package com.dorvovan.face.core.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;

import face.aidl.FaceController;
import face.aidl.OnDetectListener;
import face.aidl.OnInitListener;

public class FaceDetectService extends FaceController.Stub {

    /** run: what the model init reports, what setDetectListener returns, the version. */
    public int initResult;
    public int detectListenerResult;
    public String version;
    /** The parameters of the last startDetect; true once released. */
    public Bundle param;
    public boolean released;

    private OnDetectListener detectListener;

    public FaceDetectService() {
        attachInterface(this, "com.dorvovan.face.FaceController");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int startDetect(Bundle param, OnInitListener initListener) throws RemoteException {
        this.param = param;
        released = false;
        initListener.onInitResult(initResult);
        return 0;
    }

    @Override
    public int setDetectListener(OnDetectListener listener) {
        detectListener = listener;
        return detectListenerResult;
    }

    @Override
    public void release() {
        detectListener = null;
        released = true;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** run: a detection with this result code; false if no detection listener is set. */
    public boolean detect(int resultCode, ResultInfo info) throws RemoteException {
        if (detectListener == null) {
            return false;
        }
        detectListener.onDetectResult(resultCode, info);
        return true;
    }
}
