/*
 * Tests the speech activity through its buttons. It is launched with a RECOGNIZE_SPEECH intent,
 * audio comes from the fed AudioRecord source and text comes from the fake Mistral server. Each
 * test that finishes checks the result intent the activity leaves. Push-to-talk waits for the
 * server to receive audio between press and release, auto mode ends on silence with no touch, and
 * the mode and cancel buttons close with no result.
 */
package com.fenmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoxtralRecognizeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private FakeMistral mistral;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mistral = new FakeMistral(app);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        mistral.server.shutdown();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views and click handlers
     * are ready when this returns.
     */
    private VoxtralRecognizeActivity launch() {
        return Robolectric.buildActivity(VoxtralRecognizeActivity.class,
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)).setup().get();
    }

    private void awaitFinish(Activity activity) throws InterruptedException {
        FakeMistral.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    private void assertResult(Activity activity, String text) {
        // A good result is RESULT_OK with exactly one text and a confidence array of {1f} beside
        // it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(List.of(text), result.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
        assertArrayEquals(new float[]{1f}, result.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES), 0f);
    }

    @Test
    public void pushToTalkReturnsTheFinalText() throws Exception {
        pushToTalk("good morning");
    }

    @Test
    public void chineseFollowsTheSimpleChinesePreference() throws Exception {
        // The activity reads "simpleChinese", unlike the service's own key. The traditional final
        // text must come back in simplified form.
        sp.edit().putBoolean("simpleChinese", true).commit();
        mistral.language = "zh";
        mistral.done = "語音輸入";
        pushToTalk("语音输入");
    }

    private void pushToTalk(String expected) throws Exception {
        Pcm.feed(1000);
        VoxtralRecognizeActivity activity = launch();
        View record = activity.findViewById(R.id.btnRecord);
        // The press starts recording. Waiting for two server messages makes sure audio went out
        // before the release stops it.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        mistral.awaitMessages(2);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        awaitFinish(activity);
        assertResult(activity, expected);
    }

    @Test
    public void autoModeEndsOnSilenceAndReturnsTheFinalText() throws Exception {
        // In auto mode the record button is hidden, and a short feed of speech followed by silence
        // ends the capture with no touch at all.
        sp.edit().putBoolean("imeModeAuto", true).commit();
        Pcm.feed(3);
        VoxtralRecognizeActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.btnRecord).getVisibility());
        awaitFinish(activity);
        assertResult(activity, "good morning");
    }

    @Test
    public void modeButtonAndCancelCloseCanceled() {
        VoxtralRecognizeActivity activity = launch();
        // The mode button saves auto mode and closes canceled, with no recording.
        activity.findViewById(R.id.btnModeAuto).performClick();
        assertTrue(sp.getBoolean("imeModeAuto", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The mode is set back first, since an auto-mode launch would start recording by itself.
        sp.edit().putBoolean("imeModeAuto", false).commit();
        activity = launch();
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void noKeyShowsAToast() {
        sp.edit().putString("mistral_api_key", "").commit();
        VoxtralRecognizeActivity activity = launch();
        activity.findViewById(R.id.btnRecord).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // With an empty key, pressing record shows this toast.
        assertEquals(app.getString(R.string.mistral_api_key_missing), ShadowToast.getTextOfLatestToast());
    }
}
