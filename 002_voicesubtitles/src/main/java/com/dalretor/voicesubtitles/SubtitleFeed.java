package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.translate.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The live subtitle lines, the single source of truth behind both the renderer
 * and the scrollback log.
 *
 * <p>Lines are grown from voice packet traffic: audio from a speaker extends
 * that speaker's open line, a quiet gap closes it. Transcripts then rewrite the
 * line's text in place until the final words arrive.
 */
public final class SubtitleFeed {

    /** A gap in audio this long closes the speaker's current line. */
    private static final long UTTERANCE_GAP_MS = 900;
    private static final long MERGE_WINDOW_MS = 2_500;

    /** Where a line came from. */
    public enum Source {
        VOICE,
        CHAT,
        EVENT
    }

    /** A displayed subtitle line. Mutable; read by the renderer once per frame. */
    public static final class Line {
        public final UUID speaker;
        public final Source source;
        /** 0–1 fade from proximity range-gating. */
        volatile float rangeAlpha = 1f;
        /** Whether the speaker was whispering. */
        volatile boolean whisper;
        volatile String text = "";
        /** Code of the spoken language, or empty when unknown. */
        public volatile String spokenLanguage = "";
        /** Translation to the player's language, or empty until it exists. */
        public volatile String translation = "";
        /** Set while the line awaits its translation; it may not expire meanwhile. */
        public volatile boolean translating;
        /**
         * False once finalized: the transcript won't grow beyond these words.
         */
        volatile boolean partial = true;
        /** When the line opened. */
        volatile long startedAt;
        /** Last time this line heard audio; a long gap closes it. */
        volatile long lastAudioAt;
        /** When text first appeared on this line. */
        volatile long textSince;
        /** Fractional revealed chars, so the animation speed is integrated, not quantised. */
        volatile float revealed;
        volatile long revealedAt;
        /**
         * 0 while the line is open; set when it stops growing, after which it
         * expires.
         */
        volatile long closedAt;
        /** Whether this line has already been written to the scrollback log. */
        volatile boolean logged;
        /** Set while a caller holds the line; held lines don't expire or get trimmed. */
        volatile boolean held;

        Line(UUID speaker, Source source, long now) {
            this.speaker = speaker;
            this.source = source;
            this.startedAt = now;
            this.lastAudioAt = now;
        }

        /** 0–1 proximity-range fade. */
        public float rangeAlpha() {
            return rangeAlpha;
        }

        /** Sets the range fade. */
        public void setRangeAlpha(float alpha) {
            this.rangeAlpha = alpha;
        }

        /** Whether the line was whispered. */
        public boolean whisper() {
            return whisper;
        }

        public String text() {
            return text;
        }

        public boolean partial() {
            return partial;
        }

        public boolean open() {
            return closedAt == 0;
        }

        public long startedAt() {
            return startedAt;
        }

        /** When text first appeared on this line; falls back to {@link #startedAt} before any text. */
        public long textSince() {
            // Before any text arrives this returns startedAt, so callers always get a non-zero
            // time.
            return textSince == 0 ? startedAt : textSince;
        }

        /**
         * Characters of {@link #text()} to reveal this frame for the typing
         * animation. Integrates the reveal position from time so it's correct
         * at any frame rate. The reveal never lags more than max(20, 0.8 × speed)
         * characters behind the received text.
         */
        public int reveal(long now, int speed) {
            long last = revealedAt;
            // The first call only anchors the clock and reveals nothing.
            if (last == 0) {
                revealedAt = now;
                last = now;
            }
            // Backwards clock jumps advance nothing.
            if (now > last) {
                revealed += (now - last) * Math.max(speed, 1) / 1000f;
                revealedAt = now;
            }
            int length = text.length();
            // When a rewrite shortens the text, the reveal shrinks with it.
            if (revealed > length) {
                revealed = length;
            }
            float maxBehind = Math.max(20, speed * 0.8f);
            if (length - revealed > maxBehind) {
                revealed = length - maxBehind;
            }
            return (int) revealed;
        }

        /** When the line stopped growing; 0 while open. */
        public long closedAt() {
            return closedAt;
        }

