/*
 * Runs a streaming sherpa-onnx transducer built from the encoder, decoder, joiner and tokens files
 * in a model's folder. The one recognizer is shared by every stream that open() hands out, and
 * each stream has its own native OnlineStream. accept() takes 16 kHz samples, converts them to
 * floats, decodes as far as it can, and returns text only once the recogniser finds an endpoint.
 * partial() reads the text so far, and settle() flushes whatever is left. The native libraries
 * must load before any recognizer is built.
 */
package com.dalretor.voicesubtitles.speech;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

/**
 * A streaming sherpa-onnx transducer: words come while the player is still talking, and an
 * utterance ends at the recogniser's own endpoint.
 */
final class SherpaEngine implements SpeechEngine {

    static final int RATE = 16_000;

    private final String modelId;
    private final OnlineRecognizer recognizer;

    private SherpaEngine(String modelId, OnlineRecognizer recognizer) {
        this.modelId = modelId;
        this.recognizer = recognizer;
    }

    static SherpaEngine load(SpeechModels.Entry entry) throws IOException {
        // The native libraries have to be in memory before any sherpa-onnx class is used, so a
        // failed load stops here with the reason SherpaNatives recorded.
        if (!SherpaNatives.load()) {
            throw new IllegalStateException("sherpa-onnx native library unavailable: " + SherpaNatives.failure());
        }
        Path dir = SpeechModels.pathOf(entry);
        OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
        transducer.encoder = file(dir, "encoder", ".onnx");
        transducer.decoder = file(dir, "decoder", ".onnx");
        transducer.joiner = file(dir, "joiner", ".onnx");

        OnlineModelConfig model = new OnlineModelConfig();
        model.transducer = transducer;
        model.tokens = file(dir, "tokens", ".txt");

        OnlineRecognizerConfig config = new OnlineRecognizerConfig(FeatureConfig.getFeatureConfig(RATE, 80), model);
        // With endpointing off, isEndpoint would never be true, and accept() would never hand back
        // a finished utterance.
        config.enableEndpoint = true;
        return new SherpaEngine(entry.id(), new OnlineRecognizer(null, config));
    }

    /** The model's file whose name holds {@code part} and ends in {@code suffix}, the int8 one if there is one. */
    static String file(Path dir, String part, String suffix) throws IOException {
        try (var files = Files.list(dir)) {
            // Names containing ".int8." sort first, because false orders before true, and ties go
            // alphabetically; given encoder-x.int8.onnx and encoder-x.onnx, the int8 file wins.
            return files.map(f -> f.getFileName().toString())
                    .filter(name -> name.contains(part) && name.endsWith(suffix))
                    .min(Comparator.comparing((String name) -> !name.contains(".int8.")).thenComparing(name -> name))
                    .map(name -> dir.resolve(name).toString())
                    .orElseThrow(() -> new IOException("No " + part + " file in " + dir));
        }
    }

    static float[] floats(short[] pcm) {
        float[] out = new float[pcm.length];
        // Scales signed 16-bit samples into the range -1 to just under 1: -32768 becomes -1.0 and
        // 32767 becomes about 0.99997.
        for (int i = 0; i < pcm.length; i++) out[i] = pcm[i] / 32768f;
        return out;
    }

    @Override public String modelId() { return modelId; }

    @Override public SpeechEngine.Stream open() {
        return new SherpaStream();
    }

    @Override public void close() {
        recognizer.release();
    }


    private final class SherpaStream implements SpeechEngine.Stream {

        private OnlineStream stream = recognizer.createStream();

        @Override public String accept(short[] pcm16k) {
            stream.acceptWaveform(floats(pcm16k), RATE);
            while (recognizer.isReady(stream)) recognizer.decode(stream);
            // A null result means the utterance is still going; the caller can call partial() for
            // the words heard so far.
            if (!recognizer.isEndpoint(stream)) return null;

            String text = partial();
            // The text is read before the reset, because the reset clears it and starts the next
            // utterance from nothing.
            recognizer.reset(stream);
            return text;
        }

        @Override public String partial() {
            return recognizer.getResult(stream).text.trim();
        }

        /** Pads and finishes the input so the last words are decoded, then starts a fresh stream. */
        @Override public String settle() {
            // RATE / 2 zero samples, which is half a second of silence, push the last words
            // through the model's look-ahead before the input is closed.
            stream.acceptWaveform(new float[RATE / 2], RATE);
            stream.inputFinished();
            while (recognizer.isReady(stream)) recognizer.decode(stream);
            String text = partial();
            stream.release();
            // A finished stream takes no more input, so a fresh one keeps this Stream usable for
            // the next utterance.
            stream = recognizer.createStream();
            return text;
        }

        @Override public void close() {
            stream.release();
        }
    }
}
