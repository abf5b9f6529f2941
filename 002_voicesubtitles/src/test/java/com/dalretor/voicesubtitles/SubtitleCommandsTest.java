/*
 * Tests the /vsub help, preview, log, lang and color commands as a player types them, comparing
 * their chat lines with lang-file text through tr. Class setup turns off translation downloads,
 * initializes the client and installs en-zipformer as empty files plus its marker. Chat is cleared
 * before each test, so type() and chat index 0 see only that test's lines. The tests share the
 * config; the lang test resets its pin at the end, and the color test clears Alex's color the same
 * way.
 */
package com.dalretor.voicesubtitles;

import static com.dalretor.voicesubtitles.TestHost.suggest;
import static com.dalretor.voicesubtitles.TestHost.tr;
import static com.dalretor.voicesubtitles.TestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig.TranslationMode;
import com.dalretor.voicesubtitles.gui.SubtitleLogScreen;
import com.dalretor.voicesubtitles.speech.SpeechModels;

import java.util.List;

import net.minecraft.class_310;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** /vsub help, preview, log, lang and color as a player types them, with their chat feedback. */
public class SubtitleCommandsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static class_310 client;
    private static VoiceSubtitlesConfig cfg;

    @BeforeClass
    public static void start() throws Exception {
        client = TestHost.client(FOLDER.newFolder("config").toPath());
        cfg = VoiceSubtitlesConfig.get();
        cfg.autoDownloadTranslation = false;
        new VoiceSubtitlesClient().onInitializeClient();
        // Recognition then finds an installed English model and does not go to fetch one.
        TestHost.install(SpeechModels.byId("en-zipformer"), "encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt");
        client.tick();
    }

    @Before
    public void clearChat() {
        client.chat.clear();
    }

    @Test
    public void bareVsubListsTheSubcommands() {
        List<String> help = type("vsub");
        // Exactly six help lines, one for each subcommand checked below.
        assertEquals(6, help.size());
        for (String sub : new String[]{"preview", "lang", "color", "model", "repair", "log"}) {
            assertTrue(help.contains(tr("commands.voice_subtitles.help." + sub)));
        }
    }

    @Test
    public void previewShowsASampleForSecondsWithinBounds() throws Exception {
        // 0 and 61 fall outside the accepted seconds and "soon" is not a number. Each gets one
        // line of feedback and starts no preview line.
        for (String refused : new String[]{"vsub preview 0", "vsub preview 61", "vsub preview soon"}) {
            assertEquals(1, type(refused).size());
            assertNull(SubtitleFeed.lastLineOf(TestHost.ME));
        }
        // A valid preview prints nothing to chat and opens a partial line for the local player.
        assertTrue(type("vsub preview 1").isEmpty());
        SubtitleFeed.Line line = SubtitleFeed.lastLineOf(TestHost.ME);
        assertEquals(tr("voice_subtitles.preview.text.1"), line.text());
        assertTrue(line.partial());
        // A one-second preview settles after its second; the wait allows three.
        assertTrue(TestHost.tickUntil(() -> !line.partial(), 3_000)); // settled when its second is up
        // The next preview uses the second sample text.
        type("vsub preview");
        assertEquals(tr("voice_subtitles.preview.text.2"), SubtitleFeed.lastLineOf(TestHost.ME).text());
    }

    @Test
    public void logOpensTheScreenOnTheClientsQueue() {
        type("vsub log");
        // The command only queues the screen, and it opens when the client runs its tasks.
        assertNull(client.field_1755);
        client.runTasks();
        assertTrue(client.field_1755 instanceof SubtitleLogScreen);
        // The screen is closed so later tests start with none.
        client.method_1507(null);
    }

    @Test
    public void langPinsListsAndResetsASpeakersLanguage() throws Exception {
        cfg.translationMode = TranslationMode.ALWAYS; // recognition then listens for every pinned language at once
        // The language suggestions are filtered by "r", and reset comes first with its tooltip.
        assertEquals("reset: " + tr("commands.voice_subtitles.lang.reset") + ", ru: Russian", suggest("vsub lang Alex r"));
        assertEquals(List.of(tr("commands.voice_subtitles.lang.default", "English", "English"),
                tr("commands.voice_subtitles.lang.none")), type("vsub lang"));

        // ru_RU is stored as "ru", keyed by Alex's UUID string.
        assertEquals(List.of(tr("commands.voice_subtitles.lang.set", "Alex", "Russian")), type("vsub lang Alex ru_RU"));
        assertEquals("ru", cfg.speakerLanguages.get(TestHost.ALEX.toString()));
        // Recognition is reloaded and now wants Alex's Russian model (which is not here, so it goes to fetch it).
        String wanted = tr("voice_subtitles.download.model", SpeechModels.defaultFor("ru"));
        // The wait ends when a toast names the default Russian model.
        assertTrue(TestHost.tickUntil(() -> client.method_1566().toasts.stream()
                .anyMatch(toast -> toast.toString().contains(wanted)), 5_000));
        List<String> listed = type("vsub lang");
        assertEquals(2, listed.size());
        // The second line lists the pinned speaker, indented, as name – language.
        assertTrue(listed.get(1), listed.get(1).matches("\\s+Alex – Russian"));

        assertEquals(List.of(tr("commands.voice_subtitles.lang.cleared", "Alex")), type("vsub lang Alex reset"));
        assertTrue(cfg.speakerLanguages.isEmpty());

        // "es" is refused as an unknown language, and an unknown player gets the color command's
        // no_player message; neither adds a pin.
        assertEquals(List.of(tr("commands.voice_subtitles.lang.unknown", "es")), type("vsub lang Alex es"));
        assertEquals(List.of(tr("commands.voice_subtitles.color.no_player", "Nobody")), type("vsub lang Nobody ru"));
        assertTrue(cfg.speakerLanguages.isEmpty());

        cfg.translationMode = TranslationMode.OFF;
        // With translation OFF the pin is still set, and a second line says the mode is off.
        assertEquals(List.of(tr("commands.voice_subtitles.lang.set", "Alex", "English"),
                tr("commands.voice_subtitles.lang.mode_off")), type("vsub lang Alex en"));
        // Clears the pin so later tests see no pinned languages.
        type("vsub lang Alex reset");
    }

    @Test
    public void colorSetsEchoesAndResets() {
        // Player suggestions carry the name as their tooltip.
        assertEquals("Alex: Alex", suggest("vsub color A"));
        // "#f" matches the four preset colors that start with "#F", so the match ignores case.
        assertEquals("#FFFFFF, #FF8844, #FFDD66, #FF99CC", suggest("vsub color Alex #f"));

        assertEquals(List.of(tr("commands.voice_subtitles.color.set", "Alex")), type("vsub color Alex #88CCFF"));
        // The feedback line is styled in the color that was just set.
        assertEquals(0x88CCFF, client.chat.get(0).method_10866().method_10973().rgb());
        assertEquals(Integer.valueOf(0x88CCFF), cfg.manualColorOf(TestHost.ALEX));

        // A bad hex value or an unknown player leaves the color already set untouched.
        assertEquals(List.of(tr("commands.voice_subtitles.color.bad_hex", "red")), type("vsub color Alex red"));
        assertEquals(List.of(tr("commands.voice_subtitles.color.no_player", "Nobody")), type("vsub color Nobody #FFFFFF"));
        assertEquals(Integer.valueOf(0x88CCFF), cfg.manualColorOf(TestHost.ALEX));

        assertEquals(List.of(tr("commands.voice_subtitles.color.cleared", "Alex")), type("vsub color Alex reset"));
        assertNull(cfg.manualColorOf(TestHost.ALEX));
        // With no color given, the command is incomplete, and chat still gets a line.
        assertFalse(type("vsub color Alex").isEmpty()); // incomplete: the dispatcher says so
    }
}
