// Stand-in for Mistral's API, so the app can be run on this machine: the realtime transcription
// WebSocket, recognized by Debian's pocketsphinx_continuous (packages pocketsphinx and
// pocketsphinx-en-us, US English only), and a chat-completions route that stands in for the
// language model by answering the user's message unchanged (English in English is itself).
// Usage: MistralStandInServer <port>; it serves http://127.0.0.1:<port> until stopped.
package mistral;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class MistralStandInServer extends Dispatcher {
    private static final int SAMPLE_RATE = 16000;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new MistralStandInServer());
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("Mistral stand-in serving http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        // Any non-empty bearer token is accepted here, whereas Mistral checks the key itself.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return new MockResponse().setResponseCode(401).setBody("{\"message\":\"Unauthorized\"}");
        }
        String path = request.getPath();
        if (path.startsWith("/v1/audio/transcriptions/realtime")) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        if (path.startsWith("/v1/chat/completions") && request.getMethod().equals("POST")) {
            return chat(request.getBody().readUtf8());
        }
        return new MockResponse().setResponseCode(404);
    }

    /** Answers with the last user message's text, in the chat-completions shape. */
    private static MockResponse chat(String body) {
        try {
            String text = "";
            JSONObject request = new JSONObject(body);
            JSONArray messages = request.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getString("role").equals("user")) {
                    text = message.getString("content");
                }
            }
            JSONObject answer = new JSONObject().put("role", "assistant").put("content", text);
            JSONObject choice = new JSONObject().put("index", 0).put("message", answer).put("finish_reason", "stop");
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(new JSONObject().put("object", "chat.completion")
                            .put("model", request.optString("model"))
                            .put("choices", new JSONArray().put(choice)).toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody("{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    /** One realtime session: collects the audio, and transcribes it on input_audio.end. */
    private static class Session extends WebSocketListener {
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

        @Override
        public void onOpen(WebSocket socket, okhttp3.Response response) {
            socket.send("{\"type\":\"session.created\",\"session\":{}}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject event = new JSONObject(text);
                switch (event.optString("type")) {
                    case "session.update":
                        socket.send(new JSONObject().put("type", "session.updated")
                                .put("session", event.optJSONObject("session")).toString());
                        break;
                    case "input_audio.append":
                        audio.write(Base64.getDecoder().decode(event.getString("audio")));
                        break;
                    case "input_audio.end":
                        // Audio is only collected until input_audio.end, so every delta here comes
                        // after the end, all at once. The real realtime API sends them while audio
                        // is still streaming.
                        String transcript = transcribe(audio.toByteArray());
                        // The language reported is always "en", whatever the audio, since the
                        // recognizer used here handles US English only.
                        socket.send("{\"type\":\"transcription.language\",\"audio_language\":\"en\"}");
                        String[] words = transcript.isEmpty() ? new String[0] : transcript.split(" ");
                        for (int i = 0; i < words.length; i++) {
                            socket.send(new JSONObject().put("type", "transcription.text.delta")
                                    .put("text", (i == 0 ? "" : " ") + words[i]).toString());
                        }
                        socket.send(new JSONObject().put("type", "transcription.done").put("text", transcript).toString());
                        socket.close(1000, null);
                        break;
                    default:
                        break;
                }
            } catch (JSONException | IOException | InterruptedException | IllegalArgumentException e) {
                socket.send("{\"type\":\"error\",\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}");
                socket.close(1000, null);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }
    }

    /** Writes the PCM16 mono audio as a WAV file and returns what pocketsphinx_continuous hears in it. */
    private static String transcribe(byte[] pcm) throws IOException, InterruptedException {
        File wav = File.createTempFile("voxtral-stand-in", ".wav");
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
            try (OutputStream file = Files.newOutputStream(wav.toPath())) {
                file.write(header.array());
                file.write(pcm);
            }

            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output;
            try (InputStream out = process.getInputStream()) {
                output = new String(out.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (process.waitFor() != 0) {
                throw new IOException("pocketsphinx_continuous exited with " + process.exitValue());
            }
            // Runs of whitespace collapse to single spaces, so splitting on one space gives the
            // words that the deltas replay, each after the first with a leading space.
            return output.trim().replaceAll("\\s+", " ");
        } finally {
            wav.delete();
        }
    }
}
