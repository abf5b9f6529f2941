package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/**
 * Turns received chat into subtitle lines and files it in the conversation log.
 */
public final class ChatSubtitles {

    /** What may stand between the author's name and the message. */
    private static final String SEPARATORS = ":>»›→|-])";

    private ChatSubtitles() {
    }

    public static void register() {
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, receivedAt) ->
                onChat(message, sender));
    }

    private static void onChat(class_2561 message, @Nullable GameProfile sender) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // The answer to a command the player just sent is not conversation.
        if (cfg.hideCommandResults && LogEvents.answersCommand()) {
            return;
        }
        SubtitleLog.recordChat(message);

        if (!cfg.enabled || !cfg.chatEnabled()) {
            return;
        }
        class_640 author = findAuthor(message);
        UUID speaker = author != null ? author.method_2966().getId() : sender != null ? sender.getId() : null;
        if (speaker == null) {
            return;
        }
        String body = bodyOf(message, author);
        if (!body.isBlank()) {
            SubtitleFeed.pushChat(speaker, body);
        }
    }

    /**
     * The tab-list entry of the player who wrote {@code message}: the listed
     * name, account or display, that appears first in it as a whole word.
     */
    @Nullable
    public static class_640 findAuthor(class_2561 message) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null || message == null) {
            return null;
        }
        String raw = message.getString();
        class_640 best = null;
        int bestAt = Integer.MAX_VALUE;
        int bestLength = 0;
        for (class_640 entry : handler.method_2880()) {
            for (String name : namesOf(entry)) {
                int at = wordAt(raw, name);
                if (at >= 0 && (at < bestAt || at == bestAt && name.length() > bestLength)) {
                    best = entry;
                    bestAt = at;
                    bestLength = name.length();
                }
            }
        }
        return best;
    }

    /**
     * The message without the author's prefix (everything up to the name and
     * the separator after it) when chatStripPrefix is on; otherwise the whole
     * message.
     */
    public static String bodyOf(class_2561 message, @Nullable class_640 author) {
        String raw = message.getString().trim();
        if (author == null || !VoiceSubtitlesConfig.get().chatStripPrefix) {
            return raw;
        }
        for (String name : namesOf(author)) {
            int at = wordAt(raw, name);
            if (at < 0) {
                continue;
            }
            int i = at + name.length();
            while (i < raw.length() && (Character.isWhitespace(raw.charAt(i))
                    || SEPARATORS.indexOf(raw.charAt(i)) >= 0)) {
                i++;
            }
            String body = raw.substring(i).trim();
            return body.isEmpty() ? raw : body;
        }
        return raw;
    }

    private static String[] namesOf(class_640 entry) {
        String account = entry.method_2966().getName();
        class_2561 display = entry.method_2971();
        String shown = display == null ? null : display.getString().trim();
        if (shown == null || shown.isEmpty() || shown.equals(account)) {
            return account == null ? new String[0] : new String[] {account};
        }
        return account == null ? new String[] {shown} : new String[] {shown, account};
    }

    /** Where {@code name} first stands in {@code text} as a whole word, or -1. */
    private static int wordAt(String text, String name) {
        if (name.isEmpty()) {
            return -1;
        }
        for (int at = text.indexOf(name); at >= 0; at = text.indexOf(name, at + 1)) {
            int end = at + name.length();
            if ((at == 0 || !isNameChar(text.charAt(at - 1)))
                    && (end == text.length() || !isNameChar(text.charAt(end)))) {
                return at;
            }
        }
        return -1;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
