/*
 * Tests the Voxtral client's realtime session against the fake Mistral server. Beginning a session
 * opens the WebSocket, appended audio goes out base64-encoded, and finishing sends the end
 * message, after which one final VoxtralResult arrives. Results and update messages go into
 * blocking queues filled on the client's threads. They are read with a five-second timeout, so a
 * missing callback shows as null rather than a hang. The tests also read back what the server
 * recorded, to check the wire format, the trimmed key, translation through chat completions, and
 * how errors, refusals and a missing key end a session.
 */
package com.fenmenex.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.fenmenex.FakeMistral;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class VoxtralTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<VoxtralResult> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> updates = new LinkedBlockingQueue<>();
    private FakeMistral mistral;
    private Voxtral voxtral;

    @Before
    public void setUp() throws Exception {
        mistral = new FakeMistral(app);
        voxtral = new Voxtral(app);
        voxtral.loadModel("", "", true);
        voxtral.setListener(new Voxtral.VoxtralListener() {
            @Override
            public void onResultReceived(VoxtralResult result) {
                results.add(result);
            }

            @Override
            public void onUpdateReceived(String message) {
                updates.add(message);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        voxtral.unloadModel();
        mistral.server.shutdown();
    }

    private VoxtralResult next() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void streamsAudioAndGivesGrowingPartialsThenOneFinal() throws Exception {
        // The key is stored with spaces around it; the Authorization header below shows it trimmed
        // to "k1".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mistral_api_key", "  k1 ").commit();
        assertTrue(voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true));
        // A second begin while a session runs gives false.
        assertFalse("one session at a time", voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true));
        // Only the first three bytes are sent, which is why the append message below holds {1, 2,
        // 3}.
        voxtral.appendAudioChunk(new byte[]{1, 2, 3, 4}, 3);

        // Each partial is the whole text so far, not just the newest delta: "good", then "good
        // morning".
        VoxtralResult partial = next();
        assertTrue(partial.isPartial());
        assertEquals("good", partial.getResult());
        assertEquals("good morning", next().getResult());
        voxtral.finishRealtimeSession();
        VoxtralResult result = next();
        assertFalse(result.isPartial());
        assertEquals("good morning", result.getResult());
        assertEquals("en", result.getLanguage());
        assertFalse(voxtral.isInProgress());

        // The first request is the WebSocket upgrade, which carries the key and the model in the
        // query.
        RecordedRequest request = mistral.requests.get(0);
        assertEquals("Bearer k1", request.getHeader("Authorization"));
        assertEquals("/v1/audio/transcriptions/realtime?model=voxtral-mini-transcribe-realtime-2602", request.getPath());
        // The three messages come in order: session update, audio append, and the end sent by
        // finishRealtimeSession.
        mistral.awaitMessages(3);
        assertEquals("{\"type\":\"session.update\",\"session\":{\"audio_format\":{\"encoding\":\"pcm_s16le\",\"sample_rate\":16000}}}",
                mistral.messages.get(0));
        JSONObject append = new JSONObject(mistral.messages.get(1));
        assertEquals("input_audio.append", append.getString("type"));
        assertEquals(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), append.getString("audio"));
        assertEquals("{\"type\":\"input_audio.end\"}", mistral.messages.get(2));
    }

    @Test
    public void finalFallsBackToTheTextSoFarAndTheGivenLanguage() throws Exception {
        // With an empty final text and no detected language, the final falls back to the text
        // built from the deltas. Its language falls back to what setLanguage was given.
        mistral.done = "";
        mistral.language = "";
        voxtral.setLanguage(50260);
        // Partials are turned off here, so the only result is the final.
        assertTrue(voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, false));
        voxtral.appendAudioChunk(new byte[4], 4);
        mistral.awaitMessages(2);
        voxtral.finishRealtimeSession();
        VoxtralResult result = next();
        assertFalse("no partials were asked for", result.isPartial());
        assertEquals("good morning", result.getResult());
        assertEquals("zh", result.getLanguage());
    }

    @Test
    public void translateGivesTheChatAnswerInEnglish() throws Exception {
        mistral.done = "bonjour";
        mistral.chatAnswer = "hello";
        assertTrue(voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSLATE, false));
        voxtral.finishRealtimeSession();
        VoxtralResult result = next();
        assertEquals("hello", result.getResult());
        assertEquals("en", result.getLanguage());

        // Translation makes a second request after the WebSocket. The transcript "bonjour" goes in
        // as the user message at index 1, after the message at index 0. The chat answer "hello"
        // becomes the result, with language "en".
        RecordedRequest chat = mistral.requests.get(1);
        assertEquals("/v1/chat/completions", chat.getPath());
        assertEquals("Bearer test-key", chat.getHeader("Authorization"));
        JSONObject body = new JSONObject(chat.getBody().readUtf8());
        assertEquals("mistral-small-latest", body.getString("model"));
        JSONObject user = body.getJSONArray("messages").getJSONObject(1);
        assertEquals("user", user.getString("role"));
        assertEquals("bonjour", user.getString("content"));
    }

    @Test
    public void anErrorOrARefusalEndsTheSession() throws Exception {
        // An error event's message is passed on as an update, and it ends the session.
        mistral.error = "quota exceeded";
        assertTrue(voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true));
        voxtral.finishRealtimeSession();
        assertEquals("quota exceeded", updates.poll(5, TimeUnit.SECONDS));
        assertFalse(voxtral.isInProgress());

        // Swapping in a queue dispatcher makes the upgrade get a plain 401. The refusal surfaces
        // as an update naming the code, with no result.
        mistral.server.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher());
        mistral.server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(401));
        assertTrue(voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true));
        assertTrue(updates.poll(5, TimeUnit.SECONDS).contains("401"));
        assertFalse(voxtral.isInProgress());
        assertTrue(results.isEmpty());
    }

    @Test
    public void noKeyGivesFalse() {
        // A key of only whitespace counts as no key, so no session starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mistral_api_key", " ").commit();
        assertFalse(voxtral.beginRealtimeSession(Voxtral.ACTION_TRANSCRIBE, true));
        assertFalse(voxtral.isInProgress());
    }
}
