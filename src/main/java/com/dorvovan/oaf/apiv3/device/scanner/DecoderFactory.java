/*
 * Builds the local frame decoder for a frame size.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

class DecoderFactory {

    static ImageDecoder get(int width, int height) {
        return new ZbarDecoder();
    }
}
