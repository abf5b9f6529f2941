package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.translate.Translation;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

/**
 * Conversation log: a persistent transcript of what was spoken.
 *
 * <p>Persistence is delegated to {@link LogStore}. This class owns only the in-memory
 * view, the capture rules and export.
 *
 * <p>An entry is captured <em>once</em> and carries the translation with it.
 */
public final class SubtitleLog {
    /**
     * Clock time only, e.g. 14:03:07; export() uses it as the prefix of each line.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Carries milliseconds so two exports in the same second get different file names, and uses no
     * colons so the name also works on file systems that reject them.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    /** Bounded, oldest-first. */
    private static final List<Entry> ENTRIES = Collections.synchronizedList(new ArrayList<>());

    private SubtitleLog() {}

    /** Drop anything past retention in the store and put back what survived. */
    public static void init() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();

        // Pruning and resuming run even when keepLog is off, so stored lines still age out.
        LogStore.prune(cfg.logKeepDays);
        LogStore.resumeChain();

        if (!cfg.keepLog) {
            return;
        }

        // The clamp keeps a capacity of 0 or less at one line, the same bound that record() and
        // file() trim to.
        List<Entry> previous = LogStore.load(Math.max(cfg.logCapacity, 1));
        if (previous.isEmpty()) {
            return;
        }

        synchronized (ENTRIES) {
            // Loaded lines go in front of anything captured since start-up, which keeps the list
            // oldest-first.
            ENTRIES.addAll(0, previous);
        }
        VoiceSubtitles.LOGGER.info("Conversation log: {} lines carried over", previous.size());
    }

    /** Who speaks an event that nobody spoke – a system line, not a person. */
    public static final UUID NOBODY = new UUID(0L, 0L);

    /** One logged line. {@code text} is what was said; {@code translation} what it meant. */
    public record Entry(long time, UUID speaker, String name, SubtitleFeed.Source source,
                        String text, String translation) {

        /**
         * An untranslated entry carries "" here, and translated() treats "" and null alike.
         */
        public Entry(long time, UUID speaker, String name, SubtitleFeed.Source source, String text) {
            this(time, speaker, name, source, text, "");
        }

        public boolean isEvent() {
            return source == SubtitleFeed.Source.EVENT;
        }

        public boolean translated() {
            return translation != null && !translation.isEmpty();
        }
    }

    /** Record something the game did – a line that was never spoken. */
    public static void recordEvent(class_2561 what) {
        // Only LogEvents.wanted() gates events; keepLog is not checked here.
        if (!LogEvents.wanted()) {
            return;
        }
        Entry entry = new Entry(System.currentTimeMillis(), NOBODY, "",
                SubtitleFeed.Source.EVENT, what.getString());
        file(entry);
    }

    /**
     * Capture a finished line. A line is logged at most once.
     */
    public static void record(SubtitleFeed.Line line) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.keepLog || line.placeholder() || line.logged || line.source == SubtitleFeed.Source.CHAT) {
            // Chat is captured in full when it is received, not from these lines.
            return;
        }

        // The flag is set before filing, so a second call for the same line returns at the check
        // above.
        line.logged = true;

        Entry entry = new Entry(
                line.startedAt(), line.speaker, NameResolver.nameOf(line.speaker).getString(),
                line.source, line.text(), line.translation());

        synchronized (ENTRIES) {
            ENTRIES.add(entry);
            // Keep the in-memory view within the configured capacity.
            int over = ENTRIES.size() - Math.max(cfg.logCapacity, 1);
            for (int i = 0; i < over; i++) {
                ENTRIES.remove(0);
            }
        }

        // The store is written outside the lock, so a slow append does not hold up readers of
        // ENTRIES.
        LogStore.append(entry);
    }

    /**
     * Record one chat message.
     *
     * <p>The translation is fetched when the message is seen, and the entry is filed
     * together with it once it is available.
     */
    public static void recordChat(class_2561 message) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.keepLog || !cfg.logChat || message == null) {
            return;
        }

        String raw = message.getString().trim();
        if (raw.isEmpty()) {
            return;
        }

        // Taken when the message is seen, not when the translation arrives, so the entry sorts by
        // receipt time.
        long time = System.currentTimeMillis();

        // Translate only the message body, without the author.
        String body = cfg.translateChat ? ChatSubtitles.bodyOf(message, ChatSubtitles.findAuthor(message)) : "";

        // The entry is filed only from the callback, so a chat line enters the log at most once
        // and possibly after later lines.
        Translation.ofText(body, translation ->
                file(new Entry(time, NOBODY, "", SubtitleFeed.Source.CHAT, raw, translation)));
    }

    /**
     * Shared by events and chat. It checks neither keepLog nor a logged flag, so callers must
     * gate.
     */
    private static void file(Entry entry) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        synchronized (ENTRIES) {
            ENTRIES.add(entry);
            int over = ENTRIES.size() - Math.max(cfg.logCapacity, 1);
            for (int i = 0; i < over; i++) {
                ENTRIES.remove(0);
            }
        }
        LogStore.append(entry);
    }

    /** An oldest-first snapshot of the log. */
    public static List<Entry> entries() {
        List<Entry> copy;
        synchronized (ENTRIES) {
            // The copy is made and sorted under the lock; ENTRIES itself stays in filing order.
            // List.sort is stable, so lines with equal times keep filing order.
            copy = new ArrayList<>(ENTRIES);
            // Answers may have arrived after later lines were filed.
            copy.sort(Comparator.comparingLong(Entry::time));
        }
        return copy;
    }

    public static int size() {
        return ENTRIES.size();
    }

    public static void clear() {
        // Empties memory and the store together; a later flush has nothing left from before.
        ENTRIES.clear();
        LogStore.deleteAll();
    }

    /** Flush the store. */
    public static void flush() {
        LogStore.flush();
    }

    /** Whether the store reports that the on-disk log was tampered with. */
    public static boolean wasTampered() {
        return LogStore.wasTampered();
    }

    public static String timeOf(Entry entry) {
        return STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.time()), ZoneId.systemDefault()));
    }

    /** Write the whole log to config/voice_subtitles/logs/ as plain text. */
    public static Path export() throws IOException {
        // Goes through entries(), so the file is in time order, not filing order.
        return export(entries());
    }

    /**
     * Write a specific set of entries to config/voice_subtitles/logs/ as plain text.
     */
    public static Path export(List<Entry> entries) throws IOException {
        Path dir = FabricLoader.getInstance().getConfigDir()
                .resolve("voice_subtitles").resolve("logs");
        Files.createDirectories(dir);

        Path out = dir.resolve("conversation-" + FILE_STAMP.format(LocalDateTime.now()) + ".txt");

        try (Writer writer = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
            writer.write("# Voice Subtitles – conversation log\n");
            writer.write("# Spoken lines come from offline speech recognition and can be wrong.\n");
            writer.write("# Lines marked [chat] arrived as text and are exact.\n");
            writer.write("# A line beginning with -> is a translation, not something anybody said.\n\n");

            for (Entry entry : entries) {
                writer.write("[" + timeOf(entry) + "] "
                        + (entry.source() == SubtitleFeed.Source.CHAT ? "[chat] " : "")
                        + entry.name() + ": " + entry.text() + "\n");
                if (entry.translated()) {
                    // Eleven spaces, the width of "[HH:mm:ss] ", so the arrow starts under the
                    // speaker's name.
                    writer.write("           -> " + entry.translation() + "\n");
                }
            }
        }

        return out;
    }
}
