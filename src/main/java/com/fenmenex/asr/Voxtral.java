/*
 * Streams one dictation at a time to a remote realtime transcription service over a WebSocket and
 * reports text back through one listener. beginRealtimeSession() opens the socket,
 * appendAudioChunk() sends each chunk as base64 JSON, and finishRealtimeSession() marks the end of
 * audio. The socket's events reach handleEvent() on OkHttp's threads. Each session gets a fresh
 * number; events, failures and translation answers carry the number they were made for and are
 * dropped once it differs. Shared state is guarded by the object's lock, and the listener is
 * called outside it.
 */
package com.fenmenex.asr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.fenmenex.utils.InputLang;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Client of Mistral's realtime transcription API. A session streams PCM16 audio over a WebSocket;
 * the listener gets the growing transcript as partial results and the final text once the server
 * is done. With ACTION_TRANSLATE the final transcript is turned into English by the chat API.
 */
public class Voxtral {
    private static final String TAG = "Voxtral";

    private static final String DEFAULT_BASE_URL = "https://api.mistral.ai";
    private static final String REALTIME_PATH =
            "/v1/audio/transcriptions/realtime?model=voxtral-mini-transcribe-realtime-2602";
    private static final String CHAT_PATH = "/v1/chat/completions";
    private static final String TRANSLATE_MODEL = "mistral-small-latest";
    private static final String TRANSLATE_PROMPT =
            "Translate the user's text into English. Answer with the English translation alone.";
    private static final MediaType JSON = MediaType.get("application/json");

    /**
     * Sent first on every socket to declare the audio format: 16 kHz little-endian PCM16, which is
     * what Recorder produces.
     */
    private static final String SESSION_UPDATE =
            "{\"type\":\"session.update\",\"session\":{\"audio_format\":{\"encoding\":\"pcm_s16le\",\"sample_rate\":16000}}}";
    private static final String AUDIO_END = "{\"type\":\"input_audio.end\"}";

    public enum Action { TRANSCRIBE, TRANSLATE }

    public static final Action ACTION_TRANSCRIBE = Action.TRANSCRIBE;
    public static final Action ACTION_TRANSLATE = Action.TRANSLATE;

    public interface VoxtralListener {
        void onResultReceived(VoxtralResult result);

        void onUpdateReceived(String message);
    }

    private final Context mContext;
    private OkHttpClient client;
    private VoxtralListener mListener;
    private String language = "";
    private Action action = ACTION_TRANSCRIBE;

    // The current session; events of an earlier one carry another id and are dropped.
    private int session = 0;
    private boolean inProgress = false;
    private boolean partials = false;
    private WebSocket socket;
    private String baseUrl;
    private String apiKey;
    /**
     * All delta texts of the current session joined in order; it is reset when a session begins.
     */
    private final StringBuilder transcript = new StringBuilder();
    /**
     * The language the server reported for this session, or "" until it sends one.
     */
    private String detectedLanguage = "";

    public Voxtral(Context context) {
        mContext = context;
    }

    /** The model runs at Mistral, so only the HTTP client is made here. */
    public synchronized void loadModel(String modelPath, String vocabPath, boolean multilingual) {
        // Repeated calls keep the existing client. unloadModel() drops it, and
        // beginRealtimeSession() then refuses to start until this runs again.
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public synchronized void unloadModel() {
        stop();
        client = null;
    }

    public void setListener(VoxtralListener listener) {
        mListener = listener;
    }

    /** An InputLang id, or -1 for automatic detection. */
    public void setLanguage(int langId) {
        language = InputLang.getLanguageCodeById(InputLang.getLangList(), langId);
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public synchronized boolean isInProgress() {
        return inProgress;
    }

    public synchronized boolean beginRealtimeSession(Action action, boolean partials) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The key is trimmed, so a key of spaces counts as missing and the call returns false,
        // just as with no client or a session already running.
        String key = sp.getString("mistral_api_key", "").trim();
        if (client == null || key.isEmpty() || inProgress) {
            return false;
        }
        this.action = action;
        this.partials = partials;
        apiKey = key;
        // Read anew for each session, so a changed preference applies to the next dictation; a
        // translation's chat request reuses this URL and key.
        baseUrl = sp.getString("mistral_base_url", DEFAULT_BASE_URL);
        // Reset so that deltas and the language of the previous session do not leak into this one.
        transcript.setLength(0);
        detectedLanguage = "";
        Request request = new Request.Builder()
                .url(baseUrl + REALTIME_PATH)
                .header("Authorization", "Bearer " + apiKey)
                .build();
        // The pre-incremented id becomes the current session and is bound to this socket's
        // listener, so events from any earlier socket no longer match.
        socket = client.newWebSocket(request, new SessionListener(++session));
        // Queued right after opening; OkHttp sends it once the handshake finishes, ahead of any
        // audio appended later.
        socket.send(SESSION_UPDATE);
        inProgress = true;
        return true;
    }

    public synchronized void appendAudioChunk(byte[] buffer, int length) {
        if (socket != null) {
            // NO_WRAP keeps the base64 on one line, so the JSON string holds no raw newlines; a
            // full 3200-byte chunk becomes 4268 characters. Once the socket is gone after done,
            // stop() or a failure, chunks are dropped silently.
            socket.send("{\"type\":\"input_audio.append\",\"audio\":\""
                    + Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP) + "\"}");
        }
    }

    public synchronized void finishRealtimeSession() {
        if (socket != null) {
            // This only marks the end of audio. The final text comes later as a transcription.done
            // event, and inProgress stays true until then.
            socket.send(AUDIO_END);
        }
    }

