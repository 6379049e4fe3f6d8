/*
 * Dialog-style activity that answers a recognize intent with a bottom panel. Audio is recorded
 * either right on open in auto mode, with voice activity detection, or while the record button is
 * held. Recorded chunks stream into a Voxtral realtime session, and a non-empty final
 * transcription is returned as RESULT_OK through sendResult, which closes the activity. The
 * recorder's "Recording done...!" status finishes the session, and a 30-second countdown drives
 * the progress bar meanwhile. Cancel and the auto-mode toggle both close with RESULT_CANCELED.
 * streamingSessionActive decides which chunks reach the model.
 */
package com.fenmenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.fenmenex.asr.Recorder;
import com.fenmenex.asr.Voxtral;
import com.fenmenex.asr.VoxtralResult;
import com.fenmenex.utils.HapticFeedback;
import com.fenmenex.utils.InputLang;

import java.util.ArrayList;

public class VoxtralRecognizeActivity extends AppCompatActivity {
    private static final String TAG = "VoxtralRecognizeActivity";

    private ImageButton btnCancel, btnRecord, btnModeAuto;
    private CountDownTimer countDownTimer;

    private ProgressBar processingBar = null;

    private Context mContext;

    private Recorder mRecorder = null;
    private Voxtral mVoxtral = null;

    private SharedPreferences sp = null;

    /**
     * Mirrors the "imeModeAuto" preference and is flipped by the auto-mode button.
     */
    private boolean modeAuto = false;
    /**
     * True only between a successful beginRealtimeSession and the finish, cancel, error, or
     * destroy that clears it. Audio chunks are forwarded only while it is true.
     */
    private boolean streamingSessionActive = false;
    /**
     * Keeps the intent's language token so each new session reapplies it.
     */
    private int sessionLangToken = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // This activity resets the "language" key, not the service's "recognitionServiceLanguage".
        sp.edit().putString("language", "auto").apply();

        int langToken = -1;
        Intent intent = getIntent();
        String locale = intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
        Log.d("VoxtralRecognition", "defaulting to auto language detection");
        if (locale != null) {
            Log.d("VoxtralRecognition", "StartListening in " + locale);
            // Only the primary subtag is used: "fr-CA" becomes "fr". With no extra, the token
            // stays -1.
            String lang = locale.split("[-_]")[0].toLowerCase();
            langToken = InputLang.getIdForLanguage(InputLang.getLangList(), lang);
        } else {
            Log.d("VoxtralRecognition", "StartListening, no language specified");
        }
        sessionLangToken = langToken;

        // The model is built before the layout, so it exists before any touch or auto start can
        // use it.
        initModel(langToken);

        setContentView(R.layout.activity_recognize);

        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.BOTTOM;

        btnCancel = findViewById(R.id.btnCancel);
        btnRecord = findViewById(R.id.btnRecord);
        btnModeAuto = findViewById(R.id.btnModeAuto);
        processingBar = findViewById(R.id.processing_bar);

        // Auto mode comes from the preference and hides the record button below.
        modeAuto = sp.getBoolean("imeModeAuto", false);
        btnModeAuto.setImageResource(modeAuto ? R.drawable.ic_auto_on_36dp : R.drawable.ic_auto_off_36dp);

