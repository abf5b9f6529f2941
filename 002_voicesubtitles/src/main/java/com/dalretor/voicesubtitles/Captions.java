package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

/**
 * How a feed line shows at a given moment: how long it lives, how opaque it is
 * and how much of its text the typewriter has revealed. Shared by the HUD feed
 * and the over-head bubbles, so both fade and type alike.
 */
public final class Captions {

    private Captions() {
    }

    /**
     * How long a closed line stays, in ms: the base lifetime plus time per
     * character of what is read, never past the maximum.
     */
    public static long lifetimeOf(SubtitleFeed.Line line) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // Both the text and its translation count, e.g. with a base of 3000 ms, 40 chars and 50 ms
        // per char the lifetime is 5000 ms, capped at maxLifetimeMs.
        long chars = line.text().length() + line.translation().length();
        return Math.min(cfg.lineLifetimeMs + chars * cfg.lifetimePerCharMs, cfg.maxLifetimeMs);
    }

    /**
     * Opacity 0–255 of {@code line} at {@code now}: faded in as its text
     * appears, faded out at the end of its life, dimmed with distance and when
     * whispered. A line without text yet shows nothing.
     */
    public static int alphaOf(SubtitleFeed.Line line, long now) {
        if (line.placeholder()) {
            return 0;
        }
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        float alpha = 1f;
        // With fadeMillis at 0 or below there is no fading at all, neither in nor out.
        if (cfg.fadeMillis > 0) {
            // This is 0 when the text first appears and reaches 1 once fadeMillis has passed.
            alpha = clamp((now - line.textSince()) / (float) cfg.fadeMillis);
            // Lines awaiting their translation don't expire, so they don't fade out either.
            if (cfg.fade && !line.open() && !line.translating) {
                // After expiry left goes negative and clamps to 0.
                long left = line.closedAt() + lifetimeOf(line) - now;
                alpha = Math.min(alpha, clamp(left / (float) cfg.fadeMillis));
            }
        }
        if (line.source == SubtitleFeed.Source.VOICE) {
            // Only voice lines are dimmed by distance.
            alpha *= line.rangeAlpha();
        }
        if (line.whisper()) {
            // whisperOpacity is a percentage.
            alpha *= cfg.whisperOpacity / 100f;
        }
        // Rounds to the 0–255 range, since alpha stays within 0–1.
        return Math.round(alpha * 255f);
    }

    /** The part of the line's text to draw now: typed out when the typewriter is on. */
    public static String bodyOf(SubtitleFeed.Line line, long now) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        String text = line.text();
        if (!cfg.typewriter) {
            return text;
        }
        // reveal can exceed the text length, so it is capped.
        return text.substring(0, Math.min(line.reveal(now, cfg.typewriterSpeed), text.length()));
    }

    private static float clamp(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }
}
