package com.dalretor.voicesubtitles;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_8828;

/**
 * Colours subtitle text with a chosen RGB, optionally preserving colours already
 * present in the incoming text/components.
 */
public final class TextColorizer {
    /** Matches a legacy section-sign code, e.g. §a. */
    private static final String LEGACY_CODES = "(?i)\\u00a7[0-9A-FK-ORX]";

    private TextColorizer() {
    }

    /**
     * @param keepExisting when true, only parts without an explicit colour are repainted, so
     *                     server-coloured chat keeps its colours and plain text takes {@code rgb}.
     *                     When false, the whole string is repainted and any legacy codes are stripped.
     */
    public static class_5250 colorize(class_2561 text, int rgb, boolean keepExisting) {
        if (!keepExisting) {
            // This path rebuilds one flat string, so every per-part style is lost, not just
            // colours.
            return class_2561.method_43470(stripLegacy(text.getString())).method_27694(s -> s.method_36139(rgb));
        }
        return colorizePlainParts(text, rgb);
    }

    /**
     * Walks the component tree and, for every part that has no colour of its own and no legacy
     * codes in its own text, sets {@code rgb}, leaving coloured parts untouched.
     */
    private static class_5250 colorizePlainParts(class_2561 text, int rgb) {
        class_2583 style = text.method_10866();
        // Only this part's own text is checked for §; codes in a sibling do not exempt the parent.
        boolean serverColoured = style.method_10973() != null || hasLegacy(ownText(text));
        class_2583 styled = serverColoured ? style : style.method_36139(rgb);

        // A new tree is built and the input is left as it was; each sibling decides on its own.
        class_5250 copy = class_5250.method_43477(text.method_10851()).method_10862(styled);
        for (class_2561 sibling : text.method_10855()) {
            copy.method_10852(colorizePlainParts(sibling, rgb));
        }
        return copy;
    }

    public static String stripLegacy(String text) {
        // Case-insensitive: § followed by 0–9, a–f, k–o, r or x. "§aHi" becomes "Hi"; "§zHi" is
        // left as it is.
        return text.replaceAll(LEGACY_CODES, "");
    }

    private static boolean hasLegacy(String text) {
        // Any § counts here, so a part with "§z" keeps its style even though stripLegacy() would
        // not remove that code.
        return text.indexOf('§') >= 0;
    }

    /** The literal text of this component, excluding its style and siblings. */
    private static String ownText(class_2561 text) {
        // Any other content yields "", which never counts as legacy.
        return text.method_10851() instanceof class_8828 plain
                ? plain.comp_737()
                : "";
    }
}
