/*
 * One face detection result, handed from the face service to OnDetectListener as a Parcelable.
 * Its fields belong to the face service; no code here reads them.
 */
package com.dorvovan.face.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultInfo implements Parcelable {

    public static final Parcelable.Creator<ResultInfo> CREATOR = new Parcelable.Creator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel in) {
            return new ResultInfo();
        }

        @Override
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
