/*
 * Builds the client-side "model" command tree and the handlers it calls, each of which reads or
 * changes the speech-model setup and reports to the sender. build() ties the literals list,
 * status, download, use and repair to private handlers. download and use share MODEL_SUGGESTIONS,
 * which reads SpeechModels.catalogue(). Both write cfg.modelId and save the config before calling
 * SpeechRecognition.reload(), though download does so only in the callback it hands to
 * ModelDownload.startOnce. That callback reports through tell(), which posts the message with
 * client.execute instead of using the command source.
 */
package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.CrashGuard;
import com.dalretor.voicesubtitles.speech.ModelDownload;
import com.dalretor.voicesubtitles.speech.SpeechModels;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client commands for managing speech-recognition models.
 *
 * <p>Everything here answers back in chat: the player needs to see progress, where the model went, and the
 * errors.
 */
public final class ModelCommands {

    private ModelCommands() {}

    /** Suggests the catalogue's model ids for {@code download} and {@code use}. */
    private static final SuggestionProvider<FabricClientCommandSource> MODEL_SUGGESTIONS = (ctx, builder) -> {
        // The typed remainder is lowercased and checked with startsWith against each id as stored,
        // so an empty remainder matches every catalogue entry, and an id containing capitals would
        // never match.
        String remaining = builder.getRemainingLowerCase();
        for (SpeechModels.Entry entry : SpeechModels.catalogue().values()) {
            if (entry.id().startsWith(remaining)) {
                // The tooltip shows the language and whether it is installed, or else its size.
                builder.suggest(entry.id(), class_2561.method_43470(entry.language()
                        + (SpeechModels.isInstalled(entry) ? " – installed" : " – " + entry.megabytes() + " MB")));
            }
        }
        // Returns whatever suggestions the loop added, which may be none when no id starts with
        // the typed text.
        return builder.buildFuture();
    };

