/*
 * Builds the mod's settings screen with Cloth Config, grouping options into categories such as
 * general, speech, translation, names, colors, layout, log and over-head. build reads the shared
 * config instance c and a freshly constructed instance d whose fields give each entry's reset
 * default. Every entry writes back into c through a setter that is used both as its save consumer
 * and, through the static LIVE list, as a runnable that LivePreview receives together with the
 * finished screen. Saving calls LivePreview.markSaved, then VoiceSubtitlesConfig.save, then
 * SpeechRecognition.reload.
 */
package com.dalretor.voicesubtitles.gui;

import com.dalretor.voicesubtitles.config.ConfigScreenMarker;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.dalretor.voicesubtitles.translate.Languages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry;
import me.shedaniel.clothconfig2.gui.entries.StringListEntry;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the Cloth Config screen. Every entry also registers a runnable in {@link #LIVE}
 * that copies its current value into the config, which {@link LivePreview} uses for the preview.
 */
final class ClothConfigScreens {

    /**
     * Static and shared across calls: build clears it first and the entry helpers append to it, so
     * the list only ever holds the runnables of the most recently built screen.
     */
    private static final List<Runnable> LIVE = new ArrayList<>();

    /**
     * Never instantiated; every member is static.
     */
    private ClothConfigScreens() {
    }

    /**
     * parent is handed straight to setParentScreen and may be null; each call builds a new screen
     * and replaces the contents of LIVE.
     */
    static class_437 build(@Nullable class_437 parent) {
        // c is edited in place by both the save consumers and the live runnables, so preview
        // changes reach the same object that is later saved.
        VoiceSubtitlesConfig c = VoiceSubtitlesConfig.get();
        // Only read for its field values, which become each entry's reset default.
        VoiceSubtitlesConfig d = new VoiceSubtitlesConfig();
        // Without this clear, runnables bound to entries of an earlier screen would stay in the
        // list and be passed to LivePreview with the new ones.
        LIVE.clear();

        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43471("voice_subtitles.config.title"))
                .setSavingRunnable(() -> {
                    // Runs before the write and reload.
                    LivePreview.markSaved();
                    VoiceSubtitlesConfig.save();
                    // Placed after save so the reload happens once the config has been written.
                    SpeechRecognition.reload();
                });
        builder.setTransparentBackground(true);
        builder.setGlobalized(true);
        builder.setGlobalizedExpanded(true);
        ConfigEntryBuilder eb = builder.entryBuilder();

        ConfigCategory general = category(builder, "general");
        // Each toggle call passes the current value from c, the default from d, and a lambda that
        // assigns the chosen value to the matching field of c.
        general.addEntry(toggle(eb, "enabled", c.enabled, d.enabled, v -> c.enabled = v));
        general.addEntry(enumSelector(eb, "mode", VoiceSubtitlesConfig.Mode.class, c.mode, d.mode, v -> c.mode = v, "mode"));
        general.addEntry(enumSelector(eb, "voice_placement", VoiceSubtitlesConfig.Placement.class, c.voicePlacement, d.voicePlacement, v -> c.voicePlacement = v, "placement"));
        general.addEntry(enumSelector(eb, "chat_placement", VoiceSubtitlesConfig.Placement.class, c.chatPlacement, d.chatPlacement, v -> c.chatPlacement = v, "placement"));
        general.addEntry(toggle(eb, "show_self", c.showSelf, d.showSelf, v -> c.showSelf = v));
        general.addEntry(toggle(eb, "distance_fade", c.distanceFade, d.distanceFade, v -> c.distanceFade = v));
        general.addEntry(percent(eb, "far_opacity", c.farOpacity, d.farOpacity, 10, 100, v -> c.farOpacity = v));
        general.addEntry(percent(eb, "whisper_opacity", c.whisperOpacity, d.whisperOpacity, 10, 100, v -> c.whisperOpacity = v));
        general.addEntry(toggle(eb, "chat_strip_prefix", c.chatStripPrefix, d.chatStripPrefix, v -> c.chatStripPrefix = v));
        general.addEntry(toggle(eb, "hide_command_results", c.hideCommandResults, d.hideCommandResults, v -> c.hideCommandResults = v));

        ConfigCategory speech = category(builder, "speech");
        speech.addEntry(toggle(eb, "speech_enabled", c.speechEnabled, d.speechEnabled, v -> c.speechEnabled = v));
        // Text fields have no helper, so this entry is built inline and must register its own live
        // runnable just below; forgetting that line would leave the preview blind to model edits.
        StringListEntry modelEntry = eb.startStrField(option("model_id"), c.modelId)
                .setDefaultValue(d.modelId)
                .setTooltip(tooltip("model_id"))
                .setSaveConsumer(v -> c.modelId = v)
                .build();
        speech.addEntry(modelEntry);
        LIVE.add(() -> c.modelId = modelEntry.getValue());
        speech.addEntry(toggle(eb, "auto_download", c.autoDownloadModel, d.autoDownloadModel, v -> c.autoDownloadModel = v));
        speech.addEntry(toggle(eb, "show_partial", c.showPartial, d.showPartial, v -> c.showPartial = v));
        // Bounded to 1..32 and labelled with the plain number instead of a unit.
        speech.addEntry(slider(eb, "max_recognizers", c.maxRecognizers, d.maxRecognizers, 1, 32,
                v -> c.maxRecognizers = v, v -> class_2561.method_43470(String.valueOf(v))));
        // A text-only entry with no value, so nothing is added to LIVE for it.
        speech.addEntry(eb.startTextDescription(class_2561.method_43471("voice_subtitles.option.model.hint")).build());

        ConfigCategory translation = category(builder, "translation");
        translation.addEntry(enumSelector(eb, "translation_mode", VoiceSubtitlesConfig.TranslationMode.class,
                c.translationMode, d.translationMode, v -> c.translationMode = v, "translation_mode"));
        // Language pickers iterate Languages.choices() and label each choice with
        // Languages::nameOf; like the model field they are built inline and register their live
        // runnables by hand.
        var myLanguage = eb.startSelector(option("my_language"), Languages.choices(), c.myLanguage)
                .setDefaultValue(d.myLanguage)
                .setNameProvider(Languages::nameOf)
                .setTooltip(tooltip("my_language"))
                .setSaveConsumer(v -> c.myLanguage = v)
                .build();
        translation.addEntry(myLanguage);
        LIVE.add(() -> c.myLanguage = myLanguage.getValue());
        var spoken = eb.startSelector(option("default_spoken"), Languages.choices(), c.defaultSpokenLanguage)
                .setDefaultValue(d.defaultSpokenLanguage)
                .setNameProvider(Languages::nameOf)
                .setTooltip(tooltip("default_spoken"))
                .setSaveConsumer(v -> c.defaultSpokenLanguage = v)
                .build();
        translation.addEntry(spoken);
        LIVE.add(() -> c.defaultSpokenLanguage = spoken.getValue());
        translation.addEntry(toggle(eb, "translate_chat", c.translateChat, d.translateChat, v -> c.translateChat = v));
        translation.addEntry(toggle(eb, "show_original", c.showOriginal, d.showOriginal, v -> c.showOriginal = v));
        translation.addEntry(toggle(eb, "auto_download_translation", c.autoDownloadTranslation, d.autoDownloadTranslation,
                v -> c.autoDownloadTranslation = v));
        translation.addEntry(eb.startTextDescription(class_2561.method_43471("voice_subtitles.option.translation.hint")).build());

        ConfigCategory names = category(builder, "names");
        // The last argument is the translation-key prefix for the enum's value names; voice and
        // chat placement above share the prefix placement.
        names.addEntry(enumSelector(eb, "name_source", VoiceSubtitlesConfig.NameSource.class, c.nameSource, d.nameSource, v -> c.nameSource = v, "name_source"));
        names.addEntry(toggle(eb, "keep_server_style", c.keepServerNameStyle, d.keepServerNameStyle, v -> c.keepServerNameStyle = v));
        names.addEntry(toggle(eb, "show_head", c.showHead, d.showHead, v -> c.showHead = v));

        ConfigCategory colors = category(builder, "colors");
        colors.addEntry(enumSelector(eb, "color_mode", VoiceSubtitlesConfig.ColorMode.class, c.colorMode, d.colorMode,
                v -> c.colorMode = v, "color_mode"));
        colors.addEntry(toggle(eb, "color_speech", c.colorSpeech, d.colorSpeech, v -> c.colorSpeech = v));
        colors.addEntry(toggle(eb, "color_names", c.colorNames, d.colorNames, v -> c.colorNames = v));
        colors.addEntry(eb.startTextDescription(class_2561.method_43471("voice_subtitles.option.manual_colors.hint")).build());

        ConfigCategory layout = category(builder, "layout");
        layout.addEntry(enumSelector(eb, "feed_alignment", VoiceSubtitlesConfig.Alignment.class, c.feedAlignment,
                d.feedAlignment, v -> c.feedAlignment = v, "alignment"));
        layout.addEntry(enumSelector(eb, "feed_anchor", VoiceSubtitlesConfig.Anchor.class, c.feedAnchor,
                d.feedAnchor, v -> c.feedAnchor = v, "anchor"));
        // Both offsets range 0..200 and are labelled in pixels through pixels().
        layout.addEntry(slider(eb, "bottom_offset", c.bottomOffset, d.bottomOffset, 0, 200, v -> c.bottomOffset = v, ClothConfigScreens::pixels));
        layout.addEntry(slider(eb, "top_offset", c.topOffset, d.topOffset, 0, 200, v -> c.topOffset = v, ClothConfigScreens::pixels));
        layout.addEntry(percent(eb, "max_width", c.maxWidthPercent, d.maxWidthPercent, 20, 100, v -> c.maxWidthPercent = v));
        layout.addEntry(slider(eb, "max_lines", c.maxLines, d.maxLines, 1, 32, v -> c.maxLines = v, v -> class_2561.method_43470(String.valueOf(v))));
        // The value is stored in milliseconds but labelled in seconds: 2500 becomes "2.5" through
        // seconds().
        layout.addEntry(slider(eb, "lifetime", c.lineLifetimeMs, d.lineLifetimeMs, 500, 15000, v -> c.lineLifetimeMs = v, ClothConfigScreens::seconds));
        layout.addEntry(slider(eb, "lifetime_per_char", c.lifetimePerCharMs, d.lifetimePerCharMs, 0, 300, v -> c.lifetimePerCharMs = v, ClothConfigScreens::millis));
        layout.addEntry(slider(eb, "lifetime_max", c.maxLifetimeMs, d.maxLifetimeMs, 2000, 60000, v -> c.maxLifetimeMs = v, ClothConfigScreens::seconds));
        layout.addEntry(percent(eb, "background", c.backgroundOpacity, d.backgroundOpacity, 0, 100, v -> c.backgroundOpacity = v));
        layout.addEntry(percent(eb, "text_scale", c.textScalePercent, d.textScalePercent, 50, 200, v -> c.textScalePercent = v));
        layout.addEntry(toggle(eb, "fade", c.fade, d.fade, v -> c.fade = v));
        layout.addEntry(slider(eb, "fade_millis", c.fadeMillis, d.fadeMillis, 0, 1000, v -> c.fadeMillis = v, ClothConfigScreens::millis));
        layout.addEntry(toggle(eb, "typewriter", c.typewriter, d.typewriter, v -> c.typewriter = v));
        layout.addEntry(slider(eb, "typewriter_speed", c.typewriterSpeed, d.typewriterSpeed, 10, 400, v -> c.typewriterSpeed = v, v -> class_2561.method_43470(String.valueOf(v))));
        layout.addEntry(toggle(eb, "hide_with_hud", c.hideWithHud, d.hideWithHud, v -> c.hideWithHud = v));
        layout.addEntry(toggle(eb, "show_direction", c.showDirection, d.showDirection, v -> c.showDirection = v));

        ConfigCategory log = category(builder, "log");
        log.addEntry(toggle(eb, "keep_log", c.keepLog, d.keepLog, v -> c.keepLog = v));
        log.addEntry(toggle(eb, "log_chat", c.logChat, d.logChat, v -> c.logChat = v));
        log.addEntry(toggle(eb, "log_events", c.logEvents, d.logEvents, v -> c.logEvents = v));
        log.addEntry(slider(eb, "log_capacity", c.logCapacity, d.logCapacity, 50, 20000, v -> c.logCapacity = v, v -> class_2561.method_43470(String.valueOf(v))));
        // Zero is a valid setting labelled as forever by days(); any other value 1..365 is shown
        // as a day count.
        log.addEntry(slider(eb, "log_keep_days", c.logKeepDays, d.logKeepDays, 0, 365, v -> c.logKeepDays = v, ClothConfigScreens::days));
        log.addEntry(eb.startTextDescription(class_2561.method_43471("voice_subtitles.log.hint")).build());

        ConfigCategory above = category(builder, "over_head");
        // Height is stored as an integer number of hundredths and shown with two decimals, so a
        // stored 150 is labelled "1.50".
        above.addEntry(slider(eb, "over_head_height", c.overHeadHeight, d.overHeadHeight, 0, 200,
                v -> c.overHeadHeight = v, v -> class_2561.method_43470(String.format("%.2f", v / 100.0))));
        above.addEntry(slider(eb, "over_head_width", c.overHeadWidth, d.overHeadWidth, 60, 400,
                v -> c.overHeadWidth = v, ClothConfigScreens::pixels));
        above.addEntry(toggle(eb, "over_head_walls", c.overHeadThroughWalls, d.overHeadThroughWalls,
                v -> c.overHeadThroughWalls = v));
        above.addEntry(percent(eb, "over_head_scale", c.overHeadScalePercent, d.overHeadScalePercent,
                50, 250, v -> c.overHeadScalePercent = v));
        above.addEntry(slider(eb, "over_head_rows", c.overHeadMaxRows, d.overHeadMaxRows, 1, 10,
                v -> c.overHeadMaxRows = v, v -> class_2561.method_43470(String.valueOf(v))));
        above.addEntry(percent(eb, "over_head_background", c.overHeadBackground, d.overHeadBackground,
                0, 100, v -> c.overHeadBackground = v));
        above.addEntry(toggle(eb, "over_head_name", c.overHeadShowName, d.overHeadShowName,
                v -> c.overHeadShowName = v));

        // The marked screen, not the raw builder output, is both given to LivePreview and
        // returned.
        class_437 screen = ConfigScreenMarker.mark(builder.build());
        // Receives the list itself, which the next build call will clear and refill.
        LivePreview.start(screen, LIVE);
        return screen;
    }

    private static ConfigCategory category(ConfigBuilder builder, String key) {
        // Category titles are translation keys of the form voice_subtitles.category.<key>, looked
        // up or created by the builder.
        return builder.getOrCreateCategory(class_2561.method_43471("voice_subtitles.category." + key));
    }

    private static class_2561 option(String key) {
        // Option labels use voice_subtitles.option.<key>, and tooltip keys add a .tooltip suffix
        // to the same base.
        return class_2561.method_43471("voice_subtitles.option." + key);
    }

    private static class_2561 tooltip(String key) {
        return class_2561.method_43471("voice_subtitles.option." + key + ".tooltip");
    }

    /**
     * Default label formatter for every slider created through percent().
     */
    private static class_2561 percentText(int value) {
        return class_2561.method_43469("voice_subtitles.unit.percent", value);
    }

    private static class_2561 pixels(int value) {
        return class_2561.method_43469("voice_subtitles.unit.pixels", value);
    }

    private static class_2561 millis(int value) {
        return class_2561.method_43469("voice_subtitles.unit.millis", value);
    }

    private static class_2561 days(int value) {
        // Zero gets its own key with no argument; every other value is passed as the argument of
        // the days key.
        return value == 0
                ? class_2561.method_43471("voice_subtitles.unit.forever")
                : class_2561.method_43469("voice_subtitles.unit.days", value);
    }

    private static class_2561 seconds(int millis) {
        // Divides by 1000 and keeps one decimal: 15000 gives "15.0" and 500 gives "0.5";
        // String.format uses the default locale, so the decimal separator follows it.
        return class_2561.method_43469("voice_subtitles.unit.seconds", String.format("%.1f", millis / 1000f));
    }

    /**
     * The same setter serves as the save consumer and inside the live runnable, so saving and
     * previewing write the same field of c.
     */
    private static BooleanListEntry toggle(ConfigEntryBuilder eb, String key, boolean current, boolean def,
                                           Consumer<Boolean> setter) {
        var entry = eb.startBooleanToggle(option(key), current)
                .setDefaultValue(def)
                .setTooltip(tooltip(key))
                .setSaveConsumer(setter)
                .build();
        // The runnable reads the entry's current, possibly unsaved, value each time it runs rather
        // than the value captured at build time.
        LIVE.add(() -> setter.accept(entry.getValue()));
        return entry;
    }

    /**
     * A slider whose label comes from percentText; the caller still supplies the bounds, for
     * example 50..200 for text scale.
     */
    private static IntegerSliderEntry percent(ConfigEntryBuilder eb, String key, int current, int def,
                                              int min, int max, Consumer<Integer> setter) {
        return slider(eb, key, current, def, min, max, setter, ClothConfigScreens::percentText);
    }

    /**
     * min and max bound the slider, and display turns each integer into the label shown beside it;
     * every helper-built slider goes through here.
     */
    private static IntegerSliderEntry slider(ConfigEntryBuilder eb, String key, int current, int def,
                                             int min, int max, Consumer<Integer> setter,
                                             Function<Integer, class_2561> display) {
        var entry = eb.startIntSlider(option(key), current, min, max)
                .setDefaultValue(def)
                .setTextGetter(display::apply)
                .setTooltip(tooltip(key))
                .setSaveConsumer(setter)
                .build();
        // Registered after build() so the lambda can capture the finished entry.
        LIVE.add(() -> setter.accept(entry.getValue()));
        return entry;
    }

    /**
     * Builds an enum dropdown whose labels are translation keys rather than raw constant names.
     */
    private static <T extends Enum<T>> EnumListEntry<T> enumSelector(ConfigEntryBuilder eb, String key, Class<T> type,
                                                                     T current, T def, Consumer<T> setter, String valuePrefix) {
        var entry = eb.startEnumSelector(option(key), type, current)
                .setDefaultValue(def)
                .setEnumNameProvider(v -> class_2561.method_43471("voice_subtitles.value." + valuePrefix + "." + v.name().toLowerCase(Locale.ROOT)))
                .setTooltip(tooltip(key))
                .setSaveConsumer(setter)
                .build();
        LIVE.add(() -> setter.accept(entry.getValue()));
        return entry;
    }

    /**
     * Returns a supplier that hands back the same reference on every call.
     */
    private static <T> Supplier<T> constant(T value) {
        return () -> value;
    }
}
