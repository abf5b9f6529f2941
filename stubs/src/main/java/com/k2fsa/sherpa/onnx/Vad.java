// Stands in for the sherpa-onnx Java API: the voice activity detector. A plain energy detector: a window is speech
// when its RMS passes a threshold (the quiet window before it is kept too); speech ends after minSilenceDuration of quiet, and is kept when it lasted at least
// minSpeechDuration.
package com.k2fsa.sherpa.onnx;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class Vad {
    private final VadModelConfig config;
    private final Deque<SpeechSegment> segments = new ArrayDeque<>();
    private final Tools.Samples pending = new Tools.Samples();
    private final Tools.Samples speech = new Tools.Samples();
    private float[] before = new float[0];
    private boolean inSpeech;
    private int start;
    private int silent;
    private int seen;

    /**
     * The asset manager and the model files named in the config go unused here, whereas
     * sherpa-onnx loads a Silero VAD model through them.
     */
    public Vad(Object assetManager, VadModelConfig config) {
        this.config = config;
    }

    public void acceptWaveform(float[] samples) {
        pending.add(samples);
        int size = config.windowSize, used = 0;
        for (; used + size <= pending.size; used += size, seen += size) {
            float[] window = Arrays.copyOfRange(pending.data, used, used + size);
            // Each window is judged against the fixed RMS limit Tools.QUIET, whereas sherpa-onnx
            // compares the Silero model's speech probability with the threshold in its config.
            boolean quiet = Tools.quiet(window, 0, size);
            if (!inSpeech && !quiet) {
                inSpeech = true;
                start = seen - before.length;
                speech.clear();
                speech.add(before);
            }
            if (quiet) before = window;
            if (!inSpeech) continue;
            speech.add(window);
            silent = quiet ? silent + size : 0;
            if (silent >= config.minSilenceDuration * config.sampleRate) {
                if (speech.size - silent >= config.minSpeechDuration * config.sampleRate) {
                    segments.add(new SpeechSegment(start, Arrays.copyOf(speech.data, speech.size)));
                }
                inSpeech = false;
                silent = 0;
            }
        }
        System.arraycopy(pending.data, used, pending.data, 0, pending.size - used);
        pending.size -= used;
    }

    public boolean isSpeechDetected() {
        return inSpeech;
    }

    public boolean empty() {
        return segments.isEmpty();
    }

    public SpeechSegment front() {
        return segments.peekFirst();
    }

    public void pop() {
        segments.pollFirst();
    }

    public void clear() {
        segments.clear();
    }

    public void reset() {
        segments.clear();
        pending.clear();
        speech.clear();
        inSpeech = false;
        silent = 0;
        seen = 0;
        before = new float[0];
    }

    public void release() {
        reset();
    }
}
