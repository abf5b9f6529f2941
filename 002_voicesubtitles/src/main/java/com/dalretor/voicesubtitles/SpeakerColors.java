package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import java.util.UUID;

import net.minecraft.class_3532;

/** The one place that decides a speaker's colour. */
public final class SpeakerColors {

    /** Plain white, used when speakers are not coloured. */
    public static final int WHITE = 0xFFFFFF;

    private SpeakerColors() {}

    /** The colour this speaker gets, honouring their manual override first. */
    public static int colorOf(UUID speaker) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        Integer manual = cfg.manualColorOf(speaker);
        // A manual colour applies in every mode, including WHITE.
        if (manual != null) return manual;
        return switch (cfg.colorMode) {
            case BY_UUID -> fromUuid(speaker);
            // MANUAL without an override for this speaker falls back to white.
            case WHITE, MANUAL -> WHITE;
        };
    }

    /**
     * A deterministic colour from the UUID - same player, same hue every time.
     * Kept at low saturation for a pastel tone.
     */
    public static int fromUuid(UUID id) {
        long bits = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        // Folds all 128 bits down so every part of the UUID moves the hue.
        bits ^= bits >>> 32;
        bits ^= bits >>> 16;
        // floorMod keeps negative bits in 0..359. For example, bits of -1 give a hue of 359/360.
        float hue = Math.floorMod(bits, 360L) / 360f;
        // The mask drops any bits above the RGB range.
        return class_3532.method_15369(hue, 0.45f, 1f) & 0xFFFFFF;
    }
}
