package com.dalretor.voicesubtitles;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Turns conversation-log lines into sealed lines in a per-day file, and reads them back.
 *
 * <p>Writes are queued to a low-priority daemon so recording can never stall the game; a line that will not
 * seal still gets written, so a broken key cannot silence the log.
 *
 * <p>Reading verifies as it goes rather than checking up front. A line that will not open, or a line that does
 * not follow the one before it, stops that day's read there: everything before remains shown, and days before
 * remain untouched.
 */
final class LogStore {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Unbounded, so append never blocks the caller, and entries are written in the order they were
     * queued.
     */
    private static final BlockingQueue<SubtitleLog.Entry> PENDING = new LinkedBlockingQueue<>();
    /** Lines queued or still being written. */
    private static final AtomicInteger UNWRITTEN = new AtomicInteger();
    private static volatile Thread writer;
    /**
     * Fingerprint of the last line written, carried into the next seal. Empty means the next line
     * starts a chain. Only the writer thread and resumeChain set it.
     */
    private static String lastFingerprint = "";
    private static volatile boolean tampered;

    private LogStore() {}

    static Path directory() {
        return FabricLoader.getInstance().getConfigDir().resolve("voice_subtitles").resolve("history");
    }

    /** The file for one entry's day, in the player's own timezone so a day means their day. */
    private static Path fileFor(long time) {
        LocalDate day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        return directory().resolve(DAY.format(day) + ".jsonl");
    }

    /** Queues a line for writing off-thread. */
    static void append(SubtitleLog.Entry entry) {
        // Counted before queueing so flush never sees zero while an entry is still waiting.
        UNWRITTEN.incrementAndGet();
        PENDING.add(entry);
        start();
    }

    /**
     * Synchronized so that concurrent first appends start exactly one writer. Later calls return
     * at once.
     */
    private static synchronized void start() {
        if (writer != null) return;
        Thread t = new Thread(LogStore::run, "voice-subtitles-log-writer");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        writer = t;
    }

