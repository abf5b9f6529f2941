/*
 * Shows the subtitle log as a list of wrapped lines. A column of filter buttons sits to the right,
 * a search box above, and export, clear and close buttons below. Each filter change updates a
 * field and calls rebuild. rebuild runs filtered() over SubtitleLog.entries() and hands the result
 * to LogList.show, which re-wraps it into rows. The status line normally holds the counts written
 * by rebuild, but export, the clear button and the wasTampered check also set it. After a
 * successful export, a left click on it opens the exported file through Reveal.
 */
package com.dalretor.voicesubtitles.gui;

import com.dalretor.voicesubtitles.SpeakerColors;
import com.dalretor.voicesubtitles.SubtitleFeed;
import com.dalretor.voicesubtitles.SubtitleLog;
import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_6379;
import net.minecraft.class_7919;

import org.jetbrains.annotations.Nullable;

/**
 * A scrolling, filterable log of recent subtitles and messages, with a filter panel
 * on the right.
 */
public class SubtitleLogScreen extends class_437 {

    /**
     * Pixel height of each wrapped row; LogList passes it to its superclass constructor, so every
     * Row takes this much vertical space.
     */
    private static final int ROW_HEIGHT = 11;
    /**
     * Width of the filter column; method_25426 subtracts it, plus three margins, from the screen
     * width to size the list and search box.
     */
    private static final int PANEL_WIDTH = 128;
    private static final int MARGIN = 8;

    /** How far back the time window can reach, in minutes. 0 means no limit. */
    private static final int[] WINDOWS = {0, 5, 15, 60, 180, 720, 1440, 2880};

    @Nullable
    private final class_437 parent;
    /**
     * Created in method_25426; rebuild returns early while it is still null.
     */
    private LogList list;
    private class_342 search;
    /**
     * Text drawn centred near the bottom; method_25394 draws nothing and records no click bounds
     * while its string is empty.
     */
    private class_2561 status = class_2561.method_43473();
    /**
     * Kept outside the search widget so the typed text survives when method_25426 builds a new
     * search box and sets its value from here.
     */
    private String query = "";

    /** null means everyone. */
    private UUID speaker;
    /** null means every source. */
    private SubtitleFeed.Source source;
    /**
     * Index into WINDOWS, advanced modulo WINDOWS.length by the window button, so it always stays
     * a valid index.
     */
    private int windowIndex;
    /**
     * When false, entries keep the log's order and the list is scrolled to the bottom after each
     * rebuild.
     */
    private boolean newestFirst;
    /**
     * Set by the first click on the clear button and cleared only by the second, which performs
     * the clear; rebuild can replace the confirm message while this stays true.
     */
    private boolean clearArmed;
    /**
     * Set only after SubtitleLog.export succeeds; while non-null, method_25402 treats a left click
     * on the status bounds as a request to reveal this path.
     */
    private Path exported;
    /**
     * The status bounds are recorded in method_25394 each time a non-empty status is drawn, and
     * read back in method_25402.
     */
    private int statusLeft;
    private int statusRight;
    private int statusTop;

