/* The names under which the external PIN pad keeps loaded dot-matrix images (at most 20 bytes each). */
package com.dorvovan.oaf.apiv3.device.extpinpad;

public enum DotMatrixImgNameEnum {
    IMAGE_1("image1"),
    IMAGE_2("image2");

    private final String imgName;

    DotMatrixImgNameEnum(String imgName) {
        this.imgName = imgName;
    }

    public String getImgName() {
        return imgName;
    }
}
