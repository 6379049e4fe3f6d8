/*
 * Drives the input method service end to end under Robolectric. Touches on the keyboard's buttons
 * start and stop dictation, a local fake of the transcription API answers over a real socket, and
 * assertions read an EditText bound as the input target. Each test starts with "hello" and the
 * cursor after it, a granted microphone permission and a microphone that gives three loud chunks
 * and then silence. Results arrive on other threads, so waits poll while running the main looper.
 */
package com.fenmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoxtralInputMethodServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMistral mistral;
    private View keyboard;
    private EditText editor;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mistral = new FakeMistral(app);
        // Three 100 ms tone chunks come before silence; FakeMistral sends its deltas after the
        // first audio chunk arrives.
        Pcm.feed(3);
        VoxtralInputMethodService ime = Robolectric.setupService(VoxtralInputMethodService.class);
        keyboard = ime.onCreateInputView();
        editor = new EditText(app);
        editor.setText("hello");
        editor.setSelection(5);
        EditorInfo info = new EditorInfo();
        // Binds the service's input connection to the editor, so text the keyboard commits lands
        // in it.
        ime.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
    }

    @After
    public void tearDown() throws Exception {
        // Resets the static audio source so one test's custom source cannot reach the next.
        ShadowAudioRecord.clearSource();
        mistral.server.shutdown();
    }

    private void touch(int id, int action) {
        keyboard.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void awaitText(String expected) throws InterruptedException {
        FakeMistral.await(() -> editor.getText().toString().equals(expected));
        // Asserts after polling, so a timeout fails with both the expected and the actual text.
        assertEquals(expected, editor.getText().toString());
    }

    private void dictate(String expected) throws InterruptedException {
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        // The interim text is the two deltas joined after the existing text, before any final
        // answer.
        awaitText("hello good morning");
        touch(R.id.btnRecord, MotionEvent.ACTION_UP);
        awaitText(expected);
    }

    @Test
    public void dictationShowsInterimTextThenCommitsTheFinalText() throws Exception {
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        awaitText("hello good morning");
        assertEquals("the level bars show", View.VISIBLE, keyboard.findViewById(R.id.audioLevelView).getVisibility());
        touch(R.id.btnRecord, MotionEvent.ACTION_UP);
        // The committed final text ends with a space, unlike the interim text.
        awaitText("hello good morning ");
    }

    @Test
    public void translateToggleCommitsTheEnglishAnswer() throws Exception {
        mistral.chatAnswer = "good day";
        keyboard.findViewById(R.id.btnTranslate).performClick();
        try {
            // With the toggle on, the chat answer replaces the transcript in the committed text.
            dictate("hello good day ");
        } finally {
            // A second click turns the toggle back off, even when the dictation fails.
            keyboard.findViewById(R.id.btnTranslate).performClick();
        }
    }

    @Test
    public void chineseFollowsTheSimpleChinesePreference() throws Exception {
        mistral.language = "zh";
        mistral.done = "语音输入";
        // The server sends simplified script; with the preference unset, the traditional form is
        // committed. With the preference on, traditional text from the server is committed in
        // simplified form.
        dictate("hello 語音輸入 ");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("simpleChinese", true).commit();
        mistral.done = "語音輸入";
        // Resets the editor so the second dictation starts from the same "hello".
        editor.setText("hello");
        editor.setSelection(5);
        dictate("hello 语音输入 ");
    }

    @Test
    public void deleteRepeatsWhileHeldAndEnterReachesTheEditor() throws Exception {
        touch(R.id.btnDel, MotionEvent.ACTION_DOWN);
        // Pressing deletes one character at once; holding for 600 ms of main-looper time deletes
        // two more.
        assertEquals("hell", editor.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("he", editor.getText().toString());
        touch(R.id.btnDel, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After release the repeat stops, so the text stays "he".
        assertEquals("he", editor.getText().toString());

        keyboard.findViewById(R.id.btnEnter).performClick();
        assertEquals("he\n", editor.getText().toString());
    }

    @Test
    public void backToThePreviousKeyboardDropsInterimText() throws Exception {
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        awaitText("hello good morning");
        Thread.sleep(100); // lets the network thread finish setting the partial as composing text
        keyboard.findViewById(R.id.btnKeyboard).performClick();
        touch(R.id.btnRecord, MotionEvent.ACTION_UP);
        // Gives a late final result time to arrive, so the check below would catch it if it were
        // still committed.
        Thread.sleep(300);
        awaitText("hello ");
    }

    @Test
    public void guardsShowTheirToasts() throws Exception {
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        awaitText("hello good morning");
        // A second press while a dictation runs shows please_wait instead of starting another.
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        touch(R.id.btnRecord, MotionEvent.ACTION_UP);
        awaitText("hello good morning ");

        // A key of spaces counts as missing once trimmed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mistral_api_key", " ").commit();
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.mistral_api_key_missing), ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        // Checked without idling the looper, so this toast must be shown during the touch itself.
        assertEquals(app.getString(R.string.need_record_audio_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingErrorShowsNoInput() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // A negative count makes Recorder throw on its first read, so nothing is captured
                // and it reports a recording error.
                return -3;
            }
        });
        touch(R.id.btnRecord, MotionEvent.ACTION_DOWN);
        FakeMistral.await(() -> app.getString(R.string.error_no_input).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.error_no_input), ShadowToast.getTextOfLatestToast());
        // The original text survives the failed dictation.
        assertTrue(editor.getText().toString().startsWith("hello"));
    }
}