        /**
         * Whether the line has no text yet.
         */
        public boolean placeholder() {
            return text.isEmpty();
        }

        /** The translation of {@link #text()}, or empty for none. */
        public String translation() {
            return translation;
        }

        /**
         * Whether the line has a translation.
         */
        public boolean translated() {
            return !translation.isEmpty();
        }
    }

    /** Newest last. */
    private static final CopyOnWriteArrayList<Line> LINES = new CopyOnWriteArrayList<>();

    private SubtitleFeed() {
    }

    /**
     * Records voice activity for {@code speaker}: extends their open line or
     * starts a new one.
     */
    public static void onAudio(UUID speaker, boolean whisper) {
        long now = System.currentTimeMillis();
        Line open = openLineOf(speaker);
        // The gap is measured from the last audio. Audio at 800 ms and again at 1700 ms stays on
        // one line, while 1701 ms starts a new one.
        if (open != null && now - open.lastAudioAt <= UTTERANCE_GAP_MS) {
            open.lastAudioAt = now;
            open.whisper = whisper;
            return;
        }
        if (open != null) {
            // The old line is closed before the new one is added, so openLineOf only ever sees the
            // new one as open.
            open.closedAt = now;
            open.partial = false;
        }
        Line line = new Line(speaker, Source.VOICE, now);
        line.whisper = whisper;
        LINES.add(line);
        // The storage cap is enforced on every insert.
        trim();
    }

    /**
     * Adds an incoming chat message as a closed line and requests its translation.
     */
    public static void pushChat(UUID speaker, String text) {
        long now = System.currentTimeMillis();
        Line line = new Line(speaker, Source.CHAT, now);
        line.text = text;
        line.textSince = now;
        // Chat lines are born closed, so their expiry clock starts at once.
        line.partial = false;
        line.closedAt = now;
        LINES.add(line);
        trim();
        if (VoiceSubtitlesConfig.get().translateChat) Translation.requestChat(line);
    }

    /**
     * The open line of {@code speaker}, or a fresh one when there is none. The
     * returned line is held, so it doesn't expire until released or given
     * final text.
     */
    public static Line openOrCreate(UUID speaker) {
        // The caller must release the line or give it final text, or it never expires and is never
        // trimmed.
        Line open = openLineOf(speaker);
        if (open != null) {
            open.held = true;
            return open;
        }
        Line line = new Line(speaker, Source.VOICE, System.currentTimeMillis());
        line.held = true;
        LINES.add(line);
        trim();
        return line;
    }

    /**
     * Undoes {@link #openOrCreate}'s hold.
     */
    public static void release(Line line) {
        if (line != null) {
            line.held = false;
        }
    }

