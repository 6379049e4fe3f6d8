/*
 * Tests the speech RecognitionService against the fake Mistral server. Each test starts listening
 * with an intent, and a proxy listener turns every callback into a string such as "onResults [good
 * morning]" in a shared list. Tests then wait for those strings, so order checks rest on the order
 * in which they arrived. Setup grants the recording permission, feeds audio and builds the
 * framework's Callback by reflection. Teardown clears the audio source and stops the server, so
 * each test starts fresh.
 */
package com.fenmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.AttributionSource;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the service as its binder does once the caller's permission is checked (the framework's
 * PermissionChecker has no service under Robolectric), and records the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxtralRecognitionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks are added from the service's threads while the test thread reads, so a
     * copy-on-write list lets both go on without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Binder token = new Binder();
    private final IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IRecognitionListener.class}, (proxy, method, args) -> {
                // asBinder gives the same token on every call, so the listener has one fixed
                // identity; every other call is logged and returns null.
                if (method.getName().equals("asBinder")) {
                    return token;
                }
                // A call with no arguments logs an empty string, which gives the trailing space in
                // "onBeginningOfSpeech ". A Bundle is reduced to its recognition list, as in
                // "onResults [good morning]". Any other first argument is logged as it is, as in
                // "onRmsChanged 10.0".
                Object arg = args == null ? "" : args[0] instanceof Bundle
                        ? ((Bundle) args[0]).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : args[0];
                events.add(method.getName() + " " + arg);
                return null;
            });
    private FakeMistral mistral;
    private VoxtralRecognitionService service;
    private RecognitionService.Callback callback;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mistral = new FakeMistral(app);
        Pcm.feed(1000);
        service = Robolectric.setupService(VoxtralRecognitionService.class);
        // Callback's constructor is not public, so it is looked up by its (service, listener,
        // attribution) signature. The attribution carries this process's uid and the app's
        // package, so permission checks see the grants made on the app.
        Constructor<RecognitionService.Callback> constructor = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        constructor.setAccessible(true);
        callback = constructor.newInstance(service, listener,
                new AttributionSource.Builder(Process.myUid()).setPackageName(app.getPackageName()).build());
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        mistral.server.shutdown();
    }

    private void start(String language) throws Exception {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // With a null language the extra is left out, and the service gets an intent with no
        // language at all.
        if (language != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        service.onStartListening(intent, callback);
    }

    private void await(String event) throws InterruptedException {
        FakeMistral.await(() -> events.contains(event));
        // The check is repeated, so an event that never comes fails the test with the whole event
        // list in the message.
        assertTrue(events + " holds " + event, events.contains(event));
    }

    @Test
    public void stopListeningGivesTheFinalResults() throws Exception {
        start("en-US");
        await("onPartialResults [good morning]");
        service.onStopListening(callback);
        await("onResults [good morning]");
        // containsAll ignores order, since partials and level changes may interleave. Only the
        // last three events are checked for exact order.
        assertTrue(events.containsAll(List.of("onBeginningOfSpeech ", "onRmsChanged 10.0", "onPartialResults [good]")));
        assertEquals(List.of("onRmsChanged -20.0", "onEndOfSpeech ", "onResults [good morning]"),
                events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void silenceIsNoMatch() throws Exception {
        // No deltas and an empty final text give the service nothing to report, which must end in
        // ERROR_NO_MATCH rather than an empty result.
        mistral.deltas = new String[0];
        mistral.done = "";
        start(null);
        // Two messages have reached the server, the session setup and then audio, before stopping.
        mistral.awaitMessages(2);
        service.onStopListening(callback);
        await("onError " + SpeechRecognizer.ERROR_NO_MATCH);
    }

    @Test
    public void chineseFollowsItsOwnPreference() throws Exception {
        // This preference key is not the one the activity tests use.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RecognitionServiceSimpleChinese", true).commit();
        // With no language reported by the server, the conversion to simplified characters has to
        // follow the zh-CN extra.
        mistral.language = "";
        mistral.done = "語音輸入";
        start("zh-CN");
        await("onPartialResults [good morning]");
        service.onStopListening(callback);
        await("onResults [语音输入]");
    }

    @Test
    public void cancelDropsTheResult() throws Exception {
        start(null);
        await("onPartialResults [good morning]");
        service.onCancel(callback);
        // A result that never comes cannot be awaited, so the test gives a late one half a second
        // to show up.
        Thread.sleep(500);
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("onResults")));
    }

    @Test
    public void noKeyOrNoPermissionIsAnError() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mistral_api_key", "").commit();
        start(null);
        // The error is checked right after start with no wait, so it must be reported before start
        // returns.
        assertEquals(List.of("onError " + SpeechRecognizer.ERROR_CLIENT), events);

        events.clear();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        start(null);
        assertEquals(List.of("onError " + SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS), events);
    }
}
