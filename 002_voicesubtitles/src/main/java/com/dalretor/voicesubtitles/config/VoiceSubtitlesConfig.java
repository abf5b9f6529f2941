package com.dalretor.voicesubtitles.config;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Gson maps every public field to the JSON file, so renaming a field drops its saved value. One
 * shared instance, loaded lazily by get().
 */
public class VoiceSubtitlesConfig {

    // ---------------------------------------------------------------------
    // Enums
    // ---------------------------------------------------------------------

    public enum Placement {
        /**
         * LOG_ONLY is neither inFeed() nor overHead(), so it draws nothing on screen.
         */
        FEED, OVER_HEAD, BOTH, LOG_ONLY;
        public boolean inFeed() { return this == FEED || this == BOTH; }
        public boolean overHead() { return this == OVER_HEAD || this == BOTH; }
    }

    /**
     * voiceEnabled() is true for VOICE and VOICE_AND_CHAT; chatEnabled() is true for
     * VOICE_AND_CHAT and CHAT.
     */
    public enum Mode {
        VOICE,          // only voice chat
        VOICE_AND_CHAT, // voice + server chat
        CHAT            // only server chat
    }

    /** Where to take the speaker's display name from. */
    public enum NameSource {
        /** Player tab name — recommended. */
        TAB,
        /** Always the technical username. */
        USERNAME
    }

    /** Voice-chat automatic translation mode. */
    public enum TranslationMode {
        /** No recognition or routing. */
        OFF,
        /** Recognize + route only; foreign speech is not translated. */
        RECOGNIZE_ONLY,
        /** Recognize + translate foreign speech. */
        AUTO,
        /** Like AUTO but translate all speech. */
        ALWAYS;

        /** Do we run voice recognition and decide same-language vs foreign routing. */
        public boolean routes() { return this != OFF; }
        /** Do we translate foreign speech (needs a translation model). */
        public boolean translates() { return this == AUTO || this == ALWAYS; }
    }

    public enum Alignment { LEFT, CENTER, RIGHT }
    public enum Anchor { BOTTOM, TOP }
    /**
     * How speaker names/text colors are decided:
     *  WHITE   — everything white (no per-player colors).
     *  BY_UUID — stable color per player, derived from the player's UUID.
     *            (The default.)
     *  MANUAL  — color ONLY the players in manualColors (by UUID); everyone
     *            else stays white.
     */
    public enum ColorMode { WHITE, BY_UUID, MANUAL }

    // ---------------------------------------------------------------------
    // Fields (with default values)
    // ---------------------------------------------------------------------

    // --- Config schema version (migrations) ---
    /** Config schema version that wrote this file. Old configs (absent field =
     *  0) are migrated to CURRENT_VERSION by {@link #migrate()} at load, so a
     *  default that changed between releases doesn't give existing users the
     *  old default that new installs wouldn't get. */
    public int configVersion = 0;

    // --- General ---
    public boolean enabled = true;

    // =====================================================================
    // GENERAL
    // =====================================================================
    public Mode mode = Mode.VOICE;

    // --- Placement (per source: voice vs chat) ---
    /** Where voice-chat phrases are drawn. */
    public Placement voicePlacement = Placement.FEED;
    /** Where server-chat messages are drawn. Independent from voicePlacement. */
    public Placement chatPlacement = Placement.FEED;

    /** Also show what YOU say in the panel. */
    public boolean showSelf = true;
    /**
     * Name source. TAB (default): uses the tab name. USERNAME: always the
     * technical nickname.
     */
    public NameSource nameSource = NameSource.TAB;

    /** Keep the server's style on player names. */
    public boolean keepServerNameStyle = true;
    /** Show the player's head next to their name. */
    public boolean showHead = true;
    /**
     * How per-player colors are assigned. Modes:
     *  - WHITE: everything white.
     *  - BY_UUID: a color per player, derived from UUID (default).
     *  - MANUAL: only the players you listed are colored (manualColors); the
     *    rest are white.
     */
    public ColorMode colorMode = ColorMode.BY_UUID;
    /** Recognized text color following the speaker's color. */
    public boolean colorSpeech = true;
    public boolean colorNames = false;

    /**
     * Manual mode's list: player UUID (string form) → "#RRGGBB" hex.
     * A Gson Map serializes to a JSON object automatically.
     */
    public Map<String, String> manualColors = new LinkedHashMap<>();

