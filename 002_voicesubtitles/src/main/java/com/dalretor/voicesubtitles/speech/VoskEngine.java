/*
 * Wraps the Vosk library as a speech engine: load checks the native library, then builds one Model
 * from the installed model path, and each open creates its own 16 kHz Recognizer over that shared
 * model. Stream results come back as Vosk JSON strings, from which the trimmed text or partial
 * field is read, or an empty string if unreadable.
 */
package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

final class VoskEngine implements SpeechEngine {

    /**
     * Sample rate given to each Recognizer, matching the 16 kHz audio the sessions feed.
     */
    private static final float RATE = 16_000f;


    private final String modelId;
    private final Model model;

    private VoskEngine(String modelId, Model model) {
        this.modelId = modelId;
        this.model = model;
    }

    /**
     * Throws instead of returning null when the natives are unavailable, so the loader thread
     * records the message and marks the slot FAILED.
     */
    static VoskEngine load(SpeechModels.Entry entry) throws IOException {
        if (!VoskNatives.load()) {
            throw new IllegalStateException("Vosk native library unavailable: " + VoskNatives.failure());
        }
        LibVosk.setLogLevel(LogLevel.WARNINGS);
        Model model = new Model(SpeechModels.pathOf(entry).toString());
        return new VoskEngine(entry.id(), model);
    }

    @Override public String modelId() { return modelId; }

    /**
     * Returns null on failure instead of throwing.
     */
    @Override public Stream open() {
        try {
            return new VoskStream(new Recognizer(model, RATE));
        } catch (Throwable t) {
            VoiceSubtitles.LOGGER.error("Could not start a Vosk recogniser", t);
            return null;
        }
    }

    /**
     * Closes only the shared model; streams opened from it are closed by their sessions.
     */
    @Override public void close() {
        try { model.close(); } catch (Throwable ignored) { }
    }


    private static final class VoskStream implements Stream {

        private final Recognizer recognizer;

        VoskStream(Recognizer recognizer) { this.recognizer = recognizer; }

        /**
         * acceptWaveForm returns true when Vosk ends an utterance, and its full result text is
         * returned; false yields null, meaning keep listening.
         */
        @Override public String accept(short[] pcm16k) {
            byte[] pcm = Resampler.toBytes(pcm16k);
            if (!recognizer.acceptWaveForm(pcm, pcm.length)) return null;

            return field(recognizer.getResult(), "text");
        }

        @Override public String partial() {
            return field(recognizer.getPartialResult(), "partial");
        }

        /**
         * Reads the final result, then resets the recognizer so the same stream can take the next
         * utterance.
         */
        @Override public String settle() {
            String text = field(recognizer.getFinalResult(), "text");
            reset();
            return text;
        }

        private void reset() {
            try { recognizer.reset(); } catch (Throwable ignored) { }
        }

        @Override public void close() {
            try { recognizer.close(); } catch (Throwable ignored) { }
        }

        /**
         * A missing field or any parse error yields an empty string, which callers treat as blank.
         */
        private static String field(String json, String name) {
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                return object.has(name) ? object.get(name).getAsString().trim() : "";
            } catch (Exception e) {
                return "";
            }
        }
    }
}