    public SubtitleLogScreen(@Nullable class_437 parent) {
        super(class_2561.method_43471("voice_subtitles.log.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The list and search box take what the panel leaves; with a 480-pixel-wide screen, 480 -
        // 128 - 24 gives 328 pixels.
        int listWidth = this.field_22789 - PANEL_WIDTH - MARGIN * 3;
        int listTop = 40;
        int listBottom = this.field_22790 - 56;
        // The list starts 24 pixels below the search box, which is 18 tall, leaving a 6-pixel gap.
        int top = listTop + 24;

        this.search = new class_342(this.field_22793, MARGIN, listTop, listWidth, 18,
                class_2561.method_43471("voice_subtitles.log.search"));
        // Caps the search text at 80 characters.
        this.search.method_1880(80);
        this.search.method_1852(this.query);
        this.search.method_47404(class_2561.method_43471("voice_subtitles.log.search")
                .method_27692(class_124.field_1063));
        // Each keystroke stores the text and refilters at once, so the list always matches the
        // box.
        this.search.method_1863(value -> {
            this.query = value;
            rebuild();
        });
        this.method_37063(this.search);
        // Gives the search box focus, so typing goes straight into the filter.
        this.method_48265(this.search);

        this.list = new LogList(this.field_22787, listWidth, listBottom - top, top);
        this.list.method_46421(MARGIN);
        this.method_37063(this.list);

        // The panel's buttons share the list's top edge; the height argument is passed along but
        // the button positions come only from top and the fixed step.
        buildPanel(top, listBottom - top);

        // Three buttons at a fixed width, centered.
        int buttonWidth = 100;
        int gap = 4;
        int row = buttonWidth * 3 + gap * 2;
        // Centres the three buttons: the row is 100 * 3 + 4 * 2 = 308 pixels, so a 480-wide screen
        // starts them at x = 86.
        int left = (this.field_22789 - row) / 2;
        int buttonTop = this.field_22790 - 30;
        class_4185 export = class_4185.method_46430(
                        class_2561.method_43471("voice_subtitles.log.export"), b -> export())
                .method_46434(left, buttonTop, buttonWidth, 20).method_46431();
        export.method_47400(class_7919.method_47407(
                class_2561.method_43471("voice_subtitles.log.export.tooltip")));
        this.method_37063(export);

        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("voice_subtitles.log.clear"), b -> {
                    if (!this.clearArmed) {
                        // Two clicks: the first arms the button, the second clears the log.
                        this.clearArmed = true;
                        this.status = class_2561.method_43471("voice_subtitles.log.clear.confirm")
                                .method_27692(class_124.field_1054);
                        return;
                    }
                    // Only reached on a second click while armed; the arm flag is then dropped, so
                    // the next clear again needs two clicks.
                    SubtitleLog.clear();
                    this.clearArmed = false;
                    // After method_41843 the cleared message is written into status, so it is set
                    // last.
                    this.method_41843();
                    this.status = class_2561.method_43471("voice_subtitles.log.cleared")
                            .method_27692(class_124.field_1080);
                })
                .method_46434(left + buttonWidth + gap, buttonTop, buttonWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_5244.field_24334,
                        b -> method_25419())
                .method_46434(left + (buttonWidth + gap) * 2, buttonTop, buttonWidth, 20).method_46431());

        // While wasTampered is true, the tampered message stays, because rebuild returns before
        // writing the count text.
        if (SubtitleLog.wasTampered()) {
            this.status = class_2561.method_43471("voice_subtitles.log.tampered")
                    .method_27692(class_124.field_1061);
        }
        // Fills the list once all widgets exist; rebuild needs this.list to be non-null.
        rebuild();
    }

