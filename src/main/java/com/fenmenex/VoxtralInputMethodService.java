/*
 * Implements a hold-to-talk voice keyboard. Pressing the record button opens a realtime recognizer
 * session and starts the recorder. Each recorded chunk is forwarded to the recognizer while
 * streamingSessionActive is set, and is also reduced to a level for the bar view. Partial results
 * replace the composing text in the focused field, and each final result is committed with a
 * trailing space. Releasing the button stops the recorder, whose "Recording done...!" status ends
 * the session. View changes are posted to a main-looper handler, and the composing state lives in
 * hasComposingText and lastInterimText.
 */
package com.fenmenex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.fenmenex.asr.Recorder;
import com.fenmenex.asr.Voxtral;
import com.fenmenex.asr.VoxtralResult;
import com.fenmenex.ui.AudioLevelBarsView;
import com.fenmenex.utils.AudioLevelEstimator;
import com.fenmenex.utils.HapticFeedback;

/**
 * VoxtralInputMethodService - A voice dictation keyboard.
 *
 * <p>While the record button is held, audio is streamed to the recognizer and the recognized text
 * is written into the focused text field.
 */
public class VoxtralInputMethodService extends InputMethodService {
    private static final String TAG = "VoxtralInputMethodService";

    /**
     * Held in a static field, so the choice survives a rebuilt input view or a new service
     * instance in the same process. It is read only when a session begins, so toggling during
     * dictation affects only the next press.
     */
    private static boolean translate = false;

    // UI elements
    private ImageButton btnRecord;
    private ImageButton btnKeyboard;
    private ImageButton btnTranslate;
    private ImageButton btnEnter;
    private ImageButton btnDel;
    private AudioLevelBarsView audioLevelView;

    private Context mContext;
    /**
     * mRecorder is rebuilt in each onCreateInputView call. mVoxtral is created lazily by initModel
     * and set back to null by deinitModel. sp is assigned in onCreateInputView, and hasApiKey and
     * the result listener read it afterwards.
     */
    private Recorder mRecorder = null;
    private Voxtral mVoxtral = null;
    private SharedPreferences sp = null;

    // Use main looper for UI updates
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gates chunk forwarding in onAudioChunkReceived. It becomes true only when
     * beginRealtimeSession reports success, and it is cleared on release, error, stop and destroy.
     */
    private boolean streamingSessionActive = false;
    private Voxtral.Action currentSessionAction = Voxtral.ACTION_TRANSCRIBE;
    /**
     * Last partial text written as composing text, used to skip identical repeats. It is reset to
     * "" whenever composing ends.
     */
    private String lastInterimText = "";
    /**
     * Lets clearComposingText skip the editor calls when nothing is currently composing.
     */
    private boolean hasComposingText = false;

