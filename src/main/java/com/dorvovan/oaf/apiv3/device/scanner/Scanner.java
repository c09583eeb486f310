/*
 * The terminal's barcode scanner: a remote scan through the camera-decode service (initScanner,
 * startScan, stopScan) and a local decode of greyscale frames (decode, closeDecoder).
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

public interface Scanner {

    void initScanner(ScannerCfgEntity cameraCfg, OnScannerListener listener);

    int startScan(int timeout, OnScannerListener listener);

    void stopScan();

    void closeDecoder();

    String decode(Set<SymbolEnum> symbols, byte[] data, int width, int height);

    String decode(byte[] data, int width, int height);
}
