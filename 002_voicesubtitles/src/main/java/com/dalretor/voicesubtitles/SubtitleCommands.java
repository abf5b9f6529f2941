/*
 * Registers a client-side "vsub" command tree through Fabric's registration callback, whose
 * subcommands either hand off to other components (model commands, preview, the log screen) or
 * edit per-player settings. Player arguments are single words resolved against the connection's
 * online player list to get a profile UUID. Language pins go to Languages and are followed by a
 * speech recognition reload, while colors are stored in the config. Each handler answers with
 * translatable feedback and returns 1 when it acts or 0 when it rejects the input.
 */
package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.gui.SubtitleLogScreen;
import com.dalretor.voicesubtitles.speech.SpeechModels;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.dalretor.voicesubtitles.translate.Languages;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Client-side /vsub commands for private per-speaker tuning.
 */
public final class SubtitleCommands {

    /**
     * Offers the name of each online player whose name starts with the typed prefix, with the
     * resolved display name as tooltip; when there is no connection handler the list is empty but
     * the future still completes.
     */
    private static final SuggestionProvider<FabricClientCommandSource> PLAYER_SUGGESTIONS =
            (ctx, builder) -> {
                class_634 handler = class_310.method_1551().method_1562();
                if (handler != null) {
                    for (class_640 entry : handler.method_2880()) {
                        String name = entry.method_2966().getName();
                        // The builder's remainder is already lowercased, so the name is lowercased
                        // too before comparing; typing "al" matches "Alex".
                        if (name != null && name.toLowerCase().startsWith(builder.getRemainingLowerCase())) {
                            // The tooltip shows the resolved display name.
                            builder.suggest(name, NameResolver.nameOf(entry.method_2966().getId()));
                        }
                    }
                }
                return builder.buildFuture();
            };

    /**
     * The palette is only a suggestion list; setColor accepts any hex value. Entries are
     * lowercased before matching, so typing "#ff" offers "#FFFFFF", "#FF8844", "#FFDD66" and
     * "#FF99CC".
     */
    private static final SuggestionProvider<FabricClientCommandSource> COLOR_SUGGESTIONS =
            (ctx, builder) -> {
                String remaining = builder.getRemainingLowerCase();
                if ("reset".startsWith(remaining)) {
                    builder.suggest("reset", class_2561.method_43471("commands.voice_subtitles.color.reset"));
                }
                for (String hex : new String[]{"#FFFFFF", "#FF8844", "#88CCFF", "#AAFF88", "#FFDD66", "#FF99CC"}) {
                    if (hex.toLowerCase().startsWith(remaining)) {
                        builder.suggest(hex);
                    }
                }
                return builder.buildFuture();
            };

    /** Spoken languages a player can be pinned to, for /vsub lang. */
    private static final SuggestionProvider<FabricClientCommandSource> LANGUAGE_SUGGESTIONS =
            (ctx, builder) -> {
                String remaining = builder.getRemainingLowerCase();
                if ("reset".startsWith(remaining)) {
                    builder.suggest("reset", class_2561.method_43471("commands.voice_subtitles.lang.reset"));
                }
                // Codes are compared as they are against the lowercased prefix, with the language
                // name as tooltip.
                for (String code : Languages.translatable()) {
                    if (code.startsWith(remaining)) {
                        builder.suggest(code, Languages.nameOf(code));
                    }
                }
                return builder.buildFuture();
            };

    private SubtitleCommands() {
    }

