package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The speech models the mod knows, where they live on disk, and whether they are there.
 *
 * <p>Each model is one archive holding one folder; it is unpacked to {@link #pathOf} and marked
 * installed only once whole.
 */
public final class SpeechModels {

    /** What does the listening. */
    public enum Engine { VOSK, SHERPA_STREAMING, SHERPA_OFFLINE }

    /**
     * One model.
     *
     * @param id        starts with the language code, for example {@code en-zipformer}
     * @param language  the language's name, for the player
     * @param engine    what runs it
     * @param megabytes the size of the download
     * @param url       the archive, a {@code .zip} or a {@code .tar.bz2}
     */
    public record Entry(String id, String language, Engine engine, int megabytes, String url) {

        /** The folder the archive holds, named like the archive. */
        public String folder() {
            return url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\.(zip|tar\\.bz2)$", "");
        }

        /** The language code the id starts with. */
        public String code() {
            return id.split("-")[0];
        }
    }

    private static final String SHERPA = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/";
    private static final String VOSK = "https://alphacephei.com/vosk/models/";

    /** Written into a model's folder once it is whole. */
    private static final String MARKER = ".installed";

    /** The known models by id, each language's in order of preference. */
    private static final Map<String, Entry> CATALOGUE = new LinkedHashMap<>();

    static {
        add(new Entry("en-zipformer", "English", Engine.SHERPA_STREAMING, 121,
                SHERPA + "sherpa-onnx-streaming-zipformer-en-20M-2023-02-17.tar.bz2"));
        add(new Entry("en-whisper-tiny", "English", Engine.SHERPA_OFFLINE, 113,
                SHERPA + "sherpa-onnx-whisper-tiny.en.tar.bz2"));
        add(new Entry("en-vosk-small", "English", Engine.VOSK, 40,
                VOSK + "vosk-model-small-en-us-0.15.zip"));
        add(new Entry("ru-whisper-tiny", "Russian", Engine.SHERPA_OFFLINE, 111,
                SHERPA + "sherpa-onnx-whisper-tiny.tar.bz2"));
        add(new Entry("ru-vosk-small", "Russian", Engine.VOSK, 45,
                VOSK + "vosk-model-small-ru-0.22.zip"));
    }

    private SpeechModels() {}

    private static void add(Entry entry) {
        CATALOGUE.put(entry.id(), entry);
    }

    public static Map<String, Entry> catalogue() {
        return CATALOGUE;
    }

    /** The model with this id; a bare language code names that language's default. */
    public static Entry byId(String id) {
        if (id == null) return null;
        Entry entry = CATALOGUE.get(id);
        if (entry != null || id.contains("-")) return entry;
        String fallback = defaultFor(id);
        return fallback == null ? null : CATALOGUE.get(fallback);
    }

    /** The model whose archive unpacks to this folder. */
    public static Entry byFolder(String folder) {
        for (Entry entry : CATALOGUE.values()) {
            if (entry.folder().equals(folder)) return entry;
        }
        return null;
    }

    /**
     * The id of a language's default model: its first that runs on this machine, else its first.
     *
     * @return that id, or null when the catalogue has nothing for the language
     */
    public static String defaultFor(String code) {
        Entry first = null;
        for (Entry entry : CATALOGUE.values()) {
            if (!entry.code().equals(code)) continue;
            if (first == null) first = entry;
            boolean runs = entry.engine() == Engine.VOSK
                    ? VoskNatives.isSupported()
                    : SherpaNatives.buildForThisMachine() != null;
            if (runs) return entry.id();
        }
        return first == null ? null : first.id();
    }

    static Path directory() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("voice_subtitles").resolve("models");
    }

    public static Path pathOf(Entry entry) {
        return directory().resolve(entry.folder());
    }

    public static boolean isInstalled(Entry entry) {
        return entry != null && Files.isRegularFile(pathOf(entry).resolve(MARKER));
    }

    /** Records that the model's folder is whole. */
    public static void markInstalled(Entry entry) throws IOException {
        Files.createDirectories(pathOf(entry));
        Files.writeString(pathOf(entry).resolve(MARKER), entry.id());
    }

    /** Deletes the model from disk. */
    public static void discard(Entry entry) {
        Path path = pathOf(entry);
        if (!Files.exists(path)) return;
        try (var walk = Files.walk(path)) {
            for (Path file : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
            VoiceSubtitles.LOGGER.warn("Threw away the speech model at {}", path);
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not throw away the speech model at {}", path, e);
        }
    }
}
