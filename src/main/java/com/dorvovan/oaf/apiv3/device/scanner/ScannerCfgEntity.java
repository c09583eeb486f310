/*
 * Scanner settings sent to the camera-decode service: camera, bulk mode and its interval, auto
 * focus, preview, the symbologies (null for all) and a bundle of extra keys.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.os.Bundle;

import java.util.List;

/**
 * Plain mutable bean with no validation: a fresh instance has every flag false, interval 0, and
 * both the symbol list and the bundle null.
 */
public class ScannerCfgEntity {

    private boolean isUsedFrontCcd;
    private boolean isBulkMode;
    private int interval;
    private boolean isAutoFocus;
    private boolean isNeedPreview;
    private List<SymbolEnum> symbolEnumList;
    private Bundle customBundle;

    public boolean isUsedFrontCcd() {
        return isUsedFrontCcd;
    }

    public void setUsedFrontCcd(boolean usedFrontCcd) {
        isUsedFrontCcd = usedFrontCcd;
    }

    public boolean isBulkMode() {
        return isBulkMode;
    }

    public void setBulkMode(boolean bulkMode) {
        isBulkMode = bulkMode;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Not checked for sign or range here, so 0 or a negative interval reaches the service as
     * given.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isAutoFocus() {
        return isAutoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        isAutoFocus = autoFocus;
    }

    public boolean isNeedPreview() {
        return isNeedPreview;
    }

    public void setNeedPreview(boolean needPreview) {
        isNeedPreview = needPreview;
    }

    public List<SymbolEnum> getSymbolEnumList() {
        return symbolEnumList;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so editing that list afterwards changes
     * this configuration too.
     */
    public void setSymbolEnumList(List<SymbolEnum> symbolEnumList) {
        this.symbolEnumList = symbolEnumList;
    }

    public Bundle getCustomBundle() {
        return customBundle;
    }

    /**
     * The bundle is held by reference in the same way, so keys added to it later are seen by
     * whoever reads this entity.
     */
    public void setCustomBundle(Bundle customBundle) {
        this.customBundle = customBundle;
    }
}