    /** Center the feed block. */
    public boolean centered = true;
    /** Horizontal alignment of the feed. */
    public Alignment feedAlignment = Alignment.CENTER;
    /** Anchor edge of the feed block on screen: BOTTOM (default) or TOP. */
    public Anchor feedAnchor = Anchor.BOTTOM;
    /** Offset (px) from the bottom edge when feedAnchor = BOTTOM. */
    public int bottomOffset = 58;
    /** Offset (px) from the top edge when feedAnchor = TOP. */
    public int topOffset = 12;
    /** Maximum line width, as % of the screen width. (20–100) */
    public int maxWidthPercent = 62;
    /** Maximum number of lines kept on screen. */
    public int maxLines = 4;
    /** Base line lifetime, in ms (plus time per character). */
    public int lineLifetimeMs = 2200;
    /** Extra ms per character (longer = read longer). */
    public int lifetimePerCharMs = 42;
    /** Maximum line lifetime even if long. */
    public int maxLifetimeMs = 11000;
    /** Backdrop opacity: 0 = transparent, 100 = opaque. */
    public int backgroundOpacity = 40;
    /** Fade at the end of a line's life. */
    public boolean fade = true;
    /** Hide the on-screen feed when the HUD is off (F1). */
    public boolean hideWithHud = false;

    // =====================================================================
    // TEXT
    // =====================================================================
    /** Text scale in %, independent of Minecraft's GUI scale. */
    public int textScalePercent = 100;
    public boolean showDirection = false;

    // =====================================================================
    // HISTORY / LOG
    // =====================================================================
    /** Keep a running log of the conversation. */
    public boolean keepLog = true;
    /** Maximum entries kept in the running log (beyond that, oldest removed). */
    public int logCapacity = 2000;
    /** Record received messages in the log. */
    public boolean logEvents = true;
    /** Record received CHAT in the log (only relevant with logEvents on). */
    public boolean logChat = true;
    /** Auto-cull: drop log entries older than this many days (0 = keep forever). */
    public int logKeepDays = 14;

    /** Fade voice subtitles with distance. */
    public boolean distanceFade = true;
    /** Opacity (%) voice subtitles fade toward at the distance fade's floor. */
    public int farOpacity = 35;
    /** Opacity (%) of whispered lines in the feed/panel. */
    public int whisperOpacity = 70;

    // =====================================================================
    // OVER-HEAD PANEL (when placement = OVER_HEAD or BOTH)
    // =====================================================================
    public int overHeadHeight = 60;
    public int overHeadWidth = 170;
    public boolean overHeadThroughWalls = true;
    public int overHeadScalePercent = 100;
    public int overHeadMaxRows = 4;
    public int overHeadBackground = 25;
    /** Name above the panel. */
    public boolean overHeadShowName = true;

    // =====================================================================
    // ANIMATIONS
    // =====================================================================
    /** Enter/exit fade duration in ms (0 = instant). */
    public int fadeMillis = 400;
    /** Type phrases out character by character. */
    public boolean typewriter = true;
    /** Typewriter speed. */
    public int typewriterSpeed = 55;

    // --- Voice / recognition ---
    public boolean speechEnabled = true;
    public String modelId = "";
    public boolean autoDownloadModel = true;
    /** Show live (partial) words while speaking. */
    public boolean showPartial = true;
    /** Max recognizer workers. 1..32. */
    public int maxRecognizers = 5;
    /** modelId → last measured model-load time, in ms. Kept across
     *  "Reset to defaults". */
    public Map<String, Integer> modelLoadMillis = new LinkedHashMap<>();

    // --- Voice translation ---
    public TranslationMode translationMode = TranslationMode.OFF;
    /** MY language code, or "" = not set. */
    public String myLanguage = "";
    /** Fallback spoken language for players who have NO per-player choice. */
    public String defaultSpokenLanguage = "";
    /** Per-player spoken language: UUID-string → language code. A player
     *  absent from this map uses defaultSpokenLanguage. */
    public Map<String, String> speakerLanguages = new LinkedHashMap<>();
    /** Show the recognized text below the translation. */
    public boolean showOriginal = true;
    /** Automatically download missing translation models. */
    public boolean autoDownloadTranslation = true;
    // --- Chat translation ---
    /** Translate received chat. */
    public boolean translateChat = true;
    /** Strip chat prefixes before translating. */
    public boolean chatStripPrefix = true;
    /** Hide command results. */
    public boolean hideCommandResults = true;

    // ---------------------------------------------------------------------
    // Persistance (JSON dans config/voice_subtitles.json).
    // ---------------------------------------------------------------------

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH =
            FabricLoader.getInstance().getConfigDir().resolve("voice_subtitles.json");

    private static VoiceSubtitlesConfig instance;

    public static VoiceSubtitlesConfig get() {
        // The first call loads the file and also writes it back.
        if (instance == null) load();
        return instance;
    }