    private void buildPanel(int top, int listHeight) {
        // The panel sits flush with the right margin; buttons are 20 tall on a 22-pixel step, with
        // 4 extra pixels before the reset button.
        int x = this.field_22789 - PANEL_WIDTH - MARGIN;
        int y = top;
        int step = 22;

        this.method_37063(class_4185.method_46430(speakerLabel(), b -> {
                    cycleSpeaker();
                    b.method_25355(speakerLabel());
                    rebuild();
                }).method_46434(x, y, PANEL_WIDTH, 20).method_46431());
        y += step;

        this.method_37063(class_4185.method_46430(sourceLabel(), b -> {
                    // Cycles all, VOICE, CHAT, EVENT and back to all: the default arm catches
                    // EVENT and sets null, which means every source.
                    source = switch (source == null ? "all" : source.name()) {
                        case "all" -> SubtitleFeed.Source.VOICE;
                        case "VOICE" -> SubtitleFeed.Source.CHAT;
                        case "CHAT" -> SubtitleFeed.Source.EVENT;
                        default -> null;
                    };
                    b.method_25355(sourceLabel());
                    rebuild();
                }).method_46434(x, y, PANEL_WIDTH, 20).method_46431());
        y += step;

        this.method_37063(class_4185.method_46430(windowLabel(), b -> {
                    // Wraps after the last entry, so from 2880 minutes the next click returns to
                    // index 0, no limit.
                    windowIndex = (windowIndex + 1) % WINDOWS.length;
                    b.method_25355(windowLabel());
                    rebuild();
                }).method_46434(x, y, PANEL_WIDTH, 20).method_46431());
        y += step;

        this.method_37063(class_4185.method_46430(orderLabel(), b -> {
                    newestFirst = !newestFirst;
                    b.method_25355(orderLabel());
                    rebuild();
                }).method_46434(x, y, PANEL_WIDTH, 20).method_46431());
        y += step + 4;

        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("voice_subtitles.log.filters.reset"), b -> {
                    // Every filter returns to its default; the search box picks up the empty query
                    // from this field the next time method_25426 builds it.
                    query = "";
                    speaker = null;
                    source = null;
                    windowIndex = 0;
                    newestFirst = false;
                    this.method_41843();
                })
                .method_46434(x, y, PANEL_WIDTH, 20).method_46431());
    }

    private class_2561 speakerLabel() {
        // Known speakers show their logged name cut to 14 characters; others fall back to the
        // first 8 characters of the UUID via nameOf.
        class_2561 who = speaker == null
                ? class_2561.method_43471("voice_subtitles.log.filter.everyone")
                : class_2561.method_43470(shorten(nameOf(speaker), 14));
        return class_2561.method_43469("voice_subtitles.log.filter.speaker", who);
    }

    private class_2561 sourceLabel() {
        String key = this.source == null ? "any" : switch (this.source) {
            case VOICE -> "voice";
            case CHAT -> "chat";
            case EVENT -> "event";
        };
        return class_2561.method_43469("voice_subtitles.log.filter.source",
                class_2561.method_43471("voice_subtitles.log.filter.source." + key));
    }

    private class_2561 windowLabel() {
        // Picks the largest whole unit: 5 shows as 5 minutes, 180 as 3 hours, 2880 as 2 days; 90
        // would show as 1 hour from integer division.
        int minutes = WINDOWS[windowIndex];
        class_2561 value = minutes == 0
                ? class_2561.method_43471("voice_subtitles.log.filter.always")
                : minutes < 60
                ? class_2561.method_43469("voice_subtitles.time.minutes", minutes)
                : minutes < 1440
                    ? class_2561.method_43469("voice_subtitles.time.hours", minutes / 60)
                    : class_2561.method_43469("voice_subtitles.time.days", minutes / 1440);
        return class_2561.method_43469("voice_subtitles.log.filter.window", value);
    }

    private class_2561 orderLabel() {
        return class_2561.method_43469("voice_subtitles.log.filter.order",
                class_2561.method_43471(newestFirst
                        ? "voice_subtitles.log.filter.newest"
                        : "voice_subtitles.log.filter.oldest"));
    }

    /** Cycles through every speaker the log has heard, ending back at "everyone". */
    private void cycleSpeaker() {
        List<UUID> choices = new ArrayList<>(speakers().keySet());
        if (choices.isEmpty()) {
            this.speaker = null;
            return;
        }
        // A speaker no longer in the log gives indexOf -1, so the increment lands on the first
        // speaker instead of failing.
        int next = speaker == null ? -1 : choices.indexOf(speaker);
        next++;
        // Stepping past the last speaker goes back to null; with speakers A and B the cycle is
        // everyone, A, B, everyone.
        this.speaker = next >= choices.size() ? null : choices.get(next);
    }

    /** Every speaker seen in the log, with the name to show for them. */
    private Map<UUID, String> speakers() {
        // LinkedHashMap keeps the order of first appearance in the log, which fixes the order
        // cycleSpeaker steps through.
        Map<UUID, String> names = new LinkedHashMap<>();
        for (SubtitleLog.Entry entry : SubtitleLog.entries()) {
            // The first name logged for a UUID wins; later entries with a different name for the
            // same speaker do not replace it.
            names.putIfAbsent(entry.speaker(), entry.name());
        }
        return names;
    }

    private String nameOf(UUID speaker) {
        // speakers() rescans the whole log on every call.
        return speakers().getOrDefault(speaker, speaker.toString().substring(0, 8));
    }

    private static String shorten(String text, int limit) {
        // The ellipsis takes the last slot: with limit 14, a 20-character name becomes its first
        // 13 characters plus the ellipsis.
        return text.length() <= limit ? text : text.substring(0, limit - 1) + "\u2026";
    }

    private List<SubtitleLog.Entry> filtered() {
        // Matching is case-insensitive through a root-locale lowercase of both sides; a query of
        // only spaces trims to empty and filters nothing.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // With a 15-minute window, since is now minus 900,000 ms; Long.MIN_VALUE lets every entry
        // through when the window is 0.
        long since = WINDOWS[windowIndex] == 0
                ? Long.MIN_VALUE
                : System.currentTimeMillis() - WINDOWS[windowIndex] * 60_000L;
        List<SubtitleLog.Entry> out = new ArrayList<>();
        for (SubtitleLog.Entry entry : SubtitleLog.entries()) {
            // Events pass the speaker filter whatever speaker they carry, so choosing one person
            // still shows system lines.
            if (speaker != null && !speaker.equals(entry.speaker()) && !entry.isEvent()) {
                continue;
            }
            if (source != null && entry.source() != source) {
                continue;
            }
            if (entry.time() < since) {
                continue;
            }
            // An entry is kept when the needle appears in its text, its translation or its speaker
            // name.
            if (!needle.isEmpty()
                    && !entry.text().toLowerCase(Locale.ROOT).contains(needle)
                    && !entry.translation().toLowerCase(Locale.ROOT).contains(needle)
                    && !entry.name().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            out.add(entry);
        }
        // Reversal works on the filtered copy and relies on SubtitleLog.entries() being oldest
        // first; the log itself is not reordered.
        if (newestFirst) {
            Collections.reverse(out);
        }
        return out;
    }

    private void rebuild() {
        // Guards the case where a callback fires before method_25426 has created the list.
        if (this.list == null) {
            return;
        }
        List<SubtitleLog.Entry> shown = filtered();
        this.list.show(shown, query.trim());
        // Scrolling to the bottom keeps the newest line in view when the oldest come first;
        // newest-first lists keep their scroll position.
        if (!this.newestFirst) {
            this.list.scrollToBottom();
        }
        if (SubtitleLog.wasTampered()) {
            return;
        }
        int total = SubtitleLog.size();
        // Example: 40 of 120 entries shown gives the filtered count message with 40 and 120; if
        // all 120 pass, only the total is shown.
        this.status = shown.size() == total
                ? class_2561.method_43469("voice_subtitles.log.count", total)
                : class_2561.method_43469("voice_subtitles.log.count.filtered",
                shown.size(), total);
    }

    /**
     * Exports exactly what the current filters show, in the current order, so reversing the order
     * also reverses the export.
     */
    private void export() {
        List<SubtitleLog.Entry> shown = filtered();
        // With nothing to export, SubtitleLog.export is not called and exported keeps any earlier
        // path.
        if (shown.isEmpty()) {
            this.status = class_2561.method_43471("voice_subtitles.log.empty")
                    .method_27692(class_124.field_1080);
            return;
        }
        try {
            // On IOException the warning is logged and exported is left unchanged, so an earlier
            // successful export can still be revealed.
            Path file = SubtitleLog.export(shown);
            this.exported = file;
            this.status = class_2561.method_43469("voice_subtitles.log.exported",
                            file.getFileName().toString())
                    .method_27695(class_124.field_1060, class_124.field_1073);
        } catch (IOException e) {
            VoiceSubtitles.LOGGER
                    .warn("could not export the conversation log", e);
            this.status = class_2561.method_43471("voice_subtitles.log.export_failed")
                    .method_27692(class_124.field_1061);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFFFFFF);
        graphics.method_27534(this.field_22793,
                class_2561.method_43471("voice_subtitles.log.disclaimer"),
                this.field_22789 / 2, 24, 0xFF9A9A9A);
        // Bounds are recorded only when there is something to draw, so clicks test the last drawn
        // status line.
        if (!this.status.getString().isEmpty()) {
            int width = this.field_22793.method_27525(this.status);
            this.statusLeft = this.field_22789 / 2 - width / 2;
            this.statusRight = this.statusLeft + width;
            this.statusTop = this.field_22790 - 44;
            graphics.method_27534(this.field_22793, this.status,
                    this.field_22789 / 2, this.statusTop, 0xFFFFFFFF);
        }
    }

    /** Clicking the status line after an export reveals the exported file. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The hit box spans the measured text width and 9 pixels down from statusTop, and it only
        // takes the left button.
        if (this.exported != null && button == 0
                && mouseX >= this.statusLeft && mouseX <= this.statusRight
                && mouseY >= this.statusTop && mouseY <= this.statusTop + 9) {
            Reveal.inFileManager(this.exported);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        // Hands control back to the screen this one was opened from; parent may be null.
        class_310.method_1551().method_1507(this.parent);
    }

    /**
     * A row list of wrapped log lines, with a scroll bar that can be grabbed and
     * dragged directly.
     */
    private static class LogList extends class_4265<LogList.Row> {
        /**
         * Line-wrapping width, 32 pixels narrower than the widget; method_25322 also returns it.
         */
        private final int rowWidth;
        /**
         * True from a left press on the scroll bar until any button is released; while true, left
         * drags move the scroll position.
         */
        private boolean draggingBar;

        LogList(class_310 minecraft, int width, int height, int top) {
            super(minecraft, width, height, top, ROW_HEIGHT);
            this.rowWidth = width - 32;
        }

        /** Lays the lines out at the current width and fills the list from them. */
        void show(List<SubtitleLog.Entry> entries, String filter) {
            // One log entry can become several Rows: each styled line is wrapped to rowWidth and
            // every wrapped piece is its own row.
            List<Row> rows = new ArrayList<>();
            class_310 mc = class_310.method_1551();
            for (SubtitleLog.Entry entry : entries) {
                if (entry.isEvent()) {
                    // Events are shown as system lines, not as dialogue.
                    var line = class_2561.method_43470(SubtitleLog.timeOf(entry) + "  ")
                            .method_27692(class_124.field_1063)
                            .method_10852(class_2561.method_43470("\u2013 ").method_27692(class_124.field_1063))
                            .method_10852(body(entry.text(), filter)
                                    .method_27695(class_124.field_1080, class_124.field_1056));
                    // Event lines get no translation row, unlike the two dialogue forms below.
                    for (var row : mc.field_1772.method_1728(line, this.rowWidth)) {
                        rows.add(new Row(row));
                    }
                    continue;
                }
                // A chat entry with an empty name gets a literal [CHAT] tag instead of a coloured
                // name, and its translation still follows.
                if (entry.source() == SubtitleFeed.Source.CHAT && entry.name().isEmpty()) {
                    // A chat line without a sender: there is no speaker name to colour.
                    var system = class_2561.method_43470(SubtitleLog.timeOf(entry) + " ")
                            .method_27692(class_124.field_1063)
                            .method_10852(class_2561.method_43470("[CHAT] ").method_27692(class_124.field_1062))
                            .method_10852(body(entry.text(), filter));
                    for (var row : mc.field_1772.method_1728(system, this.rowWidth)) {
                        rows.add(new Row(row));
                    }
                    addTranslation(rows, entry, filter, mc);
                    continue;
                }
                // Named speakers take their colour from SpeakerColors by UUID, so one person keeps
                // the same colour across entries.
                int color = SpeakerColors.colorOf(entry.speaker());
                var line = class_2561
                        .method_43470(SubtitleLog.timeOf(entry) + " ")
                        .method_27692(class_124.field_1063)
                        .method_10852(class_2561.method_43470(entry.name())
                                .method_27694(style -> style.method_36139(color)))
                        .method_10852(class_2561.method_43470(entry.source() == SubtitleFeed.Source.CHAT
                                        ? " [chat]: " : ": ")
                                .method_27692(class_124.field_1063))
                        .method_10852(body(entry.text(), filter));
                for (var row : mc.field_1772.method_1728(line, this.rowWidth)) {
                    rows.add(new Row(row));
                }
                addTranslation(rows, entry, filter, mc);
            }
            // Replaces all rows at once, so a rebuild never mixes old and new lines.
            this.method_25314(rows);
        }

        /** The translation, indented under the line it translates. */
        private void addTranslation(List<Row> rows, SubtitleLog.Entry entry, String filter,
                                    class_310 mc) {
            // Entries that are not marked as translated add no row, even if their translation text
            // is non-empty.
            if (!entry.translated()) {
                return;
            }
            // Eight spaces and an arrow indent the translation under its source line; it wraps at
            // the same rowWidth.
            var translated = class_2561.method_43470("        \u21b3 ")
                    .method_27692(class_124.field_1063)
                    .method_10852(body(entry.translation(), filter)
                            .method_27692(class_124.field_1080));
            for (var row : mc.field_1772.method_1728(translated, this.rowWidth)) {
                rows.add(new Row(row));
            }
        }

        /** The message text, with every search match highlighted. */
        private static class_5250 body(String text, String filter) {
            // rebuild passes the trimmed query but does not lowercase it; the match below is
            // case-insensitive instead.
            if (filter.isEmpty()) {
                return class_2561.method_43470(text).method_27692(class_124.field_1068);
            }
            class_5250 out = class_2561.method_43473();
            // Pattern.quote makes the filter match literally, so regex characters typed into the
            // search box are not special.
            Matcher match = Pattern.compile(Pattern.quote(filter),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            int from = 0;
            // Splits the text into unmatched and matched pieces: for "Hi hi" with filter "hi", the
            // pieces are "", "Hi", " ", "hi" and a final "".
            while (match.find()) {
                out.method_10852(class_2561.method_43470(text.substring(from, match.start()))
                        .method_27692(class_124.field_1068));
                out.method_10852(class_2561.method_43470(match.group())
                        .method_27695(class_124.field_1054, class_124.field_1067));
                from = match.end();
            }
            return out.method_10852(class_2561.method_43470(text.substring(from))
                    .method_27692(class_124.field_1068));
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // The bar is tested first, so a press on it is never passed to the superclass or
            // treated as a row click.
            if (button == 0 && overScrollbar(mouseX, mouseY)) {
                this.draggingBar = true;
                scrollTo(mouseY);
                return true;
            }
            // If the superclass does not take the click, a left click inside the list area is
            // still reported as handled.
            if (super.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            // Left clicks anywhere over the list are claimed by it.
            return button == 0 && method_25405(mouseX, mouseY);
        }

        private boolean overScrollbar(double mouseX, double mouseY) {
            int left = method_65507();
            // The bar's hit area is 9 pixels wide around method_65507() and spans the list's full
            // height from method_46427().
            return mouseX >= left - 1 && mouseX <= left + 7
                    && mouseY >= method_46427() && mouseY <= method_46427() + method_25364();
        }

        /** Puts the scroll position where the pointer is on the bar. */
        private void scrollTo(double mouseY) {
            // Maps the pointer to a fraction of the list height, clamped to 0..1: halfway down
            // sets half of the value scrollToBottom uses.
            double t = (mouseY - method_46427()) / Math.max(method_25364(), 1);
            method_44382(Math.max(0.0, Math.min(1.0, t)) * method_44390());
        }

        @Override
        public boolean method_25406(double mouseX, double mouseY, int button) {
            // Reset on any button release, so a later drag that did not start on the bar cannot
            // move it.
            this.draggingBar = false;
            return super.method_25406(mouseX, mouseY, button);
        }

        @Override
        public boolean method_25403(double mouseX, double mouseY, int button,
                                    double dragX, double dragY) {
            // While the bar is held, each drag event jumps straight to the pointer's position
            // rather than moving by the drag delta.
            if (button == 0 && this.draggingBar) {
                scrollTo(mouseY);
                return true;
            }
            if (super.method_25403(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
            // Unclaimed left drags scroll the list.
            if (button != 0) {
                return false;
            }
            // Moves against the drag: dragging down by 10 pixels lowers the value by 10, pulling
            // the content down with the pointer.
            method_44382(method_44387() - dragY);
            return true;
        }

        void scrollToBottom() {
            // Passes method_44390() to the same setter that scrollTo uses, placing the position at
            // its far end.
            method_44382(method_44390());
        }

        @Override
        public int method_25322() {
            // Matches the wrapping width used in show, so wrapped lines fit the rows they are
            // drawn in.
            return this.rowWidth;
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }

        /** One wrapped line of text. */
        static class Row extends class_4265.class_4266<Row> {
            /**
             * Already wrapped and styled in show, so drawing does no layout work.
             */
            private final class_5481 text;

            Row(class_5481 text) {
                this.text = text;
            }

            @Override
            public void method_25343(class_332 graphics, int index, int y, int x, int entryWidth,
                                     int entryHeight, int mouseX, int mouseY,
                                     boolean hovered, float partialTick) {
                // Drawn 1 pixel below the row top inside the 11-pixel row height; white is the
                // base colour, and the styles set in show colour the parts.
                graphics.method_35720(class_310.method_1551().field_1772, this.text,
                        x, y + 1, 0xFFFFFFFF);
            }

            @Override
            public List<? extends class_364> method_25396() {
                // Rows hold no child widgets, so they offer no children to the list.
                return List.of();
            }

            @Override
            public List<? extends class_6379> method_37025() {
                return List.of();
            }
        }
    }
}
