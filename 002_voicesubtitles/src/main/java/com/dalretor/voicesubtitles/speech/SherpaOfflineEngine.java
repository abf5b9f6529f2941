/*
 * Runs a sherpa-onnx Whisper model, which cannot decode as sound arrives. Each stream gathers the
 * utterance's samples as floats in a growing buffer, and every decode runs the whole buffer
 * through a new native stream. partial() decodes again only after at least one more second of
 * sound has come in. accept() settles by itself once the buffer reaches 28 seconds.
 */
package com.dalretor.voicesubtitles.speech;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;

/**
 * A non-streaming sherpa-onnx Whisper model: the utterance is heard whole once it is over, and the
 * guess while it goes on is worked out again after each second of new sound.
 */
final class SherpaOfflineEngine implements SpeechEngine {

    private static final int RATE = SherpaEngine.RATE;

    /** Whisper hears at most 30 s at once; longer speech is settled in pieces. */
    private static final int MAX_SAMPLES = 28 * RATE;

    /**
     * One second of sound at 16 kHz, which is 16000 samples.
     */
    private static final int GUESS_EVERY = RATE;

    private final String modelId;
    private final OfflineRecognizer recognizer;

    private SherpaOfflineEngine(String modelId, OfflineRecognizer recognizer) {
        this.modelId = modelId;
        this.recognizer = recognizer;
    }

    static SherpaOfflineEngine load(SpeechModels.Entry entry) throws IOException {
        if (!SherpaNatives.load()) {
            throw new IllegalStateException("sherpa-onnx native library unavailable: " + SherpaNatives.failure());
        }
        Path dir = SpeechModels.pathOf(entry);
        OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig(
                SherpaEngine.file(dir, "encoder", ".onnx"), SherpaEngine.file(dir, "decoder", ".onnx"));
        // The language comes from the id's prefix: "ru-whisper-tiny" gives "ru".
        whisper.language = entry.code();

        OfflineModelConfig model = new OfflineModelConfig();
        model.whisper = whisper;
        model.tokens = SherpaEngine.file(dir, "tokens", ".txt");

        OfflineRecognizerConfig config = new OfflineRecognizerConfig(FeatureConfig.getFeatureConfig(RATE, 80), model);
        return new SherpaOfflineEngine(entry.id(), new OfflineRecognizer(null, config));
    }

    @Override public String modelId() { return modelId; }

    @Override public SpeechEngine.Stream open() {
        return new WholeStream();
    }

    @Override public void close() {
        recognizer.release();
    }


    private final class WholeStream implements SpeechEngine.Stream {

        /**
         * The buffer starts at one second of sound and grows as the utterance runs on.
         */
        private float[] heard = new float[RATE];
        private int size;
        private int guessedAt;
        private String guess = "";

        @Override public String accept(short[] pcm16k) {
            if (size + pcm16k.length > heard.length) {
                // The buffer doubles, or grows to exactly what is needed if that is more: with a
                // capacity of 16000, 15000 samples held and 2000 arriving, it becomes 32000.
                heard = Arrays.copyOf(heard, Math.max(heard.length * 2, size + pcm16k.length));
            }
            for (short s : pcm16k) heard[size++] = s / 32768f;
            // At 448000 samples the piece is decoded and the buffer is emptied, so longer speech
            // goes on in a new piece.
            return size >= MAX_SAMPLES ? settle() : null;
        }

        @Override public String partial() {
            // Example: with guessedAt at 0 and 20000 samples, this decodes and sets guessedAt to
            // 20000; at 30000 the gap is only 10000, so the old guess is returned.
            if (size - guessedAt >= GUESS_EVERY) {
                guess = decode();
                guessedAt = size;
            }
            return guess;
        }

        @Override public String settle() {
            // Skips the native decode when no sound was heard.
            String text = size == 0 ? "" : decode();
            size = 0;
            guessedAt = 0;
            guess = "";
            return text;
        }

        private String decode() {
            OfflineStream stream = recognizer.createStream();
            // Only the filled part is passed, because the samples past size are stale.
            stream.acceptWaveform(Arrays.copyOf(heard, size), RATE);
            recognizer.decode(stream);
            String text = recognizer.getResult(stream).text.trim();
            stream.release();
            return text;
        }

        @Override public void close() {
            // Only the buffered sound is dropped, since this stream holds no native object of its
            // own; the recognizer belongs to the engine.
            size = 0;
        }
    }
}