    public static void load() {
        VoiceSubtitlesConfig loaded = null;
        try {
            if (Files.exists(PATH)) {
                try (Reader r = Files.newBufferedReader(PATH)) {
                    // Gson returns null for an empty file, which falls through to defaults below.
                    // Fields absent from the JSON keep their initializer values.
                    loaded = GSON.fromJson(r, VoiceSubtitlesConfig.class);
                }
            }
        } catch (Exception e) {
            loaded = null;
            // The defaults are saved below; the unreadable file is set aside first, not written over.
            try {
                // The timestamp suffix keeps earlier broken files from being overwritten.
                Path kept = PATH.resolveSibling("voice_subtitles.broken-" + System.currentTimeMillis() + ".json");
                Files.move(PATH, kept);
                VoiceSubtitles.LOGGER.warn("Could not read {}; kept it as {} and started from defaults", PATH, kept, e);
            } catch (Exception ignored) {
            }
        }
        // Sanitizing runs on both the loaded and the default instance, so callers never see a
        // config that skipped migration or clamping.
        instance = loaded != null ? loaded : new VoiceSubtitlesConfig();
        instance.sanitize();
        // Reécrit le fichier (complète les champs ajoutés depuis).
        save();
    }

    /** Current config schema version (see {@link #migrate()}). */
    private static final int CURRENT_VERSION = 2;

    /**
     * Upgrades a pre-{@link #CURRENT_VERSION} config to the current defaults —
     * but only where the value still equals the old default. Incremental
     * migrations (keyed on {@link #configVersion}) run in order; {@link #save}
     * then writes the result back so the migration happens once per file.
     */
    private void migrate() {
        // Already current: nothing to migrate.
        if (configVersion >= CURRENT_VERSION) return;
        // The blocks are cumulative: a version-0 file runs both in order. A value only moves when
        // it still equals the old default, so a user's own choice is kept.
        if (configVersion < 1) {
            if (fadeMillis == 220) fadeMillis = 400;
            if (typewriterSpeed == 90) typewriterSpeed = 55;
        }
        // 3 must be rewritten before sanitize clamps maxRecognizers, because 3 is also inside the
        // valid range.
        if (configVersion < 2) {
            // 3 is treated as the old default and raised to the current 5.
            if (maxRecognizers == 3) maxRecognizers = 5;
            // A user on the old non-centered layout moves to LEFT alignment.
            if (!centered) feedAlignment = Alignment.LEFT;
        }
        // Without this the migrations would rerun on every load and could rewrite a value the user
        // later set back to an old default.
        configVersion = CURRENT_VERSION;
    }

