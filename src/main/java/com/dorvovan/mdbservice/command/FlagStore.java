/*
 * Keeps one process-wide map of boolean flags keyed by byte codes, created lazily with
 * double-checked locking. resetFlags seeds keys 0, 1, 3–7 and 9 with false, while the setters
 * write single keys and the getters read them.
 */
package com.dorvovan.mdbservice.command;

import java.util.HashMap;

public class FlagStore {
    private static FlagStore instance;

    public static FlagStore getInstance() {
        if (instance == null) {
            synchronized (FlagStore.class) {
                if (instance == null) {
                    instance = new FlagStore();
                }
            }
        }
        return instance;
    }

    private final HashMap<Byte, Boolean> flags = new HashMap<>();

    public void resetFlags() {
        flags.put((byte) 0x0, false);
        flags.put((byte) 0x01, false);
        flags.put((byte) 0x03, false);
        flags.put((byte) 0x04, false);
        flags.put((byte) 0x05, false);
        flags.put((byte) 0x06, false);
        flags.put((byte) 0x07, false);
        flags.put((byte) 0x09, false);
    }

    public void setFlag9(boolean value) {
        flags.put((byte) 0x09, value);
    }

    public void setFlag3(boolean value) {
        flags.put((byte) 0x03, value);
    }

    public void setJustResetSent(boolean value) {
        flags.put((byte) 0x00, value);
    }

    public void setSessionRequested(boolean value) {
        flags.put((byte) 0x01, value);
    }

    public boolean isSessionRequested() {
        return Boolean.TRUE.equals(flags.get((byte) 0x01));
    }

    public boolean isFlag3() {
        // Boolean.TRUE.equals yields false for a key never written, so the getters work even
        // before resetFlags runs.
        return Boolean.TRUE.equals(flags.get((byte) 0x03));
    }

    public boolean isJustResetSent() {
        return Boolean.TRUE.equals(flags.get((byte) 0x00));
    }
}