    /** The {@code model} subtree. */
    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        // Each handler returns 1 when it acted or reported, and 0 when it refused (an unknown id,
        // or a download that would not start). Status is reachable both as the bare literal and as
        // "status".
        return ClientCommandManager.literal("model")
                .executes(ctx -> status(ctx.getSource())) // bare model reports the status
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(ClientCommandManager.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(ClientCommandManager.literal("download")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .suggests(MODEL_SUGGESTIONS)
                                .executes(ctx -> download(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                .then(ClientCommandManager.literal("use")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .suggests(MODEL_SUGGESTIONS)
                                .executes(ctx -> use(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
                // Clears the crash flag recorded by CrashGuard.
                .then(ClientCommandManager.literal("repair")
                        .executes(ctx -> repair(ctx.getSource())));
    }

    /** Clears the crash flag and discards the model it names, if any. */
    private static int repair(FabricClientCommandSource source) {
        // A null and an empty flag are treated alike: nothing is forgiven and recognition is not
        // reloaded.
        String suspect = CrashGuard.suspect();
        if (suspect == null || suspect.isEmpty()) {
            source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.model.repair.nothing")
                    .method_27692(class_124.field_1080));
            return 1;
        }
        // The flag is cleared before the id is looked up, so it is cleared even when the id
        // matches no model.
        CrashGuard.forgive();
        // The id is whatever follows the first ':'.
        String id = suspect.substring(suspect.indexOf(':') + 1);
        // With no ':' in the flag, indexOf gives -1, so substring(0) keeps the whole string; for a
        // flag of "a:b" the id is "b".
        SpeechModels.Entry entry = SpeechModels.byId(id);
        if (entry == null) {
            // This message carries the whole flag text, not just the parsed id.
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.repair.cleared", suspect));
            // Only the flag is cleared here; no model files are discarded.
            SpeechRecognition.reload();
            return 1;
        }
        // The flag names a known model, so discard it rather than load it again.
        SpeechModels.discard(entry);
        source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.repair.done", id)
                .method_27692(class_124.field_1060));
        // The reload comes after the discard, so recognition restarts with that model already
        // gone.
        SpeechRecognition.reload();
        return 1;
    }

    private static int list(FabricClientCommandSource source) {
        // Used only to choose which row gets the marker; an id not in the catalogue marks no row.
        String current = VoiceSubtitlesConfig.get().modelId;
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.model.list")
                .method_27692(class_124.field_1065));
        for (SpeechModels.Entry entry : SpeechModels.catalogue().values()) {
            boolean installed = SpeechModels.isInstalled(entry);
            class_2561 status = installed
                    ? class_2561.method_43471("commands.voice_subtitles.model.installed")
                    .method_27692(class_124.field_1060)
                    : class_2561.method_43470(entry.megabytes() + " MB").method_27692(class_124.field_1080);
            // The marker is an empty string on every row except the configured one.
            class_2561 marker = class_2561.method_43470(entry.id().equals(current) ? " ◄" : "")
                    .method_27692(class_124.field_1060);
            source.sendFeedback(class_2561.method_43470("  " + entry.id() + " – " + entry.language() + " ")
                    .method_27692(class_124.field_1068)
                    .method_10852(status)
                    .method_10852(marker));
        }
        source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.model.hint")
                .method_27692(class_124.field_1080));
        return 1;
    }

    private static int status(FabricClientCommandSource source) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // The state is read once, so the colour and the extra lines below all reflect the same
        // snapshot.
        SpeechRecognition.State state = SpeechRecognition.state();

        // A running download is reported here too, not only in the log.
        if (ModelDownload.isRunning()) {
            source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.model.busy")
                    .method_27692(class_124.field_1054));
        }
        // A switch expression over an enum with no default must cover every constant, so a new
        // State would not compile until it is given a colour here.
        class_124 colour = switch (state) {
            case READY -> class_124.field_1060;
            case LOADING -> class_124.field_1054;
            case FAILED -> class_124.field_1061;
            case NO_MODEL, DISABLED -> class_124.field_1080;
        };
        source.sendFeedback(class_2561.method_43470("Speech recognition: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(state.name()).method_27692(colour)));
        source.sendFeedback(class_2561.method_43470("  model=" + cfg.modelId + ", partial=" + cfg.showPartial
                        + ", limit=" + cfg.maxRecognizers + ", active=" + SpeechRecognition.activeRecognizers())
                .method_27692(class_124.field_1080));
        // The failure text is shown only in the FAILED state and only when it is non-empty.
        if (state == SpeechRecognition.State.FAILED && !SpeechRecognition.failure().isEmpty()) {
            source.sendFeedback(class_2561.method_43470("  " + SpeechRecognition.failure())
                    .method_27692(class_124.field_1061));
        }
        // NO_MODEL adds a hint naming the configured id so the player knows what to download.
        if (state == SpeechRecognition.State.NO_MODEL) {
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.missing", cfg.modelId)
                    .method_27692(class_124.field_1054));
        }
        return 1;
    }

    private static int download(FabricClientCommandSource source, String id) {
        SpeechModels.Entry entry = SpeechModels.byId(id);
        // Lookup comes first, then the install check, then the start; an installed model returns 1
        // without starting anything.
        if (entry == null) {
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.unknown", id)
                    .method_27692(class_124.field_1061));
            return 0;
        }
        if (SpeechModels.isInstalled(entry)) {
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.already", entry.id())
                    .method_27692(class_124.field_1080));
            return 1;
        }
        // The callback overwrites modelId, so the downloaded model becomes active even if another
        // was chosen with use while it downloaded.
        boolean started = ModelDownload.startOnce(entry, () -> {
            // On the finished download it also activates the model.
            VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
            cfg.modelId = entry.id();
            VoiceSubtitlesConfig.save();
            SpeechRecognition.reload();
            tell(class_2561.method_43469("commands.voice_subtitles.model.done", entry.id())
                    .method_27692(class_124.field_1060));
        });
        // When startOnce returns false, nothing has been queued by this call, and the command
        // reports busy and returns 0.
        if (!started) {
            source.sendFeedback(class_2561.method_43471("commands.voice_subtitles.model.busy")
                    .method_27692(class_124.field_1061));
            return 0;
        }
        // Sent at once, before the transfer completes; completion is reported separately through
        // tell().
        source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.downloading",
                entry.id(), entry.megabytes()).method_27692(class_124.field_1054));
        return 1;
    }

    /**
     * Does not require the model to be installed: the id is saved and recognition reloaded either
     * way, and only the feedback differs.
     */
    private static int use(FabricClientCommandSource source, String id) {
        SpeechModels.Entry entry = SpeechModels.byId(id);
        if (entry == null) {
            source.sendFeedback(class_2561.method_43469("commands.voice_subtitles.model.unknown", id)
                    .method_27692(class_124.field_1061));
            return 0;
        }

        // The id is saved before the reload so that the new setting is stored first.
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        cfg.modelId = entry.id();
        VoiceSubtitlesConfig.save();
        // Tears the current model down and loads this one.
        SpeechRecognition.reload();

        // Switching to an id that is not downloaded must not look like success.
        source.sendFeedback(SpeechModels.isInstalled(entry)
                ? class_2561.method_43469("commands.voice_subtitles.model.using", entry.language())
                .method_27692(class_124.field_1060)
                : class_2561.method_43469("commands.voice_subtitles.model.missing", entry.id())
                .method_27692(class_124.field_1054));
        // Returns 1 for a missing model too, since the switch itself took effect.
        return 1;
    }

    /** Sends a message to the player's chat on the client thread. */
    private static void tell(class_2561 message) {
        class_310 client = class_310.method_1551();
        // The message is posted to the client's queue; the null check runs when the task runs, and
        // if field_1724 is null then the message is dropped.
        client.execute(() -> {
            if (client.field_1724 != null) client.field_1724.method_7353(message, false);
        });
    }
}
