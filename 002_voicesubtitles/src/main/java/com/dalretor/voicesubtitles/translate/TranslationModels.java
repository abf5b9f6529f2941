package com.dalretor.voicesubtitles.translate;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.dalretor.voicesubtitles.speech.Archives;
import com.dalretor.voicesubtitles.speech.DownloadState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The models Marian translates with, where they live on disk, and how they get there.
 *
 * <p>Only the quantised ONNX files are fetched.
 */
public final class TranslationModels {

    /** One translation direction and the repository revision it is fetched from. */
    public record Entry(String from, String to, String repository, String revision, int megabytes) {

        /** The direction as {@code "from-to"}, for example {@code "ru-en"}. */
        public String id() {
            return from + "-" + to;
        }

        String urlOf(String file) {
            return "https://huggingface.co/" + repository + "/resolve/" + revision + "/" + file;
        }
    }

    /** The files fetched for every model, by repository path, and the name each is stored under. */
    private static final Map<String, String> FILES = new LinkedHashMap<>();

    static {
        FILES.put("onnx/encoder_model_quantized.onnx", "encoder.onnx");
        FILES.put("onnx/decoder_model_merged_quantized.onnx", "decoder.onnx");
        FILES.put("tokenizer.json", "tokenizer.json");
        FILES.put("generation_config.json", "generation_config.json");
    }

    /** The known models, by id. */
    private static final Map<String, Entry> CATALOGUE = new LinkedHashMap<>();

    static {
        add(new Entry("en", "ru", "Xenova/opus-mt-en-ru", "e050376e960175e8ddc5cff85025dc8436cddd68", 113));
        add(new Entry("ru", "en", "Xenova/opus-mt-ru-en", "afe8c6c738ec81b6d033fd8f44f9678a639a7c67", 113));
    }

    private TranslationModels() {
    }

    private static void add(Entry entry) {
        CATALOGUE.put(entry.id(), entry);
    }

    public static Map<String, Entry> catalogue() {
        return CATALOGUE;
    }

    /** The model translating {@code from} into {@code to}, or {@code null} if there is none. */
    public static Entry between(String from, String to) {
        if (from == null || to == null || from.equals(to)) {
            return null;
        }
        return CATALOGUE.get(from + "-" + to);
    }

    public static Path directory() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("voice_subtitles").resolve("translate");
    }

    public static Path pathOf(Entry entry) {
        return directory().resolve(entry.id());
    }

    /** True only when every file of the model is present and not empty. */
    public static boolean isInstalled(Entry entry) {
        if (entry == null) {
            return false;
        }
        Path path = pathOf(entry);
        for (String name : FILES.values()) {
            Path file = path.resolve(name);
            try {
                if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                    return false;
                }
            } catch (IOException ignored) {
                return false;
            }
        }
        return true;
    }

    /** Deletes the model from disk. */
    public static void discard(Entry entry) {
        Path path = pathOf(entry);
        try (var walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(file -> {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            });
            VoiceSubtitles.LOGGER.warn("Threw away the translation model at {}", path);
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not throw away the translation model at {}", path, e);
        }
    }

    /**
     * Fetches every file of a model, each through a {@code .part} file that is moved
     * into place once complete, reporting progress against the model's expected size.
     */
    public static void download(Entry entry, Archives.Progress progress) throws Exception {
        Path path = pathOf(entry);
        Files.createDirectories(path);

        long expected = (long) entry.megabytes() * 1024 * 1024;
        long done = 0;

        for (var file : FILES.entrySet()) {
            Path partial = path.resolve(file.getValue() + ".part");
            long base = done;
            Archives.download(entry.urlOf(file.getKey()), partial,
                    (read, total) -> progress.update(base + read, expected));
            done += Files.size(partial);
            Files.move(partial, path.resolve(file.getValue()),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        DownloadState.installing();
        VoiceSubtitles.LOGGER.info("Translation model {} installed at {}", entry.id(), path);
    }
}