    public static void register() {
        // register() only subscribes; the tree itself is built when Fabric fires the event. The
        // seconds argument is bounded to 1–60 by its type, so Brigadier rejects other values
        // before preview runs, and bare preview uses 6. The trailing executes on the root literal
        // is what makes bare /vsub print help.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("vsub")
                        // /vsub model
                        .then(ModelCommands.build())
                        // /vsub log — the scrollback of past subtitle lines.
                        .then(ClientCommandManager.literal("log")
                                .executes(ctx -> openLog()))
                        // /vsub preview [seconds] — fake subtitles to tune position/style on.
                        .then(ClientCommandManager.literal("preview")
                                .executes(ctx -> preview(6))
                                .then(ClientCommandManager.argument("seconds", IntegerArgumentType.integer(1, 60))
                                        .executes(ctx -> preview(
                                                IntegerArgumentType.getInteger(ctx, "seconds")))))
                        // /vsub lang — list which spoken language each player is pinned to,
                        // or set/clear one speaker's.
                        .then(ClientCommandManager.literal("lang")
                                .executes(ctx -> listLanguages(ctx.getSource()))
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .then(ClientCommandManager.argument("language", StringArgumentType.word())
                                                .suggests(LANGUAGE_SUGGESTIONS)
                                                .executes(ctx -> setLanguage(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "language"))))))
                        // /vsub color <player> <#hex|reset>
                        .then(ClientCommandManager.literal("color")
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests(PLAYER_SUGGESTIONS)
                                        .then(ClientCommandManager.argument("hex", StringArgumentType.word())
                                                .suggests(COLOR_SUGGESTIONS)
                                                .executes(ctx -> setColor(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "hex"))))))
                        // Bare /vsub — overview of the subcommands.
                        .executes(ctx -> help(ctx.getSource()))));
    }

    /** Bare /vsub: one line per subcommand. */
    private static int help(FabricClientCommandSource source) {
        // Each subcommand gets its own feedback line, all in the same formatting.
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.help.preview")
                .method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.help.lang")
                .method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.help.color")
                .method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.help.model")
                .method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.help.repair")
                .method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.help.log")
                .method_27692(class_124.field_1080));
        return 1;
    }

    private static int preview(int seconds) {
        // Only the duration is passed on; validation already happened in the argument type.
        SubtitlePreview.start(seconds);
        return 1;
    }

    /**
     * Opens the subtitle-log screen from chat, deferred to the client's task queue.
     */
    private static int openLog() {
        class_310 client = class_310.method_1551();
        // Opening the screen is queued on the client rather than done inside the command callback,
        // and the screen is given no parent.
        client.method_63588(() -> client.method_1507(new SubtitleLogScreen(null)));
        return 1;
    }

    private static int setLanguage(FabricClientCommandSource source, String playerName, String language) {
        class_634 handler = class_310.method_1551().method_1562();
        // A missing handler (not connected) and an unknown name both end in the same no_player
        // message, which reuses the color command's key.
        class_640 entry = handler == null ? null : handler.method_2874(playerName);
        if (entry == null) {
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.color.no_player", playerName)
                    .method_27692(class_124.field_1061));
            return 0;
        }
        UUID id = entry.method_2966().getId();
        // "reset" is matched case-insensitively and clears the pin for this UUID; recognition is
        // reloaded just as after a new pin.
        if ("reset".equalsIgnoreCase(language)) {
            Languages.set(id, null);
            SpeechRecognition.reload();
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.lang.cleared", playerName)
                    .method_27692(class_124.field_1080));
            return 1;
        }
        // Only the primary subtag is kept: "pt-BR" becomes "pt-br", then "pt"; "zh_TW" becomes
        // "zh".
        String code = language.toLowerCase(Locale.ROOT).split("[-_]")[0];
        // A code is accepted only when its default model id resolves to a known speech model.
        if (SpeechModels.byId(SpeechModels.defaultFor(code)) == null) {
            // No speech model can transcribe this language — pinning it is a dead end.
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.lang.unknown", code)
                    .method_27692(class_124.field_1061));
            return 0;
        }
        // The pin is stored first and recognition reloaded after, the same order as the reset
        // branch.
        Languages.set(id, code);
        SpeechRecognition.reload();
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.lang.set", playerName, Languages.nameOf(code)));
        // The pin is kept either way; this extra line only warns that the current translation mode
        // does not route, and the command still returns 1.
        if (!cfg.translationMode.routes()) {
            source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.lang.mode_off")
                    .method_27692(class_124.field_1054));
        }
        return 1;
    }

    private static int listLanguages(FabricClientCommandSource source) {
        // The header names the default spoken language and the player's own language before any
        // per-player pins.
        source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.lang.default",
                Languages.nameOf(Languages.defaultSpoken()), Languages.nameOf(Languages.mine()))
                .method_27692(class_124.field_1080));
        // Keys are expected to be UUID strings and values language codes; an empty map gets a
        // single "none" line.
        Map<String, String> named = Languages.named();
        if (named.isEmpty()) {
            source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.lang.none")
                    .method_27692(class_124.field_1080));
            return 1;
        }
        for (Map.Entry<String, String> entry : named.entrySet()) {
            try {
                // UUID.fromString throws IllegalArgumentException on malformed keys, so such
                // entries are skipped silently and the list can show fewer lines than the map
                // holds.
                UUID id = UUID.fromString(entry.getKey());
                // Each line is an indent, the resolved speaker name, a dash, then a copy of the
                // language name with formatting applied.
                source.sendFeedback(class_2561.method_43470("  ")
                        .method_10852(NameResolver.nameOf(id))
                        .method_10852(class_2561.method_43470(" – ").method_27692(class_124.field_1080))
                        .method_10852(Languages.nameOf(entry.getValue()).method_27661()
                                .method_27692(class_124.field_1080)));
            } catch (IllegalArgumentException corrupt) {
                // Keys that aren't UUIDs are skipped.
            }
        }
        return 1;
    }

    private static int setColor(FabricClientCommandSource source, String playerName, String hex) {
        // Resolved through the online player list, so players can be set before they speak.
        class_634 handler = class_310.method_1551().method_1562();
        // Same lookup as setLanguage, so a player must be in the online list, not merely known
        // from past audio.
        class_640 entry = handler == null ? null : handler.method_2874(playerName);
        if (entry == null) {
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.color.no_player", playerName)
                    .method_27692(class_124.field_1061));
            return 0;
        }
        UUID id = entry.method_2966().getId();
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // "reset" removes the manual color by storing null for this UUID.
        if ("reset".equalsIgnoreCase(hex)) {
            cfg.setManualColor(id, null);
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.color.cleared", playerName)
                    .method_27692(class_124.field_1080));
            return 1;
        }
        try {
            // Every '#' is stripped and the rest parsed as base 16: "#FF8844" gives 0xFF8844. The
            // mask keeps the low 24 bits, so "1FF8844" also gives 0xFF8844, and since parseInt
            // accepts a sign, "-1" gives 0xFFFFFF. Non-hex input such as "red", or more digits
            // than an int holds, throws NumberFormatException.
            int rgb = Integer.parseInt(hex.replace("#", ""), 16) & 0xFFFFFF;
            cfg.setManualColor(id, rgb);
            // Echo in the new color.
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.color.set", playerName)
                    .method_27694(style -> style.method_36139(rgb)));
            return 1;
        } catch (NumberFormatException e) {
            // The raw argument is echoed back unchanged, and nothing is stored.
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.color.bad_hex", hex)
                    .method_27692(class_124.field_1061));
            return 0;
        }
    }
}
