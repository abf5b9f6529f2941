/*
 * Shows a sample subtitle line for the local player: start opens the player's feed line with one
 * of four localized samples, taken in turn, and sets a deadline. Each client tick, tick keeps the
 * line alive until the deadline, then finishes it with the same text, requests its translation and
 * releases it. A new start first closes any line still shown.
 */
package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.translate.Translation;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Shows a sample live line for the local player without needing voice-chat audio.
 */
public final class SubtitlePreview {
    private static final long DEFAULT_SECONDS = 6L;
    private static final int SAMPLES = 4;

    private static SubtitleFeed.Line line;
    private static long until;
    private static int next;
    // The sample text of the preview line currently shown.
    private static String sample = "";

    private SubtitlePreview() {}

    /** Show one preview line for this many seconds. */
    public static void start(long seconds) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }

        stop();

        // The key suffix cycles through 1 to SAMPLES, so next = 5 picks text 2.
        sample = class_2561.method_43471("voice_subtitles.preview.text." + ((next % SAMPLES) + 1)).getString();
        next++;
        line = SubtitleFeed.openOrCreate(client.field_1724.method_5667());
        SubtitleFeed.setText(line, sample, false);
        // Durations under one second are raised to one, so start(0) still shows the line for 1000
        // ms.
        until = System.currentTimeMillis() + Math.max(seconds, 1L) * 1000L;
    }

    public static void start() {
        start(DEFAULT_SECONDS);
    }

    public static void tick(class_310 client) {
        if (line == null) {
            return;
        }
        if (System.currentTimeMillis() >= until) {
            SubtitleFeed.setText(line, sample, true);
            Translation.requestChat(line);
            SubtitleFeed.release(line);
            line = null;
            return;
        }
        SubtitleFeed.keepAlive(line);
    }

    private static void stop() {
        if (line != null) {
            SubtitleFeed.close(line);
            SubtitleFeed.release(line);
            line = null;
        }
    }
}