    private static void run() {
        while (true) {
            try {
                SubtitleLog.Entry first = PENDING.take();
                List<SubtitleLog.Entry> batch = new ArrayList<>();
                batch.add(first);
                // Takes everything else already queued, so a burst of entries is written as one
                // batch.
                PENDING.drainTo(batch);
                try {
                    write(batch);
                } finally {
                    // In finally so a failed batch still releases its count, and flush does not
                    // wait out its full time for it.
                    UNWRITTEN.addAndGet(-batch.size());
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and ends the writer thread.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // A failed batch is logged and dropped. The loop keeps serving later entries.
                VoiceSubtitles.LOGGER.warn("Could not write the conversation log", t);
            }
        }
    }

    private static LogSeal.Sealed seal(String plain) {
        try {
            return LogSeal.seal(directory(), plain, lastFingerprint);
        } catch (Exception e) {
            VoiceSubtitles.LOGGER.warn("Could not seal the log line; writing it plainly", e);
            // An empty fingerprint means the next line names no predecessor, which the reader
            // accepts.
            return new LogSeal.Sealed(plain, "");
        }
    }

    private static void write(List<SubtitleLog.Entry> batch) throws IOException {
        Files.createDirectories(directory());
        Path current = null;
        BufferedWriter out = null;
        try {
            for (SubtitleLog.Entry e : batch) {
                Path file = fileFor(e.time());
                // A batch may span more than one day, so the file is reopened whenever an entry
                // belongs to another day.
                if (!file.equals(current)) {
                    if (out != null) out.close();
                    out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    current = file;
                }
                // Sealed with the fingerprint of the line before it - across entries in this batch too, so the
                // chain does not break at a write boundary.
                LogSeal.Sealed sealed = seal(encode(e));
                out.write(sealed.line());
                out.newLine();
                // Advanced only after the line is handed to the writer, so an exception leaves it
                // at the previous line.
                lastFingerprint = sealed.fingerprint();
            }
        } finally {
            if (out != null) out.close();
        }
    }

    /**
     * The most recent entries, oldest first.
     *
     * <p>Days are read newest-first and stop as soon as there are enough. A file that will not be read is
     * skipped with a warning rather than hiding the rest.
     */
    static List<SubtitleLog.Entry> load(int limit) {
        Path dir = directory();
        // No log yet is an empty history, not an error.
        if (!Files.isDirectory(dir)) return List.of();

        List<Path> days = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Names in yyyy-MM-dd sort like their dates, so reversed name order puts the newest
            // day first.
            files.filter(p -> p.getFileName().toString().endsWith(".jsonl"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .forEach(days::add);
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not list the conversation log", e);
            return List.of();
        }

        List<SubtitleLog.Entry> collected = new ArrayList<>();
        for (Path day : days) {
            // A limit of zero or less returns nothing.
            if (collected.size() >= limit) break;
            // A broken line stops the day there: the lines before it are kept, the rest of the day is not
            // shown, because the chain through it is gone.
            List<SubtitleLog.Entry> ofDay = new ArrayList<>();
            try {
                // Reset for each file, so the first sealed line of a day is accepted whatever it
                // names as its previous line. That fingerprint may come from the day before.
                String expectedPrevious = "";
                for (String line : Files.readAllLines(day, StandardCharsets.UTF_8)) {
                    // Blank lines are skipped and do not affect the chain.
                    if (line.isBlank()) continue;
                    // Unsealed lines are decoded as they stand and neither extend nor break the
                    // chain.
                    String plain = line;
                    if (LogSeal.isSealed(line)) {
                        LogSeal.Opened opened = LogSeal.open(directory(), line);
                        if (opened == null) {
                            markTampered(day, "a line will not open");
                            break;
                        }
                        // A line that opens but does not follow its predecessor was moved, not just written.
                        if (!expectedPrevious.isEmpty() && !opened.previous().isEmpty()
                                && !expectedPrevious.equals(opened.previous())) {
                            // An empty side is not a break. The first line of a day has nothing
                            // expected, and a line sealed after a plain fallback names no
                            // predecessor.
                            markTampered(day, "the chain is broken");
                            break;
                        }
                        expectedPrevious = opened.fingerprint();
                        plain = opened.plain();
                    }
                    SubtitleLog.Entry parsed = decode(plain);
                    if (parsed != null) ofDay.add(parsed);
                }
            } catch (Exception e) {
                VoiceSubtitles.LOGGER.warn("Could not read {}", day.getFileName(), e);
                // An unreadable file drops that whole day, including lines already gathered from
                // it, and moves on to older days.
                continue;
            }
            // Newest days are read first, so the part that is kept is always the newest end of a day.
            int room = limit - collected.size();
            // For example, a limit of 100 with 80 already collected and a day of 50 lines keeps
            // that day's last 20.
            if (ofDay.size() > room) ofDay = ofDay.subList(ofDay.size() - room, ofDay.size());
            // Prepended because this day is older than everything collected so far, which keeps
            // the result oldest first.
            collected.addAll(0, ofDay);
        }
        return collected;
    }

    /** Flags the log as altered and warns about the day concerned. */
    private static void markTampered(Path day, String why) {
        // Stays set for the session. Nothing here clears it.
        tampered = true;
        VoiceSubtitles.LOGGER.warn("Conversation log {} was altered ({}); the rest of that day is not shown",
                day.getFileName(), why);
    }

    /** Picks up the chain from today's file so a restart continues it rather than starting a fresh one. */
    static void resumeChain() {
        // Only today's file is checked. On a new day, or when the last line is plain or will not
        // open, the chain starts fresh.
        Path today = fileFor(System.currentTimeMillis());
        if (!Files.isRegularFile(today)) return;
        try {
            String last = null;
            for (String line : Files.readAllLines(today, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) last = line;
            }
            if (last == null || !LogSeal.isSealed(last)) return;
            LogSeal.Opened opened = LogSeal.open(directory(), last);
            if (opened != null) lastFingerprint = opened.fingerprint();
        } catch (Exception e) {
            VoiceSubtitles.LOGGER.warn("Could not read where the log left off", e);
        }
    }

    static boolean wasTampered() {
        return tampered;
    }

    /** Deletes days older than the configured retention, judged by the date in the file name. */
    static void prune(int keepDays) {
        Path dir = directory();
        // A retention of zero or less keeps everything.
        if (!Files.isDirectory(dir) || keepDays <= 0) return;
        // LocalDate.now() uses the same system zone as fileFor, so the cut-off and the file names
        // agree.
        String oldest = DAY.format(LocalDate.now().minusDays(keepDays));
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".jsonl")) continue;
                String date = name.substring(0, name.length() - ".jsonl".length());
                // The cut-off day itself is kept. With keepDays 1, yesterday's and today's files
                // stay.
                if (date.compareTo(oldest) < 0) {
                    Files.deleteIfExists(file);
                    VoiceSubtitles.LOGGER.info("Dropped the conversation log for {}", name);
                }
            }
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not prune the conversation log", e);
        }
    }

    /** Wipes the whole log, including lines still waiting to be written. */
    static void deleteAll() {
        // Dropped entries come off the unwritten count so flush does not wait for them.
        UNWRITTEN.addAndGet(-PENDING.drainTo(new ArrayList<>()));
        Path dir = directory();
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                if (file.getFileName().toString().endsWith(".jsonl")) Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            VoiceSubtitles.LOGGER.warn("Could not delete the conversation log", e);
        }
    }

    /** Waits briefly for the queue to drain so the last words are kept. */
    static void flush() {
        // Gives up after 20 sleeps of 25 ms, so this waits at most about half a second.
        for (int i = 0; i < 20 && UNWRITTEN.get() > 0; i++) {
            try {
                TimeUnit.MILLISECONDS.sleep(25);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- one line per entry; self-descriptive so the file can be read by hand or by a tool ---------------

    private static String encode(SubtitleLog.Entry e) {
        StringBuilder sb = new StringBuilder();
        // The time is written bare and first, and decode reads it up to the next comma.
        sb.append("{\"t\":").append(e.time())
                .append(",\"id\":\"").append(e.speaker())
                .append("\",\"n\":\"").append(escape(e.name()))
                .append("\",\"s\":\"").append(switch (e.source()) {
                    case VOICE -> "voice";
                    case CHAT -> "chat";
                    case EVENT -> "event";
                })
                .append("\",\"x\":\"").append(escape(e.text())).append("\"");
        // The tr field is written only for translated entries. Decode treats its absence as an
        // empty translation.
        if (e.translated()) {
            sb.append(",\"tr\":\"").append(escape(e.translation())).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }

    private static SubtitleLog.Entry decode(String line) {
        try {
            long time = Long.parseLong(field(line, "\"t\":", ','));
            UUID id = UUID.fromString(quoted(line, "\"id\":"));
            String name = unescape(quoted(line, "\"n\":"));
            String source = quoted(line, "\"s\":");
            String text = unescape(quoted(line, "\"x\":"));
            SubtitleFeed.Source kind = switch (source) {
                case "chat" -> SubtitleFeed.Source.CHAT;
                case "event" -> SubtitleFeed.Source.EVENT;
                // Any unrecognised source reads back as voice.
                default -> SubtitleFeed.Source.VOICE;
            };
            String tr = line.contains("\"tr\":") ? unescape(quoted(line, "\"tr\":")) : "";
            return new SubtitleLog.Entry(time, id, name, kind, text, tr);
        } catch (Exception e) {
            return null; // one bad line costs one entry, not the whole file
        }
    }

    /** Reads a bare value up to a delimiter - good for the timestamp. */
    private static String field(String line, String key, char end) {
        int at = line.indexOf(key) + key.length();
        int to = line.indexOf(end, at);
        return line.substring(at, to);
    }

    /** Reads a JSON string value, keeping its escapes. */
    private static String quoted(String line, String key) {
        int at = line.indexOf(key) + key.length() + 1; // skip the opening quote
        StringBuilder sb = new StringBuilder();
        for (int i = at; i < line.length(); i++) {
            char c = line.charAt(i);
            // An escape is copied as a pair so an escaped quote does not end the value. Unescape
            // resolves it later.
            if (c == '\\') sb.append(c).append(line.charAt(++i));
            else if (c == '"') break;
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again.
        // Carriage returns are dropped and do not survive a round trip.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    // Undoes escape() in one pass, so an escaped backslash is never read as the start of another escape.
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                // Only n maps to a control character. Any other escaped character stands for
                // itself, which covers backslash and quote.
                sb.append(next == 'n' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
