package com.milerex.utils;

/**
 * The engine's debug tones, played through android.media.ToneGenerator. That constructor throws
 * when no audio track can be had; the tones are then skipped.
 */
public class ToneGenerator {
    private android.media.ToneGenerator toneGenerator;

    public ToneGenerator(int streamType, int volume) {
        try {
            toneGenerator = new android.media.ToneGenerator(streamType, volume);
        } catch (RuntimeException e) {
            toneGenerator = null;
        }
    }

    public boolean startTone(int toneType, int durationMs) {
        return toneGenerator != null && toneGenerator.startTone(toneType, durationMs);
    }

    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
