/*
 * Implements the platform speech recognition service. For each listening request it checks the
 * record permission and the stored API key, then builds a fresh Voxtral model and Recorder.
 * Recorded audio chunks go into a realtime transcription session, and partial and final text go
 * back through the framework callback. The recorder's status strings drive the flow: "Recording
 * done...!" finishes the session. The model's final result then ends speech, releases the model,
 * and delivers either results or a no-match error. Cancel stops recording and releases the model,
 * while stop-listening only stops the recorder so the session can still finish.
 */
package com.fenmenex;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.fenmenex.asr.Recorder;
import com.fenmenex.asr.Voxtral;
import com.fenmenex.asr.VoxtralResult;
import com.fenmenex.utils.HapticFeedback;
import com.fenmenex.utils.InputLang;

import java.util.ArrayList;

public class VoxtralRecognitionService extends RecognitionService {
    private static final String TAG = "VoxtralRecognitionService";

    private Recorder mRecorder = null;
    private Voxtral mVoxtral = null;

    /**
     * Set by onCancel and cleared at the start of each request. While set,
     * startTranscriptionSession and finishTranscriptionSession return early.
     */
    private boolean recognitionCancelled = false;

    /**
     * Assigned in onStartListening. hasApiKey and the result listener read it, so both rely on a
     * request having started first.
     */
    private SharedPreferences sp = null;

