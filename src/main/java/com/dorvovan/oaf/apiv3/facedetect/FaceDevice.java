/*
 * Face detection through the terminal's face-recognition service: init the model, detect, stop.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

public interface FaceDevice {

    String getVersion();

    void initModel(Bundle bundle, OnFaceDetectListener listener);

    int startFaceDetect(OnFaceDetectListener detectListener);

    void stopFaceDetect();
}