        mRecorder = new Recorder(this);
        mRecorder.setListener(new Recorder.RecorderListener() {
            @Override
            public void onUpdateReceived(String message) {
                // Recorder statuses update the button and progress bar through runOnUiThread, so
                // the views are changed on the main thread.
                if (message.equals("Recording...")) {
                    runOnUiThread(() -> btnRecord.setBackgroundResource(R.drawable.rounded_button_background_pressed));
                } else if (message.equals("Recording done...!")) {
                    HapticFeedback.vibrate(mContext);
                    runOnUiThread(() -> btnRecord.setBackgroundResource(R.drawable.rounded_button_background));
                    triggerFinalTranscription();
                } else if (message.equals("Recording error...")) {
                    // On a recording error, chunk forwarding stops, the timer is cancelled, the
                    // model is stopped, and the UI is reset. The activity stays open.
                    HapticFeedback.vibrate(mContext);
                    stopStreamingLoop();

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    if (mVoxtral != null && mVoxtral.isInProgress()) {
                        mVoxtral.stop();
                    }

                    runOnUiThread(() -> {
                        btnRecord.setBackgroundResource(R.drawable.rounded_button_background);
                        processingBar.setProgress(0);

                        Toast.makeText(mContext, R.string.error_no_input, Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onAudioChunkReceived(byte[] buffer, int bytesRead) {
                // Chunks are dropped unless a session is active and the model reports it is in
                // progress.
                if (!streamingSessionActive || mVoxtral == null || !mVoxtral.isInProgress()) {
                    return;
                }
                mVoxtral.appendAudioChunk(buffer, bytesRead);
            }
        });

        if (modeAuto) {
            btnRecord.setVisibility(View.GONE);

            // Without a key, auto mode only shows a toast. Nothing is recorded and the panel stays
            // open.
            if (hasApiKey()) {
                HapticFeedback.vibrate(this);
                if (beginStreamingSession()) {
                    startRecording();
                    runOnUiThread(() -> processingBar.setProgress(100));

                    // The bar tracks the remaining time: 30000 / 300 = 100 at the start, 15000 ms
                    // gives 50, and 0 at the end. onFinish is empty, so the timer never stops
                    // recording on its own.
                    countDownTimer = new CountDownTimer(30000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            runOnUiThread(() -> processingBar.setProgress((int)(millisUntilFinished / 300)));
                        }
                        public void onFinish() {
                        }
                    }.start();
                }
            } else {
                Toast.makeText(this, getString(R.string.mistral_api_key_missing), Toast.LENGTH_SHORT).show();
            }
        }

        // Toggling saves the new mode and closes with RESULT_CANCELED, so the new mode takes
        // effect on the next launch.
        btnModeAuto.setOnClickListener(v -> {
            modeAuto = !modeAuto;
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("imeModeAuto", modeAuto);
            editor.apply();

            btnRecord.setVisibility(modeAuto ? View.GONE : View.VISIBLE);
            btnModeAuto.setImageResource(modeAuto ? R.drawable.ic_auto_on_36dp : R.drawable.ic_auto_off_36dp);

            if (mVoxtral != null) {
                stopTranscription();
            }

            setResult(Activity.RESULT_CANCELED, null);
            finish();
        });

        // Press starts a session if permission, key, and an idle model allow it. Release stops the
        // recorder, and the final transcription starts from the recorder's "Recording done...!"
        // status.
        btnRecord.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                runOnUiThread(() -> btnRecord.setBackgroundResource(R.drawable.rounded_button_background_pressed));

                if (checkRecordPermission()) {
                    if (!hasApiKey()) {
                        Toast.makeText(this, getString(R.string.mistral_api_key_missing), Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    if (!mVoxtral.isInProgress()) {
                        HapticFeedback.vibrate(this);
                        if (beginStreamingSession()) {
                            startRecording();
                            runOnUiThread(() -> processingBar.setProgress(100));

                            countDownTimer = new CountDownTimer(30000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    runOnUiThread(() -> processingBar.setProgress((int) (millisUntilFinished / 300)));
                                }

                                public void onFinish() {
                                }
                            }.start();
                        }
                    } else {
                        // A press while the model is still busy only shows a "please wait" toast.
                        runOnUiThread(() -> Toast.makeText(this,
                                getString(R.string.please_wait), Toast.LENGTH_SHORT).show());
                    }

                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                runOnUiThread(() -> btnRecord.setBackgroundResource(R.drawable.rounded_button_background));

                if (mRecorder != null && mRecorder.isInProgress()) {
                    mRecorder.stop();
                }
            }

            // Every path returns true, so the touch is consumed.
            return true;
        });

        // Clears any running transcription before closing with RESULT_CANCELED.
        btnCancel.setOnClickListener(v -> {
            if (mVoxtral != null) {
                stopTranscription();
            }
            stopStreamingLoop();
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        });
    }

    /**
     * VAD is used only in auto mode. In hold-to-talk mode, releasing the button ends the
     * recording.
     */
    private void startRecording() {
        if (modeAuto) {
            mRecorder.initVad();
        }
        mRecorder.start();
    }

    private void initModel(int langToken) {
        mVoxtral = new Voxtral(this);
        mVoxtral.loadModel("", "", true);
        Log.d(TAG, "Initialized Mistral realtime model");

        mVoxtral.setLanguage(langToken);
        Log.d(TAG, "Language token " + langToken);

        // Partials are ignored here. Chinese finals are converted according to "simpleChinese",
        // which is a different key from the service's. A final that is empty after trimming sends
        // nothing and leaves the activity open.
        mVoxtral.setListener(new Voxtral.VoxtralListener() {
            @Override
            public void onUpdateReceived(String message) {
            }

            @Override
            public void onResultReceived(VoxtralResult result) {
                runOnUiThread(() -> processingBar.setIndeterminate(false));

                if (result.isPartial()) {
                    return;
                }

                String resultString = result.getResult();
                if (result.getLanguage().equals("zh")) {
                    boolean isSimpleChinese = sp.getBoolean("simpleChinese", false);
                    if (isSimpleChinese) {
                        resultString = ZhConverterUtil.toSimple(resultString);
                    } else {
                        resultString = ZhConverterUtil.toTraditional(resultString);
                    }
                }

                if (resultString.trim().length() > 0) {
                    sendResult(resultString.trim());
                }
            }
        });
    }

    private boolean hasApiKey() {
        String apiKey = sp.getString("mistral_api_key", "");
        return apiKey != null && !apiKey.trim().isEmpty();
    }

    /**
     * Returns a single candidate with confidence 1.0, then closes the activity.
     */
    private void sendResult(String text) {
        Intent resultIntent = new Intent();
        ArrayList<String> matches = new ArrayList<>();
        matches.add(text);

        resultIntent.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, matches);
        resultIntent.putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, new float[]{1.0f});
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Cancels any previous countdown first. It reapplies the stored language, then records whether
     * the session actually began; that flag gates chunk forwarding.
     */
    private boolean beginStreamingSession() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (mVoxtral == null) {
            return false;
        }

        mVoxtral.setLanguage(sessionLangToken);
        streamingSessionActive = mVoxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true);
        return streamingSessionActive;
    }

    /**
     * Clearing the flag stops further chunks from reaching the model. The bar turns indeterminate
     * while the final result is awaited, and is set back in onResultReceived.
     */
    private void triggerFinalTranscription() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        streamingSessionActive = false;

        if (mVoxtral != null && mVoxtral.isInProgress()) {
            runOnUiThread(() -> {
                processingBar.setProgress(0);
                processingBar.setIndeterminate(true);
            });
            mVoxtral.finishRealtimeSession();
        }
    }

    /**
     * Stops chunk forwarding and the model. The recorder is left untouched.
     */
    private void stopTranscription() {
        runOnUiThread(() -> processingBar.setIndeterminate(false));
        stopStreamingLoop();
        if (mVoxtral != null) {
            mVoxtral.stop();
        }
    }

    // Check the record permission
    private boolean checkRecordPermission() {
        // Only shows a toast when permission is missing; it does not request it.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.need_record_audio_permission), Toast.LENGTH_SHORT).show();
        }

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private void deinitModel() {
        if (mVoxtral != null) {
            mVoxtral.unloadModel();
            mVoxtral = null;
        }
    }

    /**
     * Chunk forwarding stops first, then the recorder, and the model is released last.
     */
    @Override
    public void onDestroy() {
        stopStreamingLoop();

        if (mRecorder != null && mRecorder.isInProgress()) {
            mRecorder.stop();
        }

        deinitModel();
        super.onDestroy();
    }

    /**
     * Only clears the gating flag. Recorder and model keep their state.
     */
    private void stopStreamingLoop() {
        streamingSessionActive = false;
    }
}
