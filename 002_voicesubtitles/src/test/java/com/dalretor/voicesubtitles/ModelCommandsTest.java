/*
 * Tests the /vsub model commands as a player types them. They cover listing, status, suggestions,
 * refusals, switching models, downloading from the local server and repairing after a crash mark.
 * Class setup turns off translation downloads, initializes the client and installs the natives
 * plus an en-whisper-tiny folder that holds only its marker. Before each test, settle() waits for
 * any running download to end, drains queued client tasks, turns off auto-download and clears
 * chat. The tests share the config, recognition state and installed files, and some depend on what
 * an earlier one left on disk, such as zipformer being discarded or installed.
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
import com.dalretor.voicesubtitles.speech.CrashGuard;
import com.dalretor.voicesubtitles.speech.DownloadState;
import com.dalretor.voicesubtitles.speech.ModelDownload;
import com.dalretor.voicesubtitles.speech.SherpaNatives;
import com.dalretor.voicesubtitles.speech.SpeechModels;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.dalretor.voicesubtitles.speech.SpeechRecognition.State;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** /vsub model as typed: listing, status, download from the stand-in server, switching, and crash repair. */
public class ModelCommandsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static final SpeechModels.Entry ZIPFORMER = SpeechModels.byId("en-zipformer");
    private static final SpeechModels.Entry WHISPER = SpeechModels.byId("en-whisper-tiny");

    private static class_310 client;
    private static StandInServer server;
    private static VoiceSubtitlesConfig cfg;

    @BeforeClass
    public static void start() throws Exception {
        client = TestHost.client(FOLDER.newFolder("config").toPath());
        server = TestHost.serveDownloads(FOLDER.newFolder("served").toPath());
        cfg = VoiceSubtitlesConfig.get();
        cfg.autoDownloadTranslation = false;
        new VoiceSubtitlesClient().onInitializeClient();
        // Because whisper-tiny has only its marker, switching to it later fails with "No encoder
        // file".
        TestHost.install(WHISPER); // the natives, and a model marked installed without its files
        client.tick();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Before
    public void settle() throws Exception {
        // ModelDownload state outlives a test, so a download started earlier must finish before
        // the next test types commands.
        assertTrue(TestHost.tickUntil(() -> !ModelDownload.isRunning(), 20_000));
        client.runTasks(); // toasts still queued by the last test
        // Downloads then start only when a command asks for them.
        cfg.autoDownloadModel = false;
        client.chat.clear();
    }

    /** What /vsub model status says: the state, the settings and limits, then {@code more}. */
    private static List<String> status(State state, String model, String... more) {
        // limit=5 and active=0 are fixed in this expected text, so a change to those values breaks
        // every status comparison.
        List<String> lines = new ArrayList<>(List.of("Speech recognition: " + state,
                "  model=" + model + ", partial=true, limit=5, active=0"));
        lines.addAll(List.of(more));
        return lines;
    }

    private static boolean becomes(State state) throws InterruptedException {
        // Polls for up to 20 s, ticking the client.
        return TestHost.tickUntil(() -> SpeechRecognition.state() == state, 20_000);
    }

    @Test
    public void listStatusUseAndWhatIsRefused() throws Exception {
        // Zipformer is removed and modelId emptied, so init falls back to the default English
        // model, en-zipformer, whose files are gone, and reports NO_MODEL.
        SpeechModels.discard(ZIPFORMER);
        cfg.modelId = "";
        SpeechRecognition.shutdown();
        SpeechRecognition.init(); // picks this machine's English model, which is not here
        List<String> status = status(State.NO_MODEL, "en-zipformer",
                tr("commands.voice_subtitles.model.missing", "en-zipformer"));
        // Bare "vsub model" prints the same lines as "vsub model status".
        assertEquals(status, type("vsub model"));
        assertEquals(status, type("vsub model status"));

        List<String> list = type("vsub model list");
        assertEquals(tr("commands.voice_subtitles.model.list"), list.get(0));
        // The ◄ marks the model in use, and an installed model shows "installed" instead of its
        // size.
        assertTrue(list.contains("  en-zipformer – English 121 MB ◄"));
        assertTrue(list.contains("  en-whisper-tiny – English " + tr("commands.voice_subtitles.model.installed")));
        assertTrue(list.contains("  ru-vosk-small – Russian 45 MB"));
        assertEquals(tr("commands.voice_subtitles.model.hint"), list.get(list.size() - 1));
        // The heading, the hint, and one line for each catalogue entry.
        assertEquals(SpeechModels.catalogue().size() + 2, list.size());

        // Suggestions are filtered by the typed prefix, and each tooltip gives the language and
        // either the size or "installed".
        assertEquals("en-zipformer: English – 121 MB, en-whisper-tiny: English – installed, en-vosk-small: English – 40 MB",
                suggest("vsub model download en-"));
        assertEquals("ru-whisper-tiny: Russian – 111 MB, ru-vosk-small: Russian – 45 MB", suggest("vsub model use r"));

        // Unknown ids and an already installed model are refused, and none of them starts a
        // download.
        assertEquals(List.of(tr("commands.voice_subtitles.model.unknown", "xx-big")), type("vsub model download xx-big"));
        assertEquals(List.of(tr("commands.voice_subtitles.model.unknown", "xx-big")), type("vsub model use xx-big"));
        assertEquals(List.of(tr("commands.voice_subtitles.model.already", "en-whisper-tiny")),
                type("vsub model download en-whisper-tiny"));
        assertFalse(ModelDownload.isRunning());

        // Using a model that is not installed still saves its id in the config, and the command
        // says the model is missing.
        assertEquals(List.of(tr("commands.voice_subtitles.model.missing", "en-vosk-small")), type("vsub model use en-vosk-small"));
        assertEquals("en-vosk-small", cfg.modelId);

        // The switch is accepted, and recognition then fails on the load because the folder lacks
        // the model files.
        assertEquals(List.of(tr("commands.voice_subtitles.model.using", "English")), type("vsub model use en-whisper-tiny"));
        assertTrue(becomes(State.FAILED)); // its folder holds only the marker
        assertTrue(SpeechRecognition.failure().contains("No encoder file"));
        // The status output ends with the failure text, indented by two spaces.
        assertEquals(status(State.FAILED, "en-whisper-tiny", "  " + SpeechRecognition.failure()), type("vsub model status"));
    }

    @Test
    public void aDownloadServedHereInstallsAndActivatesTheModel() throws Exception {
        SpeechModels.discard(ZIPFORMER);
        int toasts = client.method_1566().toasts.size();
        synchronized (DownloadState.class) { // holds the download at its first progress
            // The reply gives the size in MB, here 121.
            assertEquals(List.of(tr("commands.voice_subtitles.model.downloading", "en-zipformer", 121)),
                    type("vsub model download en-zipformer"));
            assertTrue(ModelDownload.isRunning());
            // While one download is running, another is refused and status opens with the busy
            // line.
            assertEquals(List.of(tr("commands.voice_subtitles.model.busy")), type("vsub model download ru-vosk-small"));
            assertEquals(tr("commands.voice_subtitles.model.busy"), type("vsub model status").get(0));
        }
        String done = tr("commands.voice_subtitles.model.done", "en-zipformer");
        // Once the lock is released the download finishes. The chat gets the done line, the model
        // is marked installed, its id is saved in the config file and recognition becomes READY.
        assertTrue(TestHost.tickUntil(() -> client.chat.stream().anyMatch(line -> line.getString().equals(done)), 20_000));
        assertTrue(SpeechModels.isInstalled(ZIPFORMER));
        assertEquals("en-zipformer", cfg.modelId);
        assertTrue(Files.readString(TestHost.configFile()).contains("en-zipformer"));
        assertTrue(becomes(State.READY));
        assertFalse(DownloadState.isActive());
        // The model was fetched as its folder name plus ".tar.bz2".
        assertTrue(server.requests().stream().anyMatch(r -> r.path().endsWith(ZIPFORMER.folder() + ".tar.bz2")));
        // Exactly two toasts were added since the count was taken: the downloading toast with its
        // size, then the ready toast.
        assertEquals(List.of(tr("toast.voice_subtitles.model.downloading") + " / " + tr("toast.voice_subtitles.model.size",
                        tr("voice_subtitles.download.model", "en-zipformer"), 121),
                tr("toast.voice_subtitles.model.ready") + " / " + tr("voice_subtitles.download.model", "en-zipformer")),
                client.method_1566().toasts.subList(toasts, toasts + 2).stream().map(Object::toString).toList());
    }

    @Test
    public void aModelThatTookTheGameDownIsLeftAloneUntilRepaired() throws Exception {
        // With no crash mark present, repair has nothing to do.
        assertEquals(List.of(tr("commands.voice_subtitles.model.repair.nothing")), type("vsub model repair"));
        // Zipformer is installed as empty files plus its marker, so its load can start and get far
        // enough to write the crash mark.
        TestHost.install(ZIPFORMER, "encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt");
        // The switch to whisper-tiny fails first, so the switch below starts from a FAILED state.
        type("vsub model use en-whisper-tiny");
        assertTrue(becomes(State.FAILED));
        Path mark = FabricLoader.getInstance().getConfigDir().resolve("voice_subtitles/crash_guard.loading");
        String crashed;
        synchronized (SherpaNatives.class) { // the load is under way, with its mark on disk, when the game dies
            type("vsub model use en-zipformer");
            // While the lock is held the load stays under way, and the mark on disk is read in
            // that window.
            assertTrue(TestHost.tickUntil(() -> mark.toFile().length() > 0, 5_000));
            crashed = Files.readString(mark);
        }
        // The mark names what was being loaded, as kind:id.
        assertEquals("model:en-zipformer", crashed);
        assertTrue(becomes(State.READY));
        // A load that completes removes its mark.
        assertFalse(Files.exists(mark));

        // Putting the mark back and restarting CrashGuard and recognition is the same as starting
        // after a crash. Recognition refuses the marked model and points to /vsub model repair.
        Files.writeString(mark, crashed); // what the game that died left behind; then the next start
        SpeechRecognition.shutdown();
        CrashGuard.init();
        SpeechRecognition.init();
        assertEquals(State.FAILED, SpeechRecognition.state());
        assertTrue(SpeechRecognition.failure().contains("/vsub model repair"));
        assertEquals(status(State.FAILED, "en-zipformer", "  " + SpeechRecognition.failure()), type("vsub model status"));

        // With auto-download on, repair throws the model away and fetches it again. That is
        // exactly one new request to the server, and the crash suspect is cleared.
        cfg.autoDownloadModel = true;
        int served = server.requests().size();
        assertEquals(List.of(tr("commands.voice_subtitles.model.repair.done", "en-zipformer")), type("vsub model repair"));
        assertNull(CrashGuard.suspect());
        assertTrue(becomes(State.READY)); // thrown away and fetched again from the server
        assertTrue(SpeechModels.isInstalled(ZIPFORMER));
        assertEquals(served + 1, server.requests().size());

        // A mark that names a translation rather than a model is only cleared, and the next repair
        // finds nothing.
        Files.writeString(mark, "translate:ru-en");
        CrashGuard.init();
        assertEquals(List.of(tr("commands.voice_subtitles.model.repair.cleared", "translate:ru-en")),
                type("vsub model repair"));
        assertEquals(List.of(tr("commands.voice_subtitles.model.repair.nothing")), type("vsub model repair"));
    }
}
