/*
 * Builds a scrolling settings screen from vanilla widgets, and every row reads or writes a field
 * of the shared VoiceSubtitlesConfig instance directly. Rows come from a few builders. Cycle
 * buttons advance an enum or a language code and then relabel themselves, and toggles are cycle
 * buttons over a boolean. Sliders map their position onto an integer range and push it through a
 * setter, and the text field writes on every edit. Edits change the config in memory at once, and
 * the close method saves them, reloads speech recognition and then switches to the parent screen.
 */
package com.dalretor.voicesubtitles.gui;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.dalretor.voicesubtitles.translate.Languages;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_6379;
import net.minecraft.class_7919;

import org.jetbrains.annotations.Nullable;

/**
 * The in-game settings screen, built with vanilla widgets. When Cloth Config is
 * missing, a notice about it is shown at the bottom.
 */
public class FallbackConfigScreen extends class_437 {

    /**
     * Every row widget is built at this width and OptionList reports it as its row width. At draw
     * time WidgetEntry still applies whatever width the list passes in.
     */
    private static final int ROW_WIDTH = 310;

    @Nullable
    private final class_437 parent;
    /**
     * Fetched once per screen instance, and every lambda below writes into this same object, so
     * the screen never works on a copy.
     */
    private final VoiceSubtitlesConfig config = VoiceSubtitlesConfig.get();
    /**
     * Replaced each time method_25426 runs, and every row widget is created again with it.
     */
    private OptionList list;

    public FallbackConfigScreen(@Nullable class_437 parent) {
        super(class_2561.method_43471("voice_subtitles.config.title"));
        this.parent = parent;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float partialTick) {
        // Draws no background of its own.
    }

