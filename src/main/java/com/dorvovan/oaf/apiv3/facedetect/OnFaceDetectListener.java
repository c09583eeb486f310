/* Reports the face model's init result and each detection result (0 or an error code). */
package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.ResultInfo;

public interface OnFaceDetectListener {

    void onInitResult(int result);

    void onDetectResult(int result, ResultInfo resultInfo);
}
