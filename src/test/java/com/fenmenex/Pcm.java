package com.fenmenex;

import android.media.AudioRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A microphone for the tests: each AudioRecord reads `speechChunks` 100 ms chunks of a loud tone,
 * then silence, each read taking 20 ms.
 */
public class Pcm implements ShadowAudioRecord.AudioRecordSource {
    private final int speechChunks;
    private int chunks = 0;

    public Pcm(int speechChunks) {
        this.speechChunks = speechChunks;
    }

    /** Every AudioRecord made from now on gets its own such source. */
    public static void feed(int speechChunks) {
        Map<AudioRecord, Pcm> sources = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new Pcm(speechChunks)));
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        boolean speech = chunks++ < speechChunks;
        for (int i = 0; i + 1 < size; i += 2) {
            short sample = speech ? (short) (8000 * Math.sin(i * 0.05)) : 0;
            data[offset + i] = (byte) sample;
            data[offset + i + 1] = (byte) (sample >> 8);
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
