/*
 * Checks the conversation log end to end: voice lines, chat and game messages go through
 * SubtitleLog into one .jsonl file per day under LogStore.directory(). restart() stands in for a
 * new game start by flushing, wiping the static state through reflection and running
 * SubtitleLog.init() again. The tests cover reload order and translations, the seal chaining each
 * line to the one before, detection of edited or moved lines, retention and capacity, and leaving
 * out command answers. They also drive SubtitleLogScreen's filters, export and two-click clear.
 * The mod starts once per class, and every test gets its own config folder.
 */
package com.dalretor.voicesubtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.gui.SubtitleLogScreen;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The conversation log, from the mod's start to the files under config/voice_subtitles and back. */
public class ConversationLogTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();
    /**
     * A new folder for each test, set as the config directory in freshConfigFolder, so log files
     * from one test never reach the next.
     */
    @Rule
    public final TemporaryFolder config = new TemporaryFolder();

    private static class_310 client;
    /**
     * The shared config object. Tests change its fields, and freshConfigFolder sets the ones they
     * touch back before each test.
     */
    private static VoiceSubtitlesConfig cfg;

    @BeforeClass
    public static void startMod() {
        client = TestHost.client(HOME.getRoot().toPath());
        cfg = VoiceSubtitlesConfig.get();
        cfg.autoDownloadModel = false;
        cfg.autoDownloadTranslation = false;
        // The mod starts once for the class; per test only the config folder and the log's state
        // change.
        new VoiceSubtitlesClient().onInitializeClient();
    }

    @Before
    public void freshConfigFolder() throws Exception {
        SubtitleFeed.clear();
        FabricLoader.getInstance().setConfigDir(config.getRoot().toPath());
        cfg.keepLog = cfg.logChat = cfg.logEvents = cfg.hideCommandResults = true;
        cfg.mode = VoiceSubtitlesConfig.Mode.VOICE_AND_CHAT;
        cfg.logCapacity = 2000;
        cfg.logKeepDays = 14;
        // Runs the log's startup against the still empty folder, so each test begins with no
        // entries.
        restart();
    }

    /** What the next start of the game finds: nothing in memory, the files as they were left. */
    private static void restart() throws Exception {
        // Flushes before the in-memory state is wiped, so entries not yet written reach disk and
        // the reload sees them.
        SubtitleLog.flush();
        ((List<?>) field(SubtitleLog.class, "ENTRIES").get(null)).clear();
        // Resets by reflection the fields a fresh start begins with: the in-memory entries above,
        // the last fingerprint, the tampered flag and the last command time.
        field(LogStore.class, "lastFingerprint").set(null, "");
        field(LogStore.class, "tampered").set(null, false);
        field(LogEvents.class, "lastCommandAt").set(null, 0L);
        // Reloads the log from the day files, as a new start would.
        SubtitleLog.init();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A finished voice line leaving the feed. */
    private static void say(UUID who, String text, String translation, long at) {
        // Builds the line directly and hands it to SubtitleLog.record, bypassing the feed.
        SubtitleFeed.Line line = new SubtitleFeed.Line(who, SubtitleFeed.Source.VOICE, at);
        line.text = text;
        line.translation = translation;
        SubtitleLog.record(line);
    }

    private static void chat(String text) {
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(class_2561.method_43470(text), null,
                new GameProfile(TestHost.ALEX, "Alex"), null, Instant.now());
    }

    private static void game(String text, boolean overlay) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(text), overlay);
    }

    /**
     * Noon keeps noon(d) + i within the same local day for the small offsets the tests add.
     */
    private static long noon(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
                .toEpochMilli();
    }

    /**
     * The day's file name is the local date in ISO form plus .jsonl.
     */
    private static Path day(int daysAgo) {
        return LogStore.directory().resolve(LocalDate.now().minusDays(daysAgo) + ".jsonl");
    }

    private static List<String> texts() {
        return SubtitleLog.entries().stream().map(SubtitleLog.Entry::text).toList();
    }

    @Test
    public void linesAndChatComeBackAfterRestartInOrderWithTranslations() throws Exception {
        SubtitleFeed.Line line = SubtitleFeed.openOrCreate(TestHost.ALEX);
        SubtitleFeed.setText(line, "buenos días amigo", true);
        // The translation holds a quote and a backslash, and both must survive writing and reading
        // the file unchanged.
        line.translation = "good morning \"friend\"\\";
        // The sleeps give the three entries distinct millisecond timestamps, so their order is
        // well defined.
        Thread.sleep(5);
        chat("<Alex> see you at the farm");
        Thread.sleep(5);
        game("Alex joined the game", false);
        SubtitleFeed.clear(); // leaving the world retires the voice line into the log
        List<SubtitleLog.Entry> before = SubtitleLog.entries();
        assertEquals(List.of("buenos días amigo", "<Alex> see you at the farm", "Alex joined the game"), texts());

        restart();
        // The reloaded entries must equal those from before the restart, field for field.
        assertEquals(before, SubtitleLog.entries());
        assertEquals("good morning \"friend\"\\", before.get(0).translation());
        assertEquals(List.of(SubtitleFeed.Source.VOICE, SubtitleFeed.Source.CHAT, SubtitleFeed.Source.EVENT),
                before.stream().map(SubtitleLog.Entry::source).toList());

        // The next start carries on the chain of the day's file.
        say(TestHost.ME, "see you", "", System.currentTimeMillis() + 1);
        restart();
        assertFalse(SubtitleLog.wasTampered());
        assertEquals(4, SubtitleLog.size());
        List<String> file = Files.readAllLines(day(0));
        // The fourth line, written after a restart, must carry a seal holding the last 64
        // characters of the third. That shows the chain goes on across starts, and no tampering is
        // reported.
        String previous = file.get(2);
        assertTrue(file.get(3).contains("\tseal:" + previous.substring(previous.length() - 64) + ":"));
    }

    @Test
    public void anEditedOrMovedLineStopsThatDaysReadAndFlagsTheLog() throws Exception {
        // Yesterday's line sits in another file and survives both alterations below.
        say(TestHost.ALEX, "yesterday", "", noon(1));
        for (int i = 1; i <= 4; i++) {
            say(TestHost.ALEX, "line " + i, "", noon(0) + i);
        }
        SubtitleLog.flush();
        List<String> sealed = Files.readAllLines(day(0));

        List<String> edited = new ArrayList<>(sealed);
        edited.set(2, edited.get(2).replace("line 3", "line 9"));
        assertAltered(edited, "Alex: yesterday", "Alex: line 1", "Alex: line 2");

        List<String> moved = new ArrayList<>(sealed);
        moved.add(1, moved.remove(3));
        assertAltered(moved, "Alex: yesterday", "Alex: line 1");
    }

    /**
     * Writes the altered file and restarts, then opens the log screen and checks its warning and
     * the rows it kept.
     */
    private static void assertAltered(List<String> lines, String... kept) throws Exception {
        Files.write(day(0), lines);
        restart();
        assertTrue(SubtitleLog.wasTampered());
        client.method_1507(new SubtitleLogScreen(null));
        expect(client.field_1755, "The log file was changed outside the game", kept);
    }

    @Test
    public void pruneDropsOnlyTheDaysPastRetention() throws Exception {
        // With 3 days kept, the files from 5 and 4 days ago go while the one from 3 days ago
        // stays, so the limit day itself is kept.
        cfg.logKeepDays = 3;
        for (int d : new int[] {5, 4, 3, 0}) {
            say(TestHost.ALEX, d + " days ago", "", noon(d));
        }
        restart();
        assertFalse(Files.exists(day(5)) || Files.exists(day(4)));
        assertTrue(Files.exists(day(3)) && Files.exists(day(0)));
        assertEquals(List.of("3 days ago", "0 days ago"), texts());
        assertFalse(SubtitleLog.wasTampered());
    }

    @Test
    public void theInMemoryViewStaysWithinLogCapacity() throws Exception {
        // 60 entries against a capacity of 50: the ten oldest, said 0 to 9, fall out of memory, so
        // said 10 comes first.
        cfg.logCapacity = 50;
        for (int i = 0; i < 30; i++) {
            say(TestHost.ALEX, "said " + i, "", noon(1) + i);
        }
        for (int i = 0; i < 30; i++) {
            game("event " + i, false);
        }
        assertEquals(50, SubtitleLog.size());
        assertEquals("said 10", texts().get(0));

        restart();
        // The day file is not trimmed and keeps all 30 voice lines. The reload caps the view at 50
        // again, ending with the last event, which was logged today.
        assertEquals(30, Files.readAllLines(day(1)).size());
        assertEquals(50, SubtitleLog.size());
        assertEquals("said 10", texts().get(0));
        assertEquals("event 29", texts().get(49));
    }

    @Test
    public void gameMessagesAreLoggedWhenWantedAndCommandAnswersLeftOut() throws Exception {
        game("Alex joined the game", false);
        // Overlay messages are not logged, and neither are game messages while logEvents is off.
        game("an action-bar overlay", true);
        cfg.logEvents = false;
        game("Alex left the game", false);
        cfg.logEvents = true;

        // After a command goes out, the game message answering it and the chat line after it both
        // stay out of the log and the feed.
        LogEvents.onCommandSent("time set day"); // as ChatCommandMixin does when the command goes out
        game("Set the time to 1000", false);
        chat("<Alex> done");
        assertEquals(List.of("Alex joined the game"), texts());
        assertTrue(SubtitleFeed.all().isEmpty());

        cfg.hideCommandResults = false;
        // With hideCommandResults off both are logged. Only one entry reaches the feed, the chat
        // line, since game messages never have in this test.
        game("Set the time to 1000", false);
        chat("<Alex> done");
        List<String> logged = List.of("Alex joined the game", "Set the time to 1000", "<Alex> done");
        assertEquals(logged, texts());
        assertEquals(1, SubtitleFeed.all().size());
        restart();
        assertEquals(logged, texts());
    }

    @Test
    public void theScreenFiltersExportsWhatItShowsAndClearsOnTheSecondClick() throws Exception {
        long now = System.currentTimeMillis();
        // Two hours old, so the Time filter below drops it while keeping the lines from seconds
        // ago.
        say(TestHost.ALEX, "an old line", "", now - 7_200_000);
        say(TestHost.ALEX, "good morning", "buenos días", now - 3000);
        say(TestHost.ME, "hello there", "", now - 2000);
        chat("<Alex> meet at the farm");
        game("Alex joined the game", false);
        SubtitleLog.flush();

        client.networkHandler.method_45730("vsub log");
        client.runTasks();
        class_437 screen = client.field_1755;
        assertTrue(screen instanceof SubtitleLogScreen);
        String[] all = {"Alex: an old line", "Alex: good morning", "Me: hello there",
            "[CHAT] <Alex> meet at the farm", " \u2013 Alex joined the game"};
        String[] newestFirst = {all[4], all[3], all[2], all[1], all[0]};
        expect(screen, "5 lines", all);

        // Source keeps only the three voice lines and drops the chat and event entries.
        button(screen, "Source").method_25306();
        expect(screen, "3 of 5 lines", "Alex: an old line", "Alex: good morning", "Me: hello there");
        button(screen, "Time").method_25306();
        expect(screen, "2 of 5 lines", "Alex: good morning", "Me: hello there");

        // Export writes only what the filters show. Each line after the header starts with a
        // bracketed prefix, which is stripped below, and a translation follows on its own indented
        // line.
        button(screen, "Export").method_25306();
        Path logs = config.getRoot().toPath().resolve("voice_subtitles/logs");
        Path exported;
        try (var files = Files.list(logs)) {
            exported = files.findFirst().orElseThrow();
        }
        List<String> out = Files.readAllLines(exported);
        assertEquals("# Voice Subtitles \u2013 conversation log", out.get(0));
        assertEquals(List.of("", "Alex: good morning", "           -> buenos días", "Me: hello there"),
                out.subList(4, out.size()).stream().map(s -> s.replaceFirst("^\\[\\S+] ", "")).toList());
        expect(screen, "Exported to " + exported.getFileName(), "Alex: good morning", "Me: hello there");
        // A click at 213, 200 on the status line must be handled.
        assertTrue(screen.method_25402(213, 200, 0)); // the status line reveals the file

        // Speaker leaves only Alex's line among the two shown.
        button(screen, "Speaker").method_25306();
        expect(screen, "1 of 5 lines", "Alex: good morning");

        button(screen, "Reset").method_25306();
        expect(screen, "5 lines", all);
        // Search ignores case and also matches the translation.
        search(screen, "BUENOS");
        expect(screen, "1 of 5 lines", "Alex: good morning");
        search(screen, "");
        button(screen, "Order").method_25306();
        expect(screen, "5 lines", newestFirst);

        // The first Clear only asks again and leaves today's file. The second empties the log and
        // deletes the file.
        button(screen, "Clear").method_25306();
        expect(screen, "Click Clear again to delete the whole log", newestFirst);
        assertTrue(Files.exists(day(0)));
        button(screen, "Clear").method_25306();
        expect(screen, "The log was cleared");
        assertEquals(0, SubtitleLog.size());
        assertFalse(Files.exists(day(0)));
    }

    @Test
    public void aSearchPastALetterThatLowercasesLongerShowsTheLine() throws Exception {
        // Outside the Turkish locale İ lowercases to two chars, so the lowered text is one longer
        // than the original. The line must still show for a match that comes after it.
        say(TestHost.ALEX, "İstanbul hello", "", System.currentTimeMillis());
        client.method_1507(new SubtitleLogScreen(null));
        search(client.field_1755, "hello");
        expect(client.field_1755, "1 lines", "Alex: İstanbul hello");
    }

    /**
     * Returns the first class_4185 whose label starts with label, and throws when there is none.
     */
    private static class_4185 button(class_437 screen, String label) {
        for (class_364 widget : screen.method_25396()) {
            if (widget instanceof class_4185 button && button.method_25369().getString().startsWith(label)) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static void search(class_437 screen, String text) {
        for (class_364 widget : screen.method_25396()) {
            if (widget instanceof class_342 field) {
                field.method_1852(text);
            }
        }
    }

    /** The screen draws {@code status} and, in the list, exactly {@code rows} (times left out). */
    private static void expect(class_437 screen, String status, String... rows) {
        // Renders the screen into a 427 by 240 class_332 that records the strings drawn. Rows are
        // the strings that start with a hh:mm:ss time, and substring(9) strips that time and its
        // space.
        class_332 context = new class_332(427, 240);
        screen.method_25394(context, 0, 0, 0);
        assertTrue(context.drawn.toString(), context.drawn.contains(status));
        assertEquals(List.of(rows), context.drawn.stream().filter(s -> s.matches("\\d\\d:\\d\\d:\\d\\d .*"))
                .map(s -> s.substring(9)).toList());
    }
}
