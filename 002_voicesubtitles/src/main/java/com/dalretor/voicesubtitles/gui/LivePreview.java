package com.dalretor.voicesubtitles.gui;

import com.dalretor.voicesubtitles.SubtitlePreview;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * While a config screen is open, the values being edited apply to the subtitles
 * at once, with a preview line to look at. Closing the screen without saving
 * puts the saved config back.
 */
public final class LivePreview {

    private static final long PREVIEW_SECONDS = 4L;
    /** A fresh preview line starts this often, so one is always in view. */
    private static final long PREVIEW_EVERY_MS = 6_000L;

    @Nullable
    private static class_437 screen;
    private static List<Runnable> live = List.of();
    /** The config as last saved; {@code null} when there is nothing to put back. */
    @Nullable
    private static VoiceSubtitlesConfig saved;
    private static long nextPreviewAt;

    private LivePreview() {
    }

    /**
     * Starts previewing for {@code screen}. {@code live} copies each edited value
     * into the config; {@code null} for a screen that edits the config itself
     * and saves it on closing.
     */
    static void start(class_437 screen, @Nullable List<Runnable> live) {
        LivePreview.screen = screen;
        LivePreview.live = live == null ? List.of() : live;
        saved = live == null ? null : VoiceSubtitlesConfig.get().copy();
        nextPreviewAt = 0L;
    }

    /** The edited values were saved: keep them when the screen closes. */
    static void markSaved() {
        saved = VoiceSubtitlesConfig.get().copy();
    }

    public static void tick(class_310 client) {
        if (screen == null) {
            return;
        }
        if (client.field_1755 == screen) {
            for (Runnable apply : live) {
                apply.run();
            }
            long now = System.currentTimeMillis();
            if (now >= nextPreviewAt) {
                SubtitlePreview.start(PREVIEW_SECONDS);
                nextPreviewAt = now + PREVIEW_EVERY_MS;
            }
            return;
        }
        // The screen closed.
        if (saved != null) {
            VoiceSubtitlesConfig.copyInto(saved, VoiceSubtitlesConfig.get());
        }
        screen = null;
        live = List.of();
        saved = null;
    }
}
