/*
 * Key tones from the speaker, for terminals without a beeper on the key pad board.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorvovan.common.LogUtils;

public class SoundManager {

    private ToneGenerator toneGenerator;

    /** Sounds a beep of the given length in milliseconds. */
    public synchronized void beep(int durationMs) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
        } catch (RuntimeException e) {
            LogUtils.error("beep error", e);
        }
    }
}
