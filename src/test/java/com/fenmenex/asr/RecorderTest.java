/*
 * Tests the audio recorder alone. A listener records each status message and adds up the bytes of
 * every audio chunk, and each test waits until isInProgress turns false. It covers the ways a
 * capture ends: silence with VAD, or stop or the thirty-second cap without it. It also covers the
 * error raised when capture cannot start or cannot read.
 */
package com.fenmenex.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.fenmenex.FakeMistral;
import com.fenmenex.Pcm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Chunks arrive on the recorder's thread, so the running total is atomic.
     */
    private final AtomicInteger chunkBytes = new AtomicInteger();
    private Recorder recorder;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder = new Recorder(app);
        recorder.setListener(new Recorder.RecorderListener() {
            @Override
            public void onUpdateReceived(String message) {
                messages.add(message);
            }

            @Override
            public void onAudioChunkReceived(byte[] buffer, int length) {
                chunkBytes.addAndGet(length);
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void awaitEnd() throws InterruptedException {
        FakeMistral.await(() -> !recorder.isInProgress());
        assertFalse(recorder.isInProgress());
    }

    @Test
    public void speechThenSilenceEndsAVadRecording() throws Exception {
        Pcm.feed(5);
        // initVad turns on the silence check. Without it, the next test shows that silence does
        // not end the recording.
        recorder.initVad();
        recorder.start();
        assertTrue(recorder.isInProgress());
        awaitEnd();
        assertEquals(List.of("Recording...", "Recording done...!"), messages);
        // Five chunks of speech, then a second of silence: 15 chunks of 3200 bytes.
        assertEquals(15 * 3200, chunkBytes.get());
    }

    @Test
    public void withoutVadOnlyStopOrThirtySecondsEndIt() throws Exception {
        Pcm.feed(5);
        recorder.start();
        Thread.sleep(300);
        assertTrue("silence alone does not end it", recorder.isInProgress());
        recorder.stop();
        awaitEnd();
        assertEquals(List.of("Recording...", "Recording done...!"), messages);

        messages.clear();
        chunkBytes.set(0);
        // An empty source keeps the library's default reads. Nothing here calls stop, so the byte
        // count shows the cap: at 16 kHz, 16-bit mono is 32000 bytes a second, so 30 seconds gives
        // 960000 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {});
        recorder.start();
        awaitEnd();
        assertEquals(30 * 32000, chunkBytes.get());
    }

    @Test
    public void captureThatCannotStartOrReadIsAnError() throws Exception {
        // With the permission denied, only the error message comes, never "Recording...".
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.start();
        awaitEnd();
        assertEquals(List.of("Recording error..."), messages);

        messages.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A negative read count after a good start gives "Recording..." and then the error.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return -3;
            }
        });
        recorder.start();
        awaitEnd();
        assertEquals(List.of("Recording...", "Recording error..."), messages);
    }
}
