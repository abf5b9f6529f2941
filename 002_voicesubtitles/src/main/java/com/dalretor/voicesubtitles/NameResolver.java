package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/** Resolves a voice sender's UUID to a display-ready name on the client. */
public final class NameResolver {

    private NameResolver() {
    }

    /** Display name (team colours etc. when available) for the given player UUID. */
    public static class_2561 nameOf(UUID id) {
        class_310 client = class_310.method_1551();
        class_634 handler = client.method_1562();
        // Without a network handler there is no tab-list lookup, so entry is null.
        class_640 entry = handler == null ? null : handler.method_2871(id);

        // USERNAME forces the plain account name.
        if (VoiceSubtitlesConfig.get().nameSource == VoiceSubtitlesConfig.NameSource.USERNAME) {
            // An unknown account name falls through to the usual display rules rather than
            // failing.
            String username = usernameOf(entry, id);
            if (username != null) return class_2561.method_43470(username);
        }

        if (entry != null) {
            // The tab list's display name comes first.
            class_2561 display = entry.method_2971();
            if (display != null) return display;

            class_2561 fromGame = class_2561.method_43470(entry.method_2966().getName());
            // class_268.method_1142 is applied only when client.field_1687 is set. Otherwise the
            // profile name is used as it is.
            return client.field_1687 == null ? fromGame
                    : class_268.method_1142(entry.method_2955(), fromGame);
        }

        // Not in the tab list.
        String username = usernameOf(null, id);
        // As a last resort this shows the first 8 characters of the UUID string, which is its
        // first group.
        return class_2561.method_43470(username != null ? username : shortId(id));
    }

    /**
     * The account name for a sender, from the tab list or the loaded player, or {@code null} when it cannot be
     * determined.
     */
    public static String usernameOf(class_640 entry, UUID id) {
        // A given entry wins. Otherwise the tab list is tried, then the loaded player.
        if (entry != null) return entry.method_2966().getName();

        class_310 client = class_310.method_1551();
        class_634 handler = client.method_1562();
        class_640 fromList = handler == null ? null : handler.method_2871(id);
        if (fromList != null) return fromList.method_2966().getName();

        if (client.field_1687 != null) {
            class_1657 player = client.field_1687.method_18470(id);
            if (player != null) return player.method_7334().getName();
        }
        return null;
    }

    /** The in-world player with this UUID, or {@code null} if they are not loaded. */
    public static class_1657 playerOf(UUID id) {
        class_310 client = class_310.method_1551();
        return client.field_1687 == null ? null : client.field_1687.method_18470(id);
    }

    /** The tab-list entry for this speaker; {@code null} if they are not listed. */
    public static class_640 entryOf(UUID id) {
        class_634 handler = class_310.method_1551().method_1562();
        return handler == null ? null : handler.method_2871(id);
    }

    private static String shortId(UUID id) {
        String s = id.toString();
        return s.substring(0, Math.min(8, s.length()));
    }
}
