/*
 * Stand-in for the terminal's native EMV kernel (libpboc), with only what the SDK calls: it keeps
 * the offline PIN cipher and the random it was made with, which the kernel takes for offline PIN
 * verification. A run reads them back.
 */
package com.dorvovan.libpboc;

public class EmvCore {

    private static final EmvCore INSTANCE = new EmvCore();

    private byte[] offlineRandom;
    private byte[] offlineCipher;

    public static EmvCore getInstance() {
        return INSTANCE;
    }

    public synchronized int setEmvOfflineCipher(byte[] random, byte[] cipher) {
        offlineRandom = random.clone();
        offlineCipher = cipher.clone();
        return 0;
    }

    /** run: the random and the cipher last handed over. */
    public synchronized byte[][] getEmvOfflineCipher() {
        return new byte[][]{offlineRandom, offlineCipher};
    }
}
