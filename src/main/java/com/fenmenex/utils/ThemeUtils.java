package com.fenmenex.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.WindowInsetsController;

/**
 * Helpers for status bar icon appearance.
 */
public class ThemeUtils {

    /**
     * On API 35+, uses light status bar icons in dark mode and dark icons otherwise.
     *
     * @param activity the activity hosting the window
     */
    public static void setStatusBarAppearance(Activity activity) {
        // Below API 35 the icons keep whatever the theme sets.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean isDarkMode = (activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration
                    .UI_MODE_NIGHT_YES;
            WindowInsetsController insetsController = activity.getWindow().getInsetsController();

            // The window may have no insets controller. In that case nothing is changed.
            if (insetsController != null) {
                if (isDarkMode) {
                    // The mask limits the change to the light-status-bar flag. Passing 0 clears
                    // that flag, giving light icons, and leaves other appearance flags alone.
                    insetsController.setSystemBarsAppearance(0, WindowInsetsController
                            .APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    insetsController.setSystemBarsAppearance(WindowInsetsController
                                    .APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
        }
    }

}