    @Override
    protected void method_25426() {
        // The arguments follow OptionList's order: client, width, height, top, row height. With
        // top 40 and height minus 96, a 240-pixel-tall screen gets a 144-pixel list whose bottom
        // edge sits at 184. That leaves room for the title at y 18, the Cloth notice at height
        // minus 44 and the buttons at height minus 30. Each row is 25 pixels tall, which fits a
        // 20-pixel widget plus spacing.
        list = new OptionList(field_22787, field_22789, field_22790 - 96, 40, 25);

        list.addHeader(category("general"));
        list.addWidget(toggle("enabled", () -> config.enabled, value -> config.enabled = value));
        // The label supplier is read again after each click, so the button shows the enum constant
        // that next just stored. After the last constant it wraps back to the first.
        list.addWidget(cycle("mode", () -> valueName("mode", config.mode),
                () -> config.mode = next(VoiceSubtitlesConfig.Mode.values(), config.mode)));
        list.addWidget(cycle("voice_placement", () -> valueName("placement", config.voicePlacement),
                () -> config.voicePlacement = next(VoiceSubtitlesConfig.Placement.values(), config.voicePlacement)));
        list.addWidget(cycle("chat_placement", () -> valueName("placement", config.chatPlacement),
                () -> config.chatPlacement = next(VoiceSubtitlesConfig.Placement.values(), config.chatPlacement)));
        list.addWidget(toggle("show_self", () -> config.showSelf, value -> config.showSelf = value));
        list.addWidget(toggle("distance_fade", () -> config.distanceFade, value -> config.distanceFade = value));
        list.addWidget(percentSlider("far_opacity", config.farOpacity, 10, 100,
                value -> config.farOpacity = value));
        list.addWidget(percentSlider("whisper_opacity", config.whisperOpacity, 10, 100,
                value -> config.whisperOpacity = value));
        list.addWidget(toggle("chat_strip_prefix", () -> config.chatStripPrefix, value -> config.chatStripPrefix = value));
        list.addWidget(toggle("hide_command_results", () -> config.hideCommandResults, value -> config.hideCommandResults = value));

        list.addHeader(category("speech"));
        list.addWidget(toggle("speech_enabled", () -> config.speechEnabled, value -> config.speechEnabled = value));
        // The text field stores each edit into config.modelId immediately, but speech recognition
        // only sees it after the close method or the reset button calls SpeechRecognition.reload.
        list.addWidget(textField("model_id", config.modelId, value -> config.modelId = value));
        list.addWidget(toggle("auto_download", () -> config.autoDownloadModel, value -> config.autoDownloadModel = value));
        list.addWidget(toggle("show_partial", () -> config.showPartial, value -> config.showPartial = value));
        list.addWidget(plainSlider("max_recognizers", config.maxRecognizers, 1, 32,
                value -> config.maxRecognizers = value));

        list.addHeader(category("translation"));
        list.addWidget(cycle("translation_mode", () -> valueName("translation_mode", config.translationMode),
                () -> config.translationMode = next(VoiceSubtitlesConfig.TranslationMode.values(), config.translationMode)));
        // Both language rows step through Languages.choices() via nextLanguage and show the code
        // through Languages.nameOf rather than a translation key.
        list.addWidget(cycle("my_language", () -> Languages.nameOf(config.myLanguage),
                () -> config.myLanguage = nextLanguage(config.myLanguage)));
        list.addWidget(cycle("default_spoken", () -> Languages.nameOf(config.defaultSpokenLanguage),
                () -> config.defaultSpokenLanguage = nextLanguage(config.defaultSpokenLanguage)));
        list.addWidget(toggle("translate_chat", () -> config.translateChat, value -> config.translateChat = value));
        list.addWidget(toggle("show_original", () -> config.showOriginal, value -> config.showOriginal = value));
        list.addWidget(toggle("auto_download_translation", () -> config.autoDownloadTranslation,
                value -> config.autoDownloadTranslation = value));

        list.addHeader(category("names"));
        list.addWidget(cycle("name_source", () -> valueName("name_source", config.nameSource),
                () -> config.nameSource = next(VoiceSubtitlesConfig.NameSource.values(), config.nameSource)));
        list.addWidget(toggle("keep_server_style", () -> config.keepServerNameStyle,
                value -> config.keepServerNameStyle = value));
        list.addWidget(toggle("show_head", () -> config.showHead, value -> config.showHead = value));

        list.addHeader(category("colors"));
        list.addWidget(cycle("color_mode", () -> valueName("color_mode", config.colorMode),
                () -> config.colorMode = next(VoiceSubtitlesConfig.ColorMode.values(), config.colorMode)));
        list.addWidget(toggle("color_speech", () -> config.colorSpeech, value -> config.colorSpeech = value));
        list.addWidget(toggle("color_names", () -> config.colorNames, value -> config.colorNames = value));

        list.addHeader(category("layout"));
        list.addWidget(cycle("feed_alignment", () -> valueName("alignment", config.feedAlignment),
                () -> config.feedAlignment = next(VoiceSubtitlesConfig.Alignment.values(), config.feedAlignment)));
        list.addWidget(cycle("feed_anchor", () -> valueName("anchor", config.feedAnchor),
                () -> config.feedAnchor = next(VoiceSubtitlesConfig.Anchor.values(), config.feedAnchor)));
        list.addWidget(pixelSlider("bottom_offset", config.bottomOffset, 0, 200,
                value -> config.bottomOffset = value));
        list.addWidget(pixelSlider("top_offset", config.topOffset, 0, 200,
                value -> config.topOffset = value));
        list.addWidget(percentSlider("max_width", config.maxWidthPercent, 20, 100,
                value -> config.maxWidthPercent = value));
        list.addWidget(plainSlider("max_lines", config.maxLines, 1, 32,
                value -> config.maxLines = value));
        // The setting is stored in milliseconds, while secondsSlider only changes how it is shown.
        // The range 500 to 15000 is the stored unit.
        list.addWidget(secondsSlider("lifetime", config.lineLifetimeMs, 500, 15000,
                value -> config.lineLifetimeMs = value));
        list.addWidget(millisSlider("lifetime_per_char", config.lifetimePerCharMs, 0, 300,
                value -> config.lifetimePerCharMs = value));
        list.addWidget(secondsSlider("lifetime_max", config.maxLifetimeMs, 2000, 60000,
                value -> config.maxLifetimeMs = value));
        list.addWidget(percentSlider("background", config.backgroundOpacity, 0, 100,
                value -> config.backgroundOpacity = value));
        list.addWidget(percentSlider("text_scale", config.textScalePercent, 50, 200,
                value -> config.textScalePercent = value));
        list.addWidget(toggle("fade", () -> config.fade, value -> config.fade = value));
        list.addWidget(millisSlider("fade_millis", config.fadeMillis, 0, 1000,
                value -> config.fadeMillis = value));
        list.addWidget(toggle("typewriter", () -> config.typewriter, value -> config.typewriter = value));
        list.addWidget(plainSlider("typewriter_speed", config.typewriterSpeed, 10, 400,
                value -> config.typewriterSpeed = value));
        list.addWidget(toggle("hide_with_hud", () -> config.hideWithHud, value -> config.hideWithHud = value));
        list.addWidget(toggle("show_direction", () -> config.showDirection, value -> config.showDirection = value));

        list.addHeader(category("log"));
        list.addWidget(toggle("keep_log", () -> config.keepLog, value -> config.keepLog = value));
        list.addWidget(toggle("log_chat", () -> config.logChat, value -> config.logChat = value));
        list.addWidget(toggle("log_events", () -> config.logEvents, value -> config.logEvents = value));
        list.addWidget(plainSlider("log_capacity", config.logCapacity, 50, 20000,
                value -> config.logCapacity = value));
        // Built directly instead of through a unit helper because 0 gets its own label, the
        // forever key, while every other value uses the days key with the number.
        list.addWidget(new OptionSlider("log_keep_days", config.logKeepDays, 0, 365,
                value -> config.logKeepDays = value,
                value -> value == 0
                        ? class_2561.method_43471("voice_subtitles.unit.forever")
                        : class_2561.method_43469("voice_subtitles.unit.days", value)));
        // The button is sized to a full row. The 0,0 position is a placeholder, because
        // WidgetEntry moves the widget each frame, and this screen becomes the log screen's
        // parent.
        list.addWidget(class_4185.method_46430(class_2561.method_43471("voice_subtitles.log.open"),
                button -> class_310.method_1551().method_1507(new SubtitleLogScreen(this)))
                .method_46434(0, 0, ROW_WIDTH, 20).method_46431());

        list.addHeader(category("over_head"));
        list.addWidget(plainSlider("over_head_height", config.overHeadHeight, 0, 200,
                value -> config.overHeadHeight = value));
        list.addWidget(pixelSlider("over_head_width", config.overHeadWidth, 60, 400,
                value -> config.overHeadWidth = value));
        list.addWidget(toggle("over_head_walls", () -> config.overHeadThroughWalls,
                value -> config.overHeadThroughWalls = value));
        list.addWidget(percentSlider("over_head_scale", config.overHeadScalePercent, 50, 250,
                value -> config.overHeadScalePercent = value));
        list.addWidget(plainSlider("over_head_rows", config.overHeadMaxRows, 1, 10,
                value -> config.overHeadMaxRows = value));
        list.addWidget(percentSlider("over_head_background", config.overHeadBackground, 0, 100,
                value -> config.overHeadBackground = value));
        list.addWidget(toggle("over_head_name", () -> config.overHeadShowName,
                value -> config.overHeadShowName = value));
        // The list is registered before the two bottom buttons, so it comes first among the
        // screen's children.
        method_37063(list);

        // Restores defaults in the shared config and reloads speech at once, without saving;
        // saving still happens only on close. Sliders and the text field copy their starting value
        // when built, not on each draw, so they show the reset values only once the rows are built
        // again.
        class_4185 reset = class_4185.method_46430(class_2561.method_43471("voice_subtitles.config.reset"), button -> {
            config.resetToDefaults();
            SpeechRecognition.reload();
            method_41843();
        }).method_46434(field_22789 / 2 - 154, field_22790 - 30, 150, 20).method_46431();
        reset.method_47400(class_7919.method_47407(class_2561.method_43471("voice_subtitles.config.reset.tooltip")));
        method_37063(reset);
        method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(field_22789 / 2 + 4, field_22790 - 30, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTick) {
        // The inherited render runs first, so the title and notice are drawn over the list and
        // buttons.
        super.method_25394(context, mouseX, mouseY, partialTick);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFFFF);
        // The notice sits at height minus 44. That is below the list's bottom edge at height minus
        // 56 and above the buttons at height minus 30.
        if (!ConfigScreenFactory.isClothPresent()) {
            context.method_27534(field_22793, class_2561.method_43471("voice_subtitles.config.no_cloth"),
                    field_22789 / 2, field_22790 - 44, 0xFF9A9A9A);
        }
    }

