package com.fenmenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A Mistral API scripted by the test, on 127.0.0.1: after the first audio chunk it sends `deltas`;
 * on input_audio.end it sends the language and `done` (or `error` when set) and closes. The chat
 * route answers `chatAnswer`. Every request and client message is kept.
 */
public class FakeMistral extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public String[] deltas = {"good", " morning"};
    public String done = "good morning";
    public String language = "en";
    public String error = null;
    public String chatAnswer = "good morning";

    /** Starts the server and points the app's API key and base URL at it. */
    public FakeMistral(Context context) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("mistral_api_key", "test-key")
                .putString("mistral_base_url", "http://127.0.0.1:" + server.getPort())
                .commit();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        if (request.getPath().startsWith("/v1/chat/completions")) {
            return new MockResponse().setBody("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":"
                    + JSONObject.quote(chatAnswer) + "}}]}");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private boolean heardAudio;

            @Override
            public void onMessage(WebSocket socket, String text) {
                messages.add(text);
                if (text.contains("input_audio.append") && !heardAudio) {
                    heardAudio = true;
                    for (String delta : deltas) {
                        socket.send("{\"type\":\"transcription.text.delta\",\"text\":" + JSONObject.quote(delta) + "}");
                    }
                } else if (text.contains("input_audio.end")) {
                    if (error != null) {
                        socket.send("{\"type\":\"error\",\"error\":{\"message\":" + JSONObject.quote(error) + "}}");
                        return;
                    }
                    socket.send("{\"type\":\"transcription.language\",\"audio_language\":\"" + language + "\"}");
                    socket.send("{\"type\":\"transcription.done\",\"text\":" + JSONObject.quote(done) + "}");
                    socket.close(1000, null);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
            }
        });
    }

    /** Waits until `count` client messages arrived. */
    public void awaitMessages(int count) throws InterruptedException {
        await(() -> messages.size() >= count);
    }

    /** Polls, running the work posted to the main looper, until the condition holds or 5 s pass. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
