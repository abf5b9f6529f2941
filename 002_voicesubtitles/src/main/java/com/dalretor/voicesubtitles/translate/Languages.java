package com.dalretor.voicesubtitles.translate;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;

/**
 * The language bookkeeping the subtitles pipeline asks questions of: which language
 * a recognizer hears, which one a particular speaker talks in, and which one we show
 * the player.
 *
 * <p>The user declares which language each speaker talks in, and their default
 * spoken language covers everyone who was not declared.</p>
 */
public final class Languages {

    private Languages() {}

    /* ----- The user's languages ----- */

    /** The language of the text we show the player. */
    public static String mine() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // A blank myLanguage means following field_1883 instead.
        if (!cfg.myLanguage.isBlank()) return cfg.myLanguage;

        class_315 options = class_310.method_1551().field_1690;
        String language = options == null ? null : options.field_1883;
        // "en_us" gives "en": only the part before the first underscore is kept. A null options
        // object or field gives "en".
        return language == null ? "en" : language.split("_")[0];
    }

    /** The language assumed for anyone the user didn't specify. */
    public static String defaultSpoken() {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // A blank default spoken language falls back to mine(), which may itself fall back to
        // field_1883.
        return cfg.defaultSpokenLanguage.isBlank() ? mine() : cfg.defaultSpokenLanguage;
    }

    /** The language {@code speaker} talks in, the default spoken one when none was set. */
    public static String spokenBy(UUID speaker) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        // When the mode does not route, per-speaker settings are ignored and everyone gets the
        // default.
        if (!cfg.translationMode.routes() || speaker == null) return defaultSpoken();
        String named = cfg.speakerLanguages.get(speaker.toString());
        return named == null || named.isBlank() ? defaultSpoken() : named;
    }

    /** Every language on either side of a translation model. */
    public static List<String> translatable() {
        List<String> codes = new ArrayList<>();
        for (TranslationModels.Entry entry : TranslationModels.catalogue().values()) {
            // The contains checks keep the catalogue's order while dropping codes shared by
            // several models.
            if (!codes.contains(entry.from())) codes.add(entry.from());
            if (!codes.contains(entry.to())) codes.add(entry.to());
        }
        return codes;
    }

    public static String[] choices() {
        List<String> codes = new ArrayList<>();
        // The blank first row is what nameOf shows as the "auto" key.
        codes.add(""); // "same as my interface"/"automatic"

        codes.addAll(translatable());

        // Never leave a configured code without a row to show it.
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        for (String set : new String[]{cfg.myLanguage, cfg.defaultSpokenLanguage}) {
            // A configured code with no translation model still gets a row, so the screen can
            // display it.
            if (set != null && !set.isBlank() && !codes.contains(set)) codes.add(set);
        }
        return codes.toArray(new String[0]);
    }

    public static class_2561 nameOf(String code) {
        // A blank or null code maps to the "auto" key. Anything else is appended to the key prefix
        // as it stands.
        if (code == null || code.isBlank()) return class_2561.method_43471("voice_subtitles.language.auto");
        return class_2561.method_43471("voice_subtitles.language." + code);
    }

    public static boolean isNamed(UUID speaker) {
        return speaker != null && VoiceSubtitlesConfig.get().speakerLanguages.containsKey(speaker.toString());
    }

    public static void set(UUID speaker, String language) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (language == null || language.isBlank()) {
            // Removing the entry sends spokenBy back to defaultSpoken for this speaker. Every call
            // saves the config.
            cfg.speakerLanguages.remove(speaker.toString());
        } else {
            cfg.speakerLanguages.put(speaker.toString(), language);
        }
        VoiceSubtitlesConfig.save();
    }

    /** Every speaker with a language of their own, in insertion order. */
    public static Map<String, String> named() {
        // This is a copy, so callers changing it leave the config untouched.
        return new LinkedHashMap<>(VoiceSubtitlesConfig.get().speakerLanguages);
    }

    /**
     * The languages to expect speech in: the configured default and, when the
     * translation mode routes by speaker, the language of every named speaker.
     */
    public static Set<String> expected() {
        Set<String> languages = new LinkedHashSet<>();
        // Added first, so the set always starts with the default. Speaker languages equal to it
        // are dropped as duplicates.
        languages.add(defaultSpoken());
        if (VoiceSubtitlesConfig.get().translationMode.routes()) {
            for (String language : VoiceSubtitlesConfig.get().speakerLanguages.values()) {
                if (language != null && !language.isBlank()) languages.add(language);
            }
        }
        return languages;
    }

    /* ----- What to do with what we heard ----- */

    /**
     * The translation that turns a {@code spoken} line into {@link #mine()} text, or
     * null when translation is off or {@link TranslationModels#between} has none for the pair.
     */
    public static TranslationModels.Entry translationFor(String spoken) {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        if (!cfg.translationMode.translates()) return null;
        return TranslationModels.between(spoken, mine());
    }

    /**
     * The language a finished line was spoken in, when its script says it wasn't in
     * ours: "en" when we read Cyrillic, "ru" otherwise; null when it looks like ours.
     */
    public static String foreignIn(String text) {
        boolean readCyrillic = usesCyrillic(mine());

        /* Judged word by word, because a line can mix scripts. Words of fewer than two
         * Cyrillic or Latin letters are skipped, and so are words that mix both. */
        int foreign = 0;
        int native_ = 0;
        // This splits on runs of non-letters. A leading non-letter yields an empty first word,
        // which the length check skips.
        for (String word : text.split("[^\\p{L}]+")) {
            int cyrillic = 0, latin = 0;
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                // Only the basic range а–я plus ё counts as Cyrillic. Letters outside it, such as
                // Ukrainian і or accented Latin é, count as neither.
                if ((c >= 'а' && c <= 'я') || (c >= 'А' && c <= 'Я') || c == 'ё' || c == 'Ё') cyrillic++;
                else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) latin++;
            }
            if (cyrillic + latin < 2) continue;

            boolean isCyrillic = cyrillic > 0 && latin == 0;
            boolean isLatin = latin > 0 && cyrillic == 0;
            if (!isCyrillic && !isLatin) continue; // genuinely mixed: betrays nothing
            // A Cyrillic word is native when mine() is one of the Cyrillic codes. A Latin word is
            // native otherwise.
            if (isCyrillic == readCyrillic) native_++;
            else foreign++;
        }

        if (foreign == 0) return null;

        /* Next to native words, a line only counts as foreign with at least two foreign
         * words and no fewer foreign words than native ones. */
        if (native_ > 0) {
            // Examples: 1 foreign and 0 native is foreign; 1 foreign and 3 native is null; 2
            // foreign and 3 native is null; 2 foreign and 2 native is foreign.
            if (foreign < 2) return null;
            if (foreign < native_) return null;
        }
        // Only two answers are possible, chosen by script alone, whatever the actual language.
        return readCyrillic ? "en" : "ru";
    }

    private static boolean usesCyrillic(String code) {
        // Only these four codes count as reading Cyrillic. Every other code, including an unknown
        // one, is treated as Latin.
        return "ru".equals(code) || "uk".equals(code) || "be".equals(code) || "bg".equals(code);
    }
}