    public static void save() {
        // A save before any load writes a default config that has not been sanitized or migrated.
        if (instance == null) instance = new VoiceSubtitlesConfig();
        try {
            // The config directory may not exist on first run.
            Files.createDirectories(PATH.getParent());
            try (Writer w = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, w);
            }
        } catch (Exception ignored) {
        }
    }

    /** Corrige les valeurs aberrantes d'un fichier externe (ou d'une version
     *  plus ancienne du schema) pour que le mod ne crash jamais. */
    private void sanitize() {
        // Migration runs first, so it compares the raw file values against the old defaults before
        // clamping can change them.
        migrate();
        // Gson leaves a field null for an explicit JSON null or for an enum name that no longer
        // exists, so every enum, map and string needs a fallback.
        if (mode == null) mode = Mode.VOICE;
        if (voicePlacement == null) voicePlacement = Placement.FEED;
        if (chatPlacement == null) chatPlacement = Placement.FEED;
        if (nameSource == null) nameSource = NameSource.TAB;
        if (colorMode == null) colorMode = ColorMode.BY_UUID;
        if (manualColors == null) manualColors = new LinkedHashMap<>();
        if (modelLoadMillis == null) modelLoadMillis = new LinkedHashMap<>();
        if (translationMode == null) translationMode = TranslationMode.OFF;
        if (feedAlignment == null) feedAlignment = Alignment.CENTER;
        if (feedAnchor == null) feedAnchor = Anchor.BOTTOM;
        if (speakerLanguages == null) speakerLanguages = new LinkedHashMap<>();
        if (myLanguage == null) myLanguage = "";
        if (defaultSpokenLanguage == null) defaultSpokenLanguage = "";
        maxLines = clamp(maxLines, 1, 32);
        lineLifetimeMs = clamp(lineLifetimeMs, 500, 30000);
        lifetimePerCharMs = clamp(lifetimePerCharMs, 0, 300);
        // Must follow the lineLifetimeMs clamp, because its lower bound is the clamped value.
        // Example: lineLifetimeMs 40000 becomes 30000, and maxLifetimeMs 20000 is raised to 30000.
        maxLifetimeMs = clamp(maxLifetimeMs, lineLifetimeMs, 60000);
        backgroundOpacity = clamp(backgroundOpacity, 0, 100);
        maxWidthPercent = clamp(maxWidthPercent, 20, 100);
        bottomOffset = clamp(bottomOffset, 0, 200);
        topOffset = clamp(topOffset, 0, 200);
        textScalePercent = clamp(textScalePercent, 50, 200);
        farOpacity = clamp(farOpacity, 10, 100);
        whisperOpacity = clamp(whisperOpacity, 10, 100);
        overHeadHeight = clamp(overHeadHeight, 0, 200);
        overHeadWidth = clamp(overHeadWidth, 60, 400);
        maxRecognizers = clamp(maxRecognizers, 1, 32);
        logCapacity = clamp(logCapacity, 50, 20000);
        overHeadScalePercent = clamp(overHeadScalePercent, 50, 250);
        overHeadMaxRows = clamp(overHeadMaxRows, 1, 10);
        overHeadBackground = clamp(overHeadBackground, 0, 100);
        fadeMillis = clamp(fadeMillis, 0, 1000);
        typewriterSpeed = clamp(typewriterSpeed, 10, 400);
        logKeepDays = clamp(logKeepDays, 0, 365);
        // Empty string is legitimate ("no model selected yet"); only guard
        // against null (a bad external file).
        if (modelId == null) modelId = "";
    }

    /** Is the "speech" source audible given the mode? */
    public boolean voiceEnabled() { return mode != Mode.CHAT; }
    /** Is server chat audible given the mode? */
    public boolean chatEnabled() { return mode != Mode.VOICE; }

    /** The placement to use for the given source (voice or chat). */
    public Placement placementOf(boolean fromChat) {
        return fromChat ? chatPlacement : voicePlacement;
    }

    /**
     * Assumes min <= max. Otherwise the result is min.
     */
    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** "Reset to defaults" — keeps the measured model-load times. */
    public void resetToDefaults() {
        // Keep the measured load times across the reset.
        Map<String, Integer> measured = new LinkedHashMap<>(modelLoadMillis);

        copyInto(new VoiceSubtitlesConfig(), this);
        modelLoadMillis = measured;
        configVersion = CURRENT_VERSION;
        save();
    }

    /** Copies every mutable field from {@code from} into {@code to}
     *  (via reflexion — tolerates fields added after this code is written). */
    public static void copyInto(VoiceSubtitlesConfig from, VoiceSubtitlesConfig to) {
        // getFields() returns public fields only, so private statics and any non-public field are
        // never copied.
        for (Field f : VoiceSubtitlesConfig.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                Object v = f.get(from);
                // Maps are duplicated so a snapshot and the live config never share a mutable map.
                // Enums and strings are immutable and shared as they are.
                if (v instanceof Map<?, ?> m) v = new LinkedHashMap<>(m);
                f.set(to, v);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /** Snapshot of the current state. */
    public VoiceSubtitlesConfig copy() {
        // A detached copy: changes to it do not reach the live instance until copied back with
        // copyInto.
        VoiceSubtitlesConfig c = new VoiceSubtitlesConfig();
        copyInto(this, c);
        return c;
    }

    // --- Color helpers (ColorMode.MANUAL) ---

    /** Parses the manual "#RRGGBB" color for a player UUID. Null if no entry
     *  or malformed. */
    public Integer manualColorOf(UUID id) {
        // Keys are UUID.toString(), the same form that setManualColor writes.
        String hex = manualColors.get(id.toString());
        if (hex == null) return null;
        try {
            // Every '#' is removed before parsing. Example: "#1A2B3C" gives 0x1A2B3C. An 8-digit
            // value above 7FFFFFFF overflows parseInt and yields null, and for smaller 8-digit
            // values the mask drops the top byte.
            return Integer.parseInt(hex.replace("#", "").trim(), 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sets or clears a player's manual color — and persists immediately.
     *  @param rgb opaque RGB, or {@code null} to clear. */
    public void setManualColor(UUID id, Integer rgb) {
        if (rgb == null) {
            manualColors.remove(id.toString());
        } else {
            // Always six uppercase digits with zero padding. Example: 0xFF is stored as "#0000FF",
            // and bits above 24 are dropped.
            manualColors.put(id.toString(),
                    String.format("#%06X", rgb & 0xFFFFFF));
        }
        // Each call writes the whole config file.
        save();
    }
}
