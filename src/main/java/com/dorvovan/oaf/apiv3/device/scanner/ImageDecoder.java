/*
 * Decodes barcodes in raw greyscale frames: open with the symbologies, decode a frame to the hex
 * of the symbol's bytes (null when none is found), close to release it.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

interface ImageDecoder {

    void open(Set<SymbolEnum> symbolEnums);

    String decode(byte[] data, int width, int height);

    void close();
}
