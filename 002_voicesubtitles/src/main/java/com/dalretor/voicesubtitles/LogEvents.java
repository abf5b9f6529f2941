package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * Game messages in the conversation log: what the server said that nobody spoke.
 * Also notes the commands the player sends, so their answers can be left out.
 */
public final class LogEvents {

    /** Messages arriving this soon after a command are taken as its answer. */
    private static final long ANSWER_WINDOW_MS = 2_000;

    private static volatile long lastCommandAt;

    private LogEvents() {
    }

    /** Records received game messages (not action-bar overlays) as event lines. */
    public static void register() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay || !wanted()) {
                return;
            }
            if (VoiceSubtitlesConfig.get().hideCommandResults && answersCommand()) {
                return;
            }
            SubtitleLog.recordEvent(message);
        });
    }

    /** Whether game messages go into the log at all. */
    public static boolean wanted() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        return cfg.keepLog && cfg.logEvents;
    }

    /** Notes that the player just sent {@code command}. */
    public static void onCommandSent(String command) {
        lastCommandAt = System.currentTimeMillis();
    }

    /** Whether a message arriving now answers the command the player just sent. */
    static boolean answersCommand() {
        return System.currentTimeMillis() - lastCommandAt < ANSWER_WINDOW_MS;
    }
}