    @Override
    public void method_25419() {
        // The order is save, then reload, so the recognizer restarts with the settings just
        // written. The parent may be null, because the constructor accepts a nullable parent.
        VoiceSubtitlesConfig.save();
        SpeechRecognition.reload();
        class_310.method_1551().method_1507(parent);
    }

    private static class_2561 category(String key) {
        return class_2561.method_43471("voice_subtitles.category." + key);
    }

    private static <T extends Enum<T>> class_2561 valueName(String group, T value) {
        // Lowercasing with Locale.ROOT keeps translation keys the same whatever the default locale
        // is. A constant named BOTTOM in group anchor would give
        // voice_subtitles.value.anchor.bottom.
        return class_2561.method_43471("voice_subtitles.value." + group + "." + value.name().toLowerCase(Locale.ROOT));
    }

    private static <T extends Enum<T>> T next(T[] values, T current) {
        // Wraps by modulo. With three constants, ordinal 2 gives (2 + 1) % 3 = 0, the first
        // constant. A null current throws on ordinal().
        return values[(current.ordinal() + 1) % values.length];
    }

    /** The configured language code advances through the offered subset; a code outside it starts over. */
    private static String nextLanguage(String current) {
        // A linear scan with equals, so a null or unknown current code matches nothing and falls
        // through to the first choice. An empty choices array would throw at codes[0].
        String[] codes = Languages.choices();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(current)) {
                // For choices of a, b and c with current c, i is 2 and (2 + 1) % 3 is 0, so the
                // result is a.
                return codes[(i + 1) % codes.length];
            }
        }
        return codes[0];
    }

    // --- widget builders -------------------------------------------------

    private class_339 toggle(String key, Supplier<Boolean> get, Consumer<Boolean> set) {
        // The boolean is shown as one of two shared texts from class_5244 and flipped by writing
        // the negation of a fresh read. The read happens at click time, so the toggle stays
        // correct even if the field was changed elsewhere.
        return cycle(key,
                () -> get.get() ? class_5244.field_24332 : class_5244.field_24333,
                () -> set.accept(!get.get()));
    }

    private class_339 cycle(String key, Supplier<class_2561> value, Runnable onClick) {
        // The label is computed once at build time. On click, the action runs first and the label
        // is then rebuilt from the supplier. Swapping these two steps would leave the button
        // showing the value from before the click.
        class_4185 button = class_4185.method_46430(label(key, value.get()), b -> {
            onClick.run();
            b.method_25355(label(key, value.get()));
        }).method_46434(0, 0, ROW_WIDTH, 20).method_46431();
        // Every row builder attaches a tooltip keyed as the option key plus .tooltip, so each
        // option needs that translation entry.
        button.method_47400(class_7919.method_47407(class_2561.method_43471("voice_subtitles.option." + key + ".tooltip")));
        return button;
    }

    private class_339 textField(String key, String current, Consumer<String> set) {
        class_342 field = new class_342(field_22793, 0, 0, ROW_WIDTH, 20,
                class_2561.method_43471("voice_subtitles.option." + key));
        // Model ids are limited to 64 characters in the field.
        field.method_1880(64);
        field.method_1852(current);
        // The responder is registered after the initial text is set, so loading the current value
        // cannot call the setter. Only later edits reach config.modelId.
        field.method_1863(set);
        field.method_47400(class_7919.method_47407(class_2561.method_43471("voice_subtitles.option." + key + ".tooltip")));
        return field;
    }

    private class_339 percentSlider(String key, int current, int min, int max, Consumer<Integer> set) {
        return new OptionSlider(key, current, min, max, set,
                value -> class_2561.method_43469("voice_subtitles.unit.percent", value));
    }

    private class_339 pixelSlider(String key, int current, int min, int max, Consumer<Integer> set) {
        return new OptionSlider(key, current, min, max, set,
                value -> class_2561.method_43469("voice_subtitles.unit.pixels", value));
    }

    private class_339 millisSlider(String key, int current, int min, int max, Consumer<Integer> set) {
        return new OptionSlider(key, current, min, max, set,
                value -> class_2561.method_43469("voice_subtitles.unit.millis", value));
    }

    private class_339 secondsSlider(String key, int current, int min, int max, Consumer<Integer> set) {
        // The value stays in milliseconds and is divided by 1000 just for display, so 2500 is
        // shown as 2.5.
        return new OptionSlider(key, current, min, max, set,
                value -> class_2561.method_43469("voice_subtitles.unit.seconds",
                        String.format("%.1f", value / 1000f)));
    }

    private class_339 plainSlider(String key, int current, int min, int max, Consumer<Integer> set) {
        // The raw integer is shown as a literal text with no unit key.
        return new OptionSlider(key, current, min, max, set, value -> class_2561.method_43470(String.valueOf(value)));
    }

    private static class_2561 label(String key, class_2561 value) {
        // Builds the translated option name, then ": ", then the value text, for example the
        // option name followed by ": 55" for a slider.
        return class_2561.method_43471("voice_subtitles.option." + key).method_27693(": ").method_10852(value);
    }

    /** A slider that formats its value into the button label and notifies on change. */
    private static class OptionSlider extends class_357 {
        private final String key;
        private final int min;
        private final int max;
        private final Consumer<Integer> setter;
        private final Function<Integer, class_2561> display;

        OptionSlider(String key, int current, int min, int max, Consumer<Integer> setter,
                     Function<Integer, class_2561> display) {
            // The starting position is the value's fraction of the range, passed through
            // class_3532.method_15350 with bounds 0.0 and 1.0. For far_opacity 55 in 10 to 100,
            // that is 45 / 90 = 0.5. The text passed to super is empty, which is why the
            // constructor relabels right away.
            super(0, 0, ROW_WIDTH, 20, class_2561.method_43473(),
                    class_3532.method_15350((double) (current - min) / (max - min), 0.0, 1.0));
            this.key = key;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.display = display;
            method_47400(class_7919.method_47407(class_2561.method_43471("voice_subtitles.option." + key + ".tooltip")));
            // Sets the label immediately, because otherwise the slider would show the empty text
            // until its first change.
            method_25346();
        }

        private int currentValue() {
            // Maps the position field_22753 back into the range and rounds it, so stored values
            // are always whole numbers. Position 0.5 on 10 to 100 gives 10 + 45 = 55, and position
            // 0.1 on 500 to 15000 gives 500 + 1450 = 1950.
            return (int) Math.round(min + (max - min) * field_22753);
        }

        @Override
        protected void method_25346() {
            // Relabels from the rounded value, so the label always matches what method_25344 would
            // store.
            method_25355(label(key, display.apply(currentValue())));
        }

        @Override
        protected void method_25344() {
            // Pushes the same rounded value into the config through the setter captured at build
            // time.
            setter.accept(currentValue());
        }
    }

    // --- layout ------------------------------------------------------------

    /** Scrolling list of option rows and category headers. */
    private static class OptionList extends class_4265<OptionList.Entry> {
        /**
         * The arguments are passed to the superclass in the same order the screen supplies them.
         */
        OptionList(class_310 client, int width, int height, int top, int rowHeight) {
            super(client, width, height, top, rowHeight);
        }

        void addWidget(class_339 widget) {
            method_25321(new WidgetEntry(widget));
        }

        void addHeader(class_2561 text) {
            method_25321(new HeaderEntry(text));
        }

        @Override
        public int method_25322() {
            // Fixes the row width at ROW_WIDTH whatever the screen width is.
            return ROW_WIDTH;
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * A common base type, so one list can hold both option rows and category headers.
         */
        abstract static class Entry extends class_4265.class_4266<Entry> {
        }

        static class WidgetEntry extends Entry {
            private final class_339 widget;

            WidgetEntry(class_339 widget) {
                this.widget = widget;
            }

            @Override
            public void method_25343(class_332 context, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Widgets are built at 0,0 and the list scrolls, so position and width are
                // reapplied from the row bounds before every draw. That keeps the widget's stored
                // bounds in step with where it appears.
                widget.method_46421(left);
                widget.method_46419(top);
                widget.method_25358(width);
                widget.method_25394(context, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends class_364> method_25396() {
                // Both list methods return just the wrapped widget, so it is the one element this
                // row hands to the list.
                return List.of(widget);
            }

            @Override
            public List<? extends class_6379> method_37025() {
                return List.of(widget);
            }
        }

        static class HeaderEntry extends Entry {
            private final class_2561 text;

            HeaderEntry(class_2561 text) {
                this.text = text;
            }

            @Override
            public void method_25343(class_332 context, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick) {
                class_310 client = class_310.method_1551();
                // The header is drawn centered in the row, 8 pixels below its top, using the
                // client's font. It is not a widget.
                context.method_27534(client.field_1772, text, left + width / 2, top + 8, 0xFFE0C070);
            }

            @Override
            public List<? extends class_364> method_25396() {
                // Headers return empty lists for both methods, so they hand no element to the
                // list.
                return List.of();
            }

            @Override
            public List<? extends class_6379> method_37025() {
                return List.of();
            }
        }
    }
}
