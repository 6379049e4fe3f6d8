/*
 * Checks the settings activity with Robolectric. When both permissions are denied, it asks for the
 * microphone and notification permissions on creation. It saves the API key trimmed, both when the
 * field loses focus and when the activity pauses, and its simplified Chinese switch writes its own
 * preference key.
 */
package com.fenmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoxtralRecognitionServiceSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void savesTheTrimmedKeyAndTheSwitchAndAsksForPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<VoxtralRecognitionServiceSettingsActivity> controller =
                Robolectric.buildActivity(VoxtralRecognitionServiceSettingsActivity.class).setup();
        VoxtralRecognitionServiceSettingsActivity activity = controller.get();
        // Both permissions come in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        EditText key = activity.findViewById(R.id.etApiKey);
        key.requestFocus();
        key.setText("  abc  ");
        key.clearFocus();
        assertEquals("abc", sp.getString("mistral_api_key", null));
        // There is no focus change this time, so only the pause can have saved the key.
        key.setText(" def ");
        controller.pause();
        assertEquals("def", sp.getString("mistral_api_key", null));

        activity.findViewById(R.id.mode_simple_chinese).performClick();
        // This key differs from the simpleChinese preference that the keyboard test sets.
        assertTrue(sp.getBoolean("RecognitionServiceSimpleChinese", false));
    }
}
