package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Fades voice lines with the speaker's distance: full opacity up close, down to
 * farOpacity at the edge of the range in which their voice is heard.
 */
public final class DistanceFade {

    /** Share of the audible range heard at full opacity before the fade begins. */
    private static final double FULL_SHARE = 0.5;

    private DistanceFade() {
    }

    /** Updates every voice line's range fade. Call once per client tick. */
    public static void tick() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        class_310 client = class_310.method_1551();
        for (SubtitleFeed.Line line : SubtitleFeed.all()) {
            if (line.source != SubtitleFeed.Source.VOICE) {
                continue;
            }
            if (!cfg.distanceFade) {
                line.setRangeAlpha(1f);
                continue;
            }
            // Without a range (groups, own voice) or a position, the last fade stands.
            Float range = SpeakerTracker.audibleDistanceOf(line.speaker);
            class_1657 speaker = NameResolver.playerOf(line.speaker);
            if (range == null || range <= 0f || speaker == null || client.field_1724 == null
                    || speaker == client.field_1724) {
                continue;
            }
            double distance = Math.sqrt(squared(speaker, client.field_1724));
            double share = (distance / range - FULL_SHARE) / (1 - FULL_SHARE);
            double t = Math.max(0, Math.min(1, share));
            line.setRangeAlpha((float) (1 - t * (1 - cfg.farOpacity / 100.0)));
        }
    }

    private static double squared(class_1657 a, class_1657 b) {
        class_243 d = a.method_19538().method_1020(b.method_19538());
        return d.field_1352 * d.field_1352 + d.field_1351 * d.field_1351 + d.field_1350 * d.field_1350;
    }
}
