/*
 * Turns a buffer of 16-bit little-endian signed PCM into a 0..1 loudness value, using the RMS of
 * the samples, a ×4 gain capped at 1, and a 0.55 power curve.
 */
package com.fenmenex.utils;

public final class AudioLevelEstimator {

    private AudioLevelEstimator() {
    }

    public static float calculateLevel(byte[] audioBuffer, int bytesRead) {
        if (audioBuffer == null || bytesRead < 2) {
            return 0f;
        }

        // An odd trailing byte is dropped.
        int evenBytes = bytesRead - (bytesRead % 2);
        int sampleCount = evenBytes / 2;
        if (sampleCount <= 0) {
            return 0f;
        }

        double sum = 0d;
        for (int i = 0; i < evenBytes; i += 2) {
            int sample = (short) ((audioBuffer[i] & 0xFF) | (audioBuffer[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / sampleCount);
        // Example: an RMS of 4096 gives 0.5 here, reported as about 0.68.
        double normalized = Math.min(1d, (rms / 32768d) * 4d);
        return (float) Math.pow(normalized, 0.55d);
    }
}