    /**
     * Rewrites {@code line}'s text and reopens it if it was closed.
     * {@code finalText} ends the line and releases its hold. A line no longer
     * in the feed is added back.
     */
    public static void setText(Line line, String text, boolean finalText) {
        if (line == null || text == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A line already retired by tick or trim comes back as the newest entry.
        if (!LINES.contains(line)) {
            LINES.add(line);
            trim();
        }
        if (!line.open()) {
            // Reopening restarts the expiry: the line counts as closed again only after a later
            // close.
            line.closedAt = 0L;
        }
        if (line.textSince == 0L && !text.isEmpty()) {
            line.textSince = now;
        }
        line.text = text;
        line.partial = !finalText;
        // The 900 ms silence gap in tick counts from this update.
        line.lastAudioAt = now;
        if (finalText) {
            line.closedAt = now;
            line.held = false;
        }
    }

    /** Keeps a line open on behalf of its owner. */
    public static void keepAlive(Line line) {
        // Closed lines are left closed; keepAlive never reopens one.
        if (line != null && line.open()) {
            line.lastAudioAt = System.currentTimeMillis();
        }
    }

    /** Closes a line by reference (same as {@link #close(UUID)}, for callers that hold the line). */
    public static void close(Line line) {
        if (line != null && line.open()) {
            line.closedAt = System.currentTimeMillis();
            line.partial = false;
        }
    }

    /** Closes a speaker's open line. */
    public static void close(UUID speaker) {
        // Only the speaker's newest line is closed, and only if it is still open.
        Line line = openLineOf(speaker);
        if (line != null) {
            line.closedAt = System.currentTimeMillis();
            line.partial = false;
        }
    }

    /**
     * Closes silent voice lines and drops fully-expired lines to the log. Call
     * once per client tick; the storage cap is enforced on insert.
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        // The copy-on-write iterator is a snapshot that does not support remove, so lines leave
        // through retire without disturbing the loop.
        for (Iterator<Line> it = LINES.iterator(); it.hasNext(); ) {
            Line line = it.next();
            // Only voice lines close on silence. Chat lines are created closed.
            if (line.open() && line.source == Source.VOICE
                    && now - line.lastAudioAt > UTTERANCE_GAP_MS) {
                line.closedAt = now;
                line.partial = false;
            }
            // Held lines and lines awaiting translation don't expire.
            if (!line.open() && !line.held && !line.translating
                    && now - line.closedAt > Captions.lifetimeOf(line)) {
                retire(line);
            }
        }
    }

    /** The newest lines to render, up to the configured maximum, oldest first. */
    public static List<Line> visible() {
        if (LINES.isEmpty()) {
            return Collections.emptyList();
        }
        // Copied so the sublist view stays stable while the feed changes.
        List<Line> all = new ArrayList<>(LINES);
        int max = VoiceSubtitlesConfig.get().maxLines;
        // For example, 10 stored lines with maxLines 4 yields the last 4, oldest first.
        return all.size() <= max ? all : all.subList(all.size() - max, all.size());
    }

    /**
     * Wipes all remaining lines, logging each of them first.
     */
    public static void clear() {
        // Held and translating lines are logged and dropped too.
        for (Line line : LINES) {
            SubtitleLog.record(line);
        }
        LINES.clear();
    }

    /** Every stored line, oldest first. */
    public static List<Line> all() {
        return LINES.isEmpty() ? Collections.emptyList() : new ArrayList<>(LINES);
    }

    /**
     * The most recent stored line of {@code speaker}.
     */
    public static Line lastLineOf(UUID speaker) {
        return lastLineOf(speaker, line -> true);
    }

    /**
     * The most recent stored line of {@code speaker} passing {@code filter}.
     */
    public static Line lastLineOf(UUID speaker, Predicate<Line> filter) {
        for (int i = LINES.size() - 1; i >= 0; i--) {
            Line line = LINES.get(i);
            if (line.speaker.equals(speaker) && filter.test(line)) {
                return line;
            }
        }
        return null;
    }

    private static String normalise(String text) {
        return text.trim().toLowerCase().replaceAll("\\s+", " ");
    }

    /**
     * The speaker's newest line while it's still open; a closed newest line
     * means the next audio starts a fresh line.
     */
    private static Line openLineOf(UUID speaker) {
        // Only the speaker's newest line counts, so an older open line behind a newer closed one
        // is not returned.
        for (int i = LINES.size() - 1; i >= 0; i--) {
            Line line = LINES.get(i);
            if (line.speaker.equals(speaker)) {
                return line.open() ? line : null;
            }
        }
        return null;
    }

    /** Enforces the storage cap, retiring the oldest lines that are neither held nor translating. */
    private static void trim() {
        // For example, maxLines 3 keeps 12 lines and maxLines 5 keeps 15. Never fewer than 12 are
        // kept.
        int keep = Math.max(VoiceSubtitlesConfig.get().maxLines * 3, 12);
        // After a removal the next line shifts into index i, hence the i--. Held and translating
        // lines are skipped, so the feed may stay above the cap.
        for (int i = 0; i < LINES.size() && LINES.size() > keep; i++) {
            Line oldest = LINES.get(i);
            if (!oldest.held && !oldest.translating) {
                retire(oldest);
                i--;
            }
        }
    }

    /** Moves a line from the live feed to the scrollback log. */
    private static void retire(Line line) {
        // The removal check means a line is recorded only once, even when tick and trim both reach
        // it.
        if (LINES.remove(line)) {
            SubtitleLog.record(line);
        }
    }
}
