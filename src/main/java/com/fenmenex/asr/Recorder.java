/*
 * Captures microphone audio on a worker thread started by start() and pushes 100 ms PCM16 chunks
 * to one listener as they are read. Two atomic flags link the caller and the worker. inProgress
 * blocks a second start() until the worker has released the AudioRecord and sent its final
 * message. stopRequested is checked before each read, so stop() ends the loop. A recording also
 * ends after 30 s of audio or, once initVad() was called, after a run of quiet chunks that follows
 * a loud one.
 */
package com.fenmenex.asr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.fenmenex.utils.AudioLevelEstimator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records 16 kHz mono PCM16 from the microphone on its own thread and hands each chunk (about
 * 100 ms) to its listener as soon as it is read. The listener hears "Recording..." when capture has
 * begun, then "Recording done...!" or, when nothing could be captured, "Recording error...".
 */
public class Recorder {
    private static final String TAG = "Recorder";

    public interface RecorderListener {
        void onUpdateReceived(String message);

        void onAudioChunkReceived(byte[] buffer, int length);
    }

    private static final String MSG_RECORDING = "Recording...";
    private static final String MSG_RECORDING_DONE = "Recording done...!";
    private static final String MSG_RECORDING_ERROR = "Recording error...";

    private static final int SAMPLE_RATE = 16000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    /**
     * 32000 / 10 = 3200 bytes, which is 1600 two-byte samples or 100 ms of audio per read.
     */
    private static final int CHUNK_BYTES = BYTES_PER_SECOND / 10;
    /**
     * 30 s of audio is 960000 bytes; with full 3200-byte reads the loop stops after 300 chunks.
     */
    private static final int MAX_RECORDING_BYTES = BYTES_PER_SECOND * 30;
    /** Silence after speech that ends a recording once initVad() was called. */
    private static final int VAD_SILENCE_BYTES = BYTES_PER_SECOND;
    /** A chunk whose AudioLevelEstimator level reaches this counts as speech. */
    private static final float VAD_SPEECH_LEVEL = 0.2f;

    private final Context mContext;
    private final AtomicBoolean inProgress = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private RecorderListener mListener;
    private boolean vadEnabled = false;

    public Recorder(Context context) {
        mContext = context;
    }

    public void setListener(RecorderListener listener) {
        mListener = listener;
    }

    /** From now on, speech followed by about a second of silence ends each recording. */
    public void initVad() {
        vadEnabled = true;
    }

    public void start() {
        // Only one worker runs at a time: a call made while one runs is ignored, not queued, and
        // the flag clears only at the very end of record().
        if (!inProgress.compareAndSet(false, true)) {
            return;
        }
        // Cleared before the thread starts, so a stop() left over from an earlier recording, or
        // one made before start(), cannot end this recording at once.
        stopRequested.set(false);
        new Thread(this::record, TAG).start();
    }

    public void stop() {
        // This only asks the worker to stop; it sees the flag before its next read. The chunk
        // being read is still delivered, and the final message comes later from the worker thread.
        stopRequested.set(true);
    }

    public boolean isInProgress() {
        return inProgress.get();
    }

    private void record() {
        AudioRecord audioRecord = null;
        boolean captured = false;
        try {
            if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("RECORD_AUDIO not granted");
            }
            int bufferSize = Math.max(CHUNK_BYTES * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A construction that fails can show up as a state other than initialized rather than
            // as an exception, so it is turned into one here to reach the error path.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord did not start");
            }
            // Sent only once recording has really started, so it never precedes an error from
            // setup.
            sendUpdate(MSG_RECORDING);

            int totalBytes = 0;
            int silenceBytes = 0;
            boolean heardSpeech = false;
            while (!stopRequested.get() && totalBytes < MAX_RECORDING_BYTES) {
                // A new array for each chunk, because the listener gets the array itself; reusing
                // one would let the next read overwrite a chunk the listener still holds.
                byte[] buffer = new byte[CHUNK_BYTES];
                int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                if (bytesRead < 0) {
                    throw new IllegalStateException("AudioRecord read failed: " + bytesRead);
                }
                // A zero-byte read adds nothing and loops back, so the stop flag is checked again.
                if (bytesRead == 0) {
                    continue;
                }
                totalBytes += bytesRead;
                if (mListener != null) {
                    mListener.onAudioChunkReceived(buffer, bytesRead);
                }
                // Example: 3 loud chunks, then quiet ones. Silence counts from the fourth chunk
                // and reaches 32000 bytes after 10 quiet chunks, so the recording ends after 13
                // chunks, or 1.3 s. Quiet chunks before any speech are never counted, so silence
                // alone runs until stop() or the 30 s cap.
                if (vadEnabled) {
                    if (AudioLevelEstimator.calculateLevel(buffer, bytesRead) >= VAD_SPEECH_LEVEL) {
                        heardSpeech = true;
                        silenceBytes = 0;
                    } else if (heardSpeech) {
                        silenceBytes += bytesRead;
                        if (silenceBytes >= VAD_SILENCE_BYTES) {
                            break;
                        }
                    }
                }
            }
            // Reached only when the loop ended without an exception; a failure after some chunks
            // were already delivered still leaves captured false and reports an error.
            captured = totalBytes > 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "Recording failed", e);
        } finally {
            // Runs on success and failure alike: stop() only while recording, release() always, so
            // the microphone is freed even when startRecording failed.
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }
        // The final message goes out before inProgress is cleared, so a listener that calls
        // start() from inside this callback is turned away.
        sendUpdate(captured ? MSG_RECORDING_DONE : MSG_RECORDING_ERROR);
        inProgress.set(false);
    }

    private void sendUpdate(String message) {
        if (mListener != null) {
            mListener.onUpdateReceived(message);
        }
    }
}