    @Override
    protected void onStartListening(final Intent recognizerIntent, final Callback callback) {
        recognitionCancelled = false;

        final String locale = recognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored language preference is reset to "auto" on every request. The request's own
        // language travels separately as langToken.
        sp.edit().putString("recognitionServiceLanguage", "auto").apply();
        Log.d(TAG, "defaulting to auto language detection");

        int langToken = -1;
        if (locale != null) {
            Log.d(TAG, "StartListening in " + locale);
            // Only the primary subtag is kept: "en-US" becomes "en" and "zh_TW" becomes "zh". With
            // no language extra, the token stays -1.
            String lang = locale.split("[-_]")[0].toLowerCase();
            langToken = InputLang.getIdForLanguage(InputLang.getLangList(), lang);
        } else {
            Log.d(TAG, "StartListening, no language specified");
        }
        // On failure the permission check has already reported ERROR_INSUFFICIENT_PERMISSIONS, so
        // this only returns.
        if (!checkRecordPermission(callback)) {
            return;
        }

        // A missing or blank key reports ERROR_CLIENT before any model or recorder is created.
        if (!hasApiKey()) {
            try {
                callback.error(SpeechRecognizer.ERROR_CLIENT);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        // The model must exist before the listener and the isInProgress check below, both of which
        // dereference mVoxtral. An earlier request's recorder and model are released first.
        stopRecording();
        deinitModel();
        initModel(callback, langToken);

        mRecorder = new Recorder(this);
        mRecorder.setListener(new Recorder.RecorderListener() {
            @Override
            public void onUpdateReceived(String message) {
                // Fixed RMS levels act as an indicator: 10 while recording and -20 once recording
                // is done.
                if (message.equals("Recording...")) {
                    try {
                        callback.rmsChanged(10);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                } else if (message.equals("Recording done...!")) {
                    HapticFeedback.vibrate(VoxtralRecognitionService.this);
                    try {
                        callback.rmsChanged(-20);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                    // Asks the model to finish the realtime session. This is skipped if the
                    // request was cancelled or no session is in progress.
                    finishTranscriptionSession();
                } else if (message.equals("Recording error...")) {
                    // mVoxtral may already be null here if the model was released by cancel or by
                    // a delivered result.
                    if (mVoxtral != null && mVoxtral.isInProgress()) {
                        mVoxtral.stop();
                    }

                    try {
                        callback.error(SpeechRecognizer.ERROR_CLIENT);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }

                }
            }

            @Override
            public void onAudioChunkReceived(byte[] buffer, int bytesRead) {
                // Chunks that arrive before a session has begun, or after the model is released,
                // are dropped.
                if (mVoxtral == null || !mVoxtral.isInProgress()) {
                    return;
                }
                mVoxtral.appendAudioChunk(buffer, bytesRead);
            }
        });

        // Recording starts only if the session begins. If it fails, ERROR_CLIENT is reported and
        // the recorder is never started.
        if (!mVoxtral.isInProgress()) {
            HapticFeedback.vibrate(this);
            if (startTranscriptionSession()) {
                startRecording();

                try {
                    callback.beginningOfSpeech();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    callback.error(SpeechRecognizer.ERROR_CLIENT);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Does nothing when no recorder exists or it is not running.
     */
    private void stopRecording() {
        if (mRecorder != null && mRecorder.isInProgress()) {
            mRecorder.stop();
        }
    }

    @Override
    protected void onCancel(Callback listener) {
        Log.d(TAG, "cancel");
        // The flag is set before stopping so that a later "Recording done...!" status finds
        // finishTranscriptionSession returning early.
        recognitionCancelled = true;

        stopRecording();
        deinitModel();
    }

    @Override
    protected void onStopListening(Callback listener) {
        Log.d(TAG, "StopListening");
        // Only the recorder stops here. The model stays loaded so the session can finish and the
        // final result can be delivered.
        stopRecording();
    }

    private void initModel(final Callback callback, int langToken) {
        mVoxtral = new Voxtral(this);
        mVoxtral.loadModel("", "", true);
        Log.d(TAG, "Initialized Mistral realtime model");

        mVoxtral.setLanguage(langToken);
        Log.d(TAG, "Language token " + langToken);

        // Turns model results into callbacks: non-empty partials go to partialResults, a non-empty
        // final goes to results, and an empty final becomes ERROR_NO_MATCH.
        mVoxtral.setListener(new Voxtral.VoxtralListener() {
            @Override
            public void onResultReceived(VoxtralResult result) {
                String resultString = result.getResult();
                // A null result is treated as empty, so a null final result ends in
                // ERROR_NO_MATCH.
                if (resultString == null) {
                    resultString = "";
                }

                if (result.getLanguage().equals("zh")) {
                    // The default of false means Chinese output is converted to traditional
                    // characters unless the settings switch is on.
                    boolean isSimpleChinese = sp.getBoolean("RecognitionServiceSimpleChinese", false);
                    if (isSimpleChinese) {
                        resultString = ZhConverterUtil.toSimple(resultString);
                    } else {
                        resultString = ZhConverterUtil.toTraditional(resultString);
                    }
                }

                // Partials are trimmed, and empty ones are not sent. A partial never ends the
                // session.
                if (result.isPartial()) {
                    String partialResult = resultString.trim();
                    if (partialResult.length() > 0) {
                        try {
                            Bundle bundle = new Bundle();
                            ArrayList<String> resultList = new ArrayList<>();
                            resultList.add(partialResult);
                            bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, resultList);
                            callback.partialResults(bundle);
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return;
                }

                // final result
                if (resultString.trim().length() > 0) {
                    Log.d(TAG, resultString.trim());
                    try {
                        // endOfSpeech comes first, then the model is released. The text is already
                        // held in resultString, so results can still be sent afterwards.
                        callback.endOfSpeech();
                        deinitModel();

                        Bundle bundle = new Bundle();
                        ArrayList<String> resultList = new ArrayList<>();
                        resultList.add(resultString.trim());
                        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, resultList);
                        callback.results(bundle);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // Nothing was heard: the caller gets an error instead of waiting for results.
                    deinitModel();
                    try {
                        callback.error(SpeechRecognizer.ERROR_NO_MATCH);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }
            }


            @Override
            public void onUpdateReceived(String message) {
            }
        });
    }

    /**
     * Unlike the dialog activity, the service initialises voice activity detection on every
     * request. It then clears the cancelled flag once more.
     */
    private void startRecording() {
        mRecorder.initVad();
        mRecorder.start();

        recognitionCancelled = false;
    }

    /**
     * Returns false without touching the model when cancelled or when no model exists. Otherwise
     * the result is whatever beginRealtimeSession returns.
     */
    private boolean startTranscriptionSession() {
        if (recognitionCancelled || mVoxtral == null) {
            return false;
        }
        mVoxtral.setAction(Voxtral.ACTION_TRANSCRIBE);
        return mVoxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true);
    }

    private void finishTranscriptionSession() {
        if (recognitionCancelled || mVoxtral == null || !mVoxtral.isInProgress()) {
            return;
        }
        mVoxtral.finishRealtimeSession();
    }

    /**
     * Recorder and model are released before the framework teardown.
     */
    @Override
    public void onDestroy() {
        stopRecording();
        deinitModel();
        super.onDestroy();
    }

    /**
     * Nulling the field makes a second call a no-op and lets the null checks in the listeners
     * detect a released model.
     */
    private void deinitModel() {
        if (mVoxtral != null) {
            mVoxtral.unloadModel();
            mVoxtral = null;
        }
    }

    // Check the record permission
    private boolean checkRecordPermission(Callback listener) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, getString(R.string.need_record_audio_permission));

            try {
                listener.error(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }

            return false;
        }
        return true;
    }

    /**
     * A whitespace-only key counts as missing: "  " trims to empty, so this returns false.
     */
    private boolean hasApiKey() {
        String apiKey = sp.getString("mistral_api_key", "");
        return apiKey != null && !apiKey.trim().isEmpty();
    }

}
