package com.fenmenex.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

public class HapticFeedback {

    /**
     * Perform haptic feedback.
     *
     * @param context Android context
     */
    public static void vibrate(Context context) {
        if (hapticEnabled(context)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // From API 29 the predefined heavy click is used. Older levels get a 10 ms one-shot at
            // amplitude 255.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
            } else {
                v.vibrate(VibrationEffect.createOneShot(10, 255));
            }
        }
    }

    /**
     * Check if haptic feedback is available.
     * Uses VibratorManager for API 33+, the haptic_feedback_enabled system setting for API < 33.
     *
     * @param context Android context
     * @return true if haptic feedback is enabled
     */
    private static boolean hapticEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibratorManager vm = (VibratorManager) context
                    .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            // On these levels this only checks that a vibrator exists. The user's haptic setting
            // is not read.
            return vm.getDefaultVibrator().hasVibrator();
        } else {
            // If the setting is missing, the default 0 counts as disabled.
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
        }
    }
}
