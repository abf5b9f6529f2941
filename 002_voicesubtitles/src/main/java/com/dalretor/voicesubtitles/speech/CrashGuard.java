package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Remembers a model load that took the game down with it.
 *
 * <p>A load is marked on disk before it starts and the mark is taken away once it is
 * over, whichever way it went. A mark still there at the next start means the game died
 * during that load: its tag ({@code model:<id>} or {@code translate:<id>}) becomes the
 * suspect, which is not loaded again automatically until {@code /vsub model repair}
 * forgives it.
 */
public final class CrashGuard {

    /** The loads under way, by the thread doing each. */
    private static final Map<Thread, String> LOADING = new ConcurrentHashMap<>();

    private static volatile String suspect;

    private CrashGuard() {}

    private static Path directory() {
        return FabricLoader.getInstance().getConfigDir().resolve("voice_subtitles");
    }

    private static Path loadingFile() {
        return directory().resolve("crash_guard.loading");
    }

    private static Path suspectFile() {
        return directory().resolve("crash_guard.suspect");
    }

    /** Turns a mark left by the last run into the suspect, and reads the suspect kept from before. */
    public static synchronized void init() {
        try {
            Path loading = loadingFile();
            if (Files.isRegularFile(loading)) {
                String crashed = Files.readString(loading).strip().split("\n")[0].strip();
                Files.delete(loading);
                if (!crashed.isEmpty()) {
                    VoiceSubtitles.LOGGER.warn("The game went down last time while loading '{}'", crashed);
                    Files.writeString(suspectFile(), crashed);
                }
            }
            Path kept = suspectFile();
            String found = Files.isRegularFile(kept) ? Files.readString(kept).strip() : "";
            suspect = found.isEmpty() ? null : found;
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not read the crash marks", e);
        }
    }

    /** Marks a load on this thread as started. */
    public static void begin(String tag) {
        LOADING.put(Thread.currentThread(), tag);
        write();
    }

    /** Takes this thread's mark away again; harmless when there is none. */
    public static void end() {
        if (LOADING.remove(Thread.currentThread()) != null) write();
    }

    public static boolean isSuspect(String tag) {
        return tag.equals(suspect);
    }

    /** The tag of the load that took the game down, or {@code null}. */
    public static String suspect() {
        return suspect;
    }

    /** Lets the suspect be loaded again. */
    public static synchronized void forgive() {
        suspect = null;
        try {
            Files.deleteIfExists(suspectFile());
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not clear the crash mark", e);
        }
    }

    private static synchronized void write() {
        try {
            if (LOADING.isEmpty()) {
                Files.deleteIfExists(loadingFile());
            } else {
                Files.createDirectories(directory());
                Files.writeString(loadingFile(), String.join("\n", LOADING.values()));
            }
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not write the crash mark", e);
        }
    }
}