    /** Ends any session at once; it gives no result. */
    public synchronized void stop() {
        // Bumping the id makes every event and callback still on its way for the old session fail
        // the id check, so stop() yields neither a result nor an error message.
        session++;
        inProgress = false;
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
    }

    private void handleEvent(int id, String text) {
        JSONObject event;
        try {
            // Parsed before the lock is taken; a malformed message is logged and ignored without
            // ending the session.
            event = new JSONObject(text);
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable event: " + text);
            return;
        }
        VoxtralResult result;
        String error = null;
        synchronized (this) {
            // Drops events from an old socket, or events arriving after the session ended.
            if (id != session || !inProgress) {
                return;
            }
            switch (event.optString("type")) {
                case "transcription.language":
                    detectedLanguage = event.optString("audio_language");
                    return;
                case "transcription.text.delta":
                    // Deltas are appended even when partials are off, so the joined text can stand
                    // in for an empty final text.
                    transcript.append(event.optString("text"));
                    if (!partials) {
                        return;
                    }
                    // A partial carries the whole text so far, not just the delta: after "good"
                    // and " morning" it is "good morning".
                    result = new VoxtralResult(transcript.toString(), resultLanguage(), true);
                    break;
                case "transcription.done":
                    String finalText = event.optString("text");
                    if (finalText.isEmpty()) {
                        finalText = transcript.toString();
                    }
                    // Closes with code 1000, normal closure; the socket is then forgotten, so
                    // later appends and finishRealtimeSession() do nothing.
                    socket.close(1000, null);
                    socket = null;
                    // inProgress stays true while translating, so isInProgress() and
                    // beginRealtimeSession() still see the session as busy. A blank transcript
                    // skips translation and is delivered as it is.
                    if (action == ACTION_TRANSLATE && !finalText.trim().isEmpty()) {
                        // A new id, so the closing socket's events no longer reach this session.
                        translate(++session, finalText);
                        return;
                    }
                    inProgress = false;
                    result = new VoxtralResult(finalText, resultLanguage(), false);
                    break;
                case "error":
                    JSONObject details = event.optJSONObject("error");
                    // Uses the nested message when the server gives one, otherwise the whole raw
                    // event text.
                    error = details != null ? details.optString("message") : text;
                    result = null;
                    break;
                default:
                    return;
            }
        }
        // The lock is released by now, so listener code runs without holding it.
        if (error != null) {
            fail(id, error);
        } else if (mListener != null) {
            mListener.onResultReceived(result);
        }
    }

    private String resultLanguage() {
        // A language the server detected wins over the configured one; with none detected, the
        // configured code is used, which may be "".
        return detectedLanguage.isEmpty() ? language : detectedLanguage;
    }

    private void translate(int id, String text) {
        // JSONObject.quote escapes quotes and control characters, so any transcript text still
        // yields valid JSON.
        String body = "{\"model\":\"" + TRANSLATE_MODEL + "\",\"messages\":["
                + "{\"role\":\"system\",\"content\":" + JSONObject.quote(TRANSLATE_PROMPT) + "},"
                + "{\"role\":\"user\",\"content\":" + JSONObject.quote(text) + "}]}";
        Request request = new Request.Builder()
                .url(baseUrl + CHAT_PATH)
                .header("Authorization", "Bearer " + apiKey)
                .post(RequestBody.create(body, JSON))
                .build();
        // The callback runs later on an OkHttp thread; it must take the lock itself before
        // touching session state.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(id, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String english;
                // try-with-resources closes the response on every path, including the early return
                // on an HTTP error.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        fail(id, "Translation failed: HTTP " + r.code());
                        return;
                    }
                    // The first choice's message content is taken as the English text; a body of
                    // any other shape throws JSONException and ends the session through fail().
                    english = new JSONObject(r.body().string()).getJSONArray("choices")
                            .getJSONObject(0).getJSONObject("message").getString("content");
                } catch (IOException | JSONException e) {
                    fail(id, String.valueOf(e.getMessage()));
                    return;
                }
                synchronized (Voxtral.this) {
                    // Checked after the network round trip, because stop() may have run while the
                    // request was pending.
                    if (id != session || !inProgress) {
                        return;
                    }
                    inProgress = false;
                }
                if (mListener != null) {
                    // Always tagged "en", whatever language was spoken.
                    mListener.onResultReceived(new VoxtralResult(english, "en", false));
                }
            }
        });
    }

    /** Ends the session id, when it is still the current one, and passes the message on. */
    private void fail(int id, String message) {
        synchronized (this) {
            // A failure of a session that already ended or was replaced is dropped, so an error is
            // reported at most once per session.
            if (id != session || !inProgress) {
                return;
            }
            // Synchronized methods are reentrant, so stop() can run under the lock this thread
            // already holds.
            stop();
        }
        Log.w(TAG, message);
        if (mListener != null) {
            mListener.onUpdateReceived(message);
        }
    }

    private class SessionListener extends WebSocketListener {
        private final int id;

        SessionListener(int id) {
            this.id = id;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleEvent(id, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close handshake. After a normal done the session has already
            // ended or moved on, so the fail() below is ignored; a close before done ends the
            // session with this message.
            webSocket.close(1000, null);
            fail(id, "Session closed: " + code + " " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A response exists when the handshake itself was refused, so its HTTP status is
            // reported; otherwise the exception message is used, or "null" when there is none.
            fail(id, response != null ? "HTTP " + response.code() + " " + response.message()
                    : String.valueOf(t.getMessage()));
        }
    }
}