    @Override
    public void onCreate() {
        mContext = this;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the bars, unload the model, then clear the streaming flag so late
        // chunks are not forwarded, and finally stop the recorder if it is still running.
        if (audioLevelView != null) {
            audioLevelView.stop();
        }
        deinitModel();
        stopStreamingLoop();
        if (mRecorder != null && mRecorder.isInProgress()) {
            mRecorder.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // Release the model and stop recording when the connection has no editable field
        // (InputType.TYPE_NULL).
        if (attribute.inputType == InputType.TYPE_NULL) {
            Log.d(TAG, "Cancelling: onStartInput: inputType=" + attribute.inputType
                + ", package=" + attribute.packageName + ", fieldId=" + attribute.fieldId);
            deinitModel();
            if (mRecorder != null && mRecorder.isInProgress()) {
                mRecorder.stop();
            }
        }
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        styleImeNavigationBar();
        // Auto-initialize model if not already done
        if (mVoxtral == null) {
            initModel();
        }
    }

    @Override
    public View onCreateInputView() {
        styleImeNavigationBar();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Resets the stored language to "auto" every time the view is built, matching the
        // auto-detection used in beginStreamingSession.
        sp.edit().putString("language", "auto").apply();
        View keyboardView = getLayoutInflater().inflate(R.layout.voice_service, null);
        btnRecord = keyboardView.findViewById(R.id.btnRecord);
        btnKeyboard = keyboardView.findViewById(R.id.btnKeyboard);
        btnTranslate = keyboardView.findViewById(R.id.btnTranslate);
        btnEnter = keyboardView.findViewById(R.id.btnEnter);
        btnDel = keyboardView.findViewById(R.id.btnDel);
        audioLevelView = keyboardView.findViewById(R.id.audioLevelView);

        btnTranslate.setImageResource(translate ? R.drawable.ic_english_on_36dp : R.drawable.ic_english_off_36dp);
        // Called here only for its warning toast; the permission is checked again on every record
        // press.
        checkRecordPermission();

        mRecorder = new Recorder(this);
        mRecorder.setListener(
                new Recorder.RecorderListener() {
                    @Override
                    public void onUpdateReceived(String message) {
                        // The listener matches these exact status strings, and any other message
                        // is ignored.
                        if (message.equals("Recording...")) {
                            handler.post(
                                    () -> {
                                        btnRecord.setBackgroundResource(R.drawable.rounded_button_background_pressed);
                                        audioLevelView.start();
                                    });
                        } else if (message.equals("Recording done...!")) {
                            HapticFeedback.vibrate(mContext);
                            handler.post(
                                    () -> {
                                        btnRecord.setBackgroundResource(R.drawable.rounded_button_background);
                                        audioLevelView.stop();
                                    });
                            // Called directly rather than posted, so the session flag is cleared
                            // before any later chunk callback can forward more audio.
                            triggerFinalTranscription();
                        } else if (message.equals("Recording error...")) {
                            HapticFeedback.vibrate(mContext);
                            // On a recording error the session is abandoned rather than finalized:
                            // forwarding stops, the recognizer is stopped, and any partial text is
                            // removed from the field.
                            stopStreamingLoop();
                            // Stop any active speech recognition
                            if (mVoxtral != null && mVoxtral.isInProgress()) {
                                mVoxtral.stop();
                            }
                            handler.post(
                                    () -> {
                                        clearComposingText();
                                        btnRecord.setBackgroundResource(R.drawable.rounded_button_background);
                                        audioLevelView.stop();
                                        Toast.makeText(mContext, getString(R.string.error_no_input), Toast.LENGTH_SHORT)
                                                .show();
                                    });
                        }
                    }

                    @Override
                    public void onAudioChunkReceived(byte[] buffer, int length) {
                        // Audio reaches the recognizer only when all three conditions hold. The
                        // level is computed for every chunk regardless, so the bars move even
                        // without a session.
                        if (streamingSessionActive
                                && mVoxtral != null
                                && mVoxtral.isInProgress()) {
                            mVoxtral.appendAudioChunk(buffer, length);
                        }

                        float level = AudioLevelEstimator.calculateLevel(buffer, length);
                        handler.post(() -> audioLevelView.pushLevel(level));
                    }
                });

        // Setup delete button with repeat on long press
        btnDel.setOnTouchListener(
                new View.OnTouchListener() {
                    private Runnable initialDeleteRunnable;
                    private Runnable repeatDeleteRunnable;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            HapticFeedback.vibrate(mContext);
                            performDelete();
                            initialDeleteRunnable =
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            performDelete();
                                            repeatDeleteRunnable =
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            performDelete();
                                                            handler.postDelayed(this, 85);
                                                        }
                                                    };
                                            handler.postDelayed(repeatDeleteRunnable, 100);
                                        }
                                    };
                            handler.postDelayed(initialDeleteRunnable, 500);
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // The repeat runnable re-posts itself, so removing it here is what
                            // ends the loop. Both fields are nulled so the next press starts
                            // clean.
                            if (initialDeleteRunnable != null) {
                                handler.removeCallbacks(initialDeleteRunnable);
                            }
                            if (repeatDeleteRunnable != null) {
                                handler.removeCallbacks(repeatDeleteRunnable);
                            }
                            initialDeleteRunnable = null;
                            repeatDeleteRunnable = null;
                        }
                        // Consuming every event keeps the button from also producing a click.
                        return true;
                    }
                });

        // Record button listener
        btnRecord.setOnTouchListener(
                (v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The pressed look is posted before any check, and the release branch
                        // restores it even when the press was rejected.
                        handler.post(() -> btnRecord.setBackgroundResource(R.drawable.rounded_button_background_pressed));
                        if (checkRecordPermission()) {
                            // Ensure model is loaded
                            if (mVoxtral == null) {
                                initModel();
                            }
                            // Without a non-blank stored key no session or recording starts, and
                            // the press ends here.
                            if (!hasApiKey()) {
                                handler.post(
                                        () ->
                                                Toast.makeText(mContext, getString(R.string.mistral_api_key_missing), Toast.LENGTH_SHORT)
                                                        .show());
                                return true;
                            }
                            // A recognizer still in progress, for example one still finishing the
                            // previous session, blocks a new one until it completes.
                            if (!mVoxtral.isInProgress()) {
                                HapticFeedback.vibrate(this);
                                // Recording starts only if the realtime session actually opened,
                                // so chunks are never recorded without a session to receive them.
                                if (beginStreamingSession()) {
                                    handler.post(() -> audioLevelView.start());
                                    startRecording();
                                }
                            } else {
                                handler.post(() -> Toast.makeText(mContext, getString(R.string.please_wait), Toast.LENGTH_SHORT).show());
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        handler.post(
                                () -> {
                                    btnRecord.setBackgroundResource(R.drawable.rounded_button_background);
                                    audioLevelView.stop();
                                });
                        // Stopping the recorder leads to its "Recording done...!" status, which is
                        // where the session is finalized.
                        if (mRecorder != null && mRecorder.isInProgress()) {
                            mRecorder.stop();
                        }
                    }
                    return true;
                });

        // Switch back to regular keyboard
        btnKeyboard.setOnClickListener(
                v -> {
                    // Before switching away, any dictation is cancelled and the unfinished
                    // composing text is removed, so no partial text is left behind in the field.
                    if (mVoxtral != null) {
                        stopTranscription();
                    }
                    stopStreamingLoop();
                    audioLevelView.stop();
                    clearComposingText();
                    switchBackToKeyboard();
                });

        // Translation mode toggle
        btnTranslate.setOnClickListener(
                v -> {
                    translate = !translate;
                    btnTranslate.setImageResource(translate ? R.drawable.ic_english_on_36dp : R.drawable.ic_english_off_36dp);
                });

        // Enter button
        btnEnter.setOnClickListener(
                v -> {
                    HapticFeedback.vibrate(mContext);
                    performEnter();
                });

        return keyboardView;
    }

    private void startRecording() {
        mRecorder.start();
    }

    /**
     * Each call replaces mVoxtral with a new instance and attaches a fresh result listener.
     * Partial results go to the composing region, and final ones are committed.
     */
    private void initModel() {
        mVoxtral = new Voxtral(this);
        mVoxtral.loadModel("", "", true);
        Log.d(TAG, "Initialized Mistral realtime model");

        mVoxtral.setListener(
                new Voxtral.VoxtralListener() {
                    @Override
                    public void onResultReceived(VoxtralResult result) {
                        // A null result is treated as empty text, which updateComposingText and
                        // commitFinalText turn into clearing the composing region.
                        String transcript = result.getResult() == null ? "" : result.getResult();
                        // Chinese output is converted to simplified or traditional script
                        // according to the "simpleChinese" preference, which defaults to
                        // traditional.
                        if (result.getLanguage().equals("zh")) {
                            boolean simpleZh = sp.getBoolean("simpleChinese", false);
                            if (simpleZh) {
                                transcript = ZhConverterUtil.toSimple(transcript);
                            } else {
                                transcript = ZhConverterUtil.toTraditional(transcript);
                            }
                        }

                        // Partials are applied immediately, while finals are posted to the
                        // handler, so a commit runs after any work already queued there.
                        if (result.isPartial()) {
                            updateComposingText(transcript.trim());
                            return;
                        }

                        String finalText = transcript.trim();
                        handler.post(() -> commitFinalText(finalText));
                    }

                    @Override
                    public void onUpdateReceived(String message) {
                        // Status updates are not relevant for IME
                    }
                });
    }

    private boolean beginStreamingSession() {
        // The action is fixed from the translate flag before the null check, so it is recorded
        // even when no session can start.
        currentSessionAction = translate ? Voxtral.ACTION_TRANSLATE : Voxtral.ACTION_TRANSCRIBE;
        if (mVoxtral == null) {
            return false;
        }

        // Runs before the composing text is cleared, so the separating space is committed as
        // ordinary text ahead of the dictated words.
        ensureSpaceBeforeDictation();

        Log.d("VoxtralIME", "using auto language detection");
        mVoxtral.setLanguage(-1);
        lastInterimText = "";
        clearComposingText();
        // The flag takes the recognizer's answer directly, so a refused session leaves forwarding
        // off, and the caller then skips recording.
        streamingSessionActive = mVoxtral.beginRealtimeSession(currentSessionAction, true);
        return streamingSessionActive;
    }

    private void triggerFinalTranscription() {
        // Clearing the flag first stops further chunks from being appended while the session is
        // being finished.
        streamingSessionActive = false;
        handler.post(() -> audioLevelView.stop());
        if (mVoxtral != null && mVoxtral.isInProgress()) {
            mVoxtral.finishRealtimeSession();
        }
    }

    /**
     * Unlike triggerFinalTranscription, this cancels with stop() instead of finishing, and drops
     * the composing text instead of waiting for a final commit.
     */
    private void stopTranscription() {
        stopStreamingLoop();
        handler.post(() -> audioLevelView.stop());
        clearComposingText();
        if (mVoxtral != null) {
            mVoxtral.stop();
        }
    }

    private void updateComposingText(String newText) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // An empty partial removes the shown text instead of composing an empty string.
        if (newText.isEmpty()) {
            clearComposingText();
            return;
        }

        if (newText.equals(lastInterimText)) {
            return;
        }

        // The cursor argument of 1 places the cursor just after the composing text, so each new
        // partial replaces the previous one in the same region.
        inputConnection.setComposingText(newText, 1);
        hasComposingText = true;
        lastInterimText = newText;
    }

    private boolean commitFinalText(String finalText) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            clearComposingText();
            return false;
        }
        if (finalText.isEmpty()) {
            clearComposingText();
            return false;
        }

        // commitText replaces the composing region. For example, composing "hello wor" with final
        // "hello world" leaves "hello world " in the field, ready for the next dictation.
        boolean committed = inputConnection.commitText(finalText + " ", 1);
        inputConnection.finishComposingText();
        hasComposingText = false;
        lastInterimText = "";
        return committed;
    }

    private void clearComposingText() {
        InputConnection inputConnection = getCurrentInputConnection();
        // The editor is touched only when this keyboard actually set composing text. The local
        // state is reset either way.
        if (inputConnection != null && hasComposingText) {
            inputConnection.setComposingText("", 1);
            inputConnection.finishComposingText();
        }
        hasComposingText = false;
        lastInterimText = "";
    }

    private void performDelete() {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // Removes one character before the cursor. If the editor reports failure, a DEL key down
        // and up pair is sent instead.
        boolean deleted = inputConnection.deleteSurroundingText(1, 0);
        if (!deleted) {
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }
    }

    private void performEnter() {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        boolean sentDown = inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        boolean sentUp = inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A newline is committed only when both key events are rejected.
        if (!sentDown && !sentUp) {
            inputConnection.commitText("\n", 1);
        }
    }

    private void ensureSpaceBeforeDictation() {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection == null) {
            return;
        }

        // Looks at one character before the cursor. "abc|" becomes "abc |", while an empty field
        // or "abc |" is left unchanged.
        CharSequence before = inputConnection.getTextBeforeCursor(1, 0);
        if (before == null || before.length() == 0) {
            return;
        }

        char lastChar = before.charAt(before.length() - 1);
        if (!Character.isWhitespace(lastChar)) {
            inputConnection.commitText(" ", 1);
        }
    }

    private void switchBackToKeyboard() {
        // Fallback chain: the previous input method first, then the next one, then the first other
        // enabled input method, and finally the system picker.
        boolean switched = switchToPreviousInputMethod();
        if (!switched) {
            switched = switchToNextInputMethod(false);
        }

        if (!switched) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Builds this keyboard's id as package name plus "/" plus class name, so that the
                // loop skips this keyboard.
                String currentImeId = getPackageName() + "/" + VoxtralInputMethodService.class.getName();
                for (InputMethodInfo ime : imm.getEnabledInputMethodList()) {
                    if (!currentImeId.equals(ime.getId())) {
                        switchInputMethod(ime.getId());
                        switched = true;
                        break;
                    }
                }
                if (!switched) {
                    imm.showInputMethodPicker();
                }
            }
        }
    }

    private boolean checkRecordPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.need_record_audio_permission), Toast.LENGTH_SHORT).show();
        }
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasApiKey() {
        String key = sp.getString("mistral_api_key", "");
        // A key made only of whitespace counts as missing.
        return key != null && !key.trim().isEmpty();
    }

    private void deinitModel() {
        if (mVoxtral != null) {
            // Nulling the field makes the lazy checks in onStartInputView and on record press
            // create a new model.
            mVoxtral.unloadModel();
            mVoxtral = null;
        }
    }

    private void styleImeNavigationBar() {
        if (getWindow() == null) {
            return;
        }
        // getWindow() returns the input method's dialog, and its getWindow() returns the platform
        // window whose navigation bar is styled.
        android.view.Window ime = getWindow().getWindow();
        if (ime == null) {
            return;
        }
        ime.setNavigationBarColor(getColor(R.color.darkGrey));
        ime.setNavigationBarDividerColor(getColor(R.color.darkGrey));
        // The version checks guard calls that need Q or R. On R and later, clearing the
        // light-navigation appearance keeps the bar icons light against the dark grey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ime.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = ime.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
    }

    private void stopStreamingLoop() {
        // Only clears the forwarding flag; the recorder and recognizer keep running until they are
        // stopped separately.
        streamingSessionActive = false;
    }
}
