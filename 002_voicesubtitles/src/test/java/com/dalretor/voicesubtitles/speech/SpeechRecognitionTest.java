/*
 * Runs SpeechRecognition against a config folder from TestHost.client with the en-zipformer
 * model's files installed. Before each test recognition is shut down and the shared config is
 * reset. States are checked as the settings and model files change. Loads are held back by holding
 * the SherpaNatives class lock and awaited with TestHost.tickUntil. Private SLOTS and per-slot
 * fields are reached by reflection to watch idle unloading and a load abandoned midway.
 * SpeechModels' catalogue and the VoskNatives platform rules are checked by setting os.name and
 * os.arch, which are put back in finally.
 */
package com.dalretor.voicesubtitles.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.TestHost;
import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.SpeechRecognition.State;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Recognition states, load-time memory, idle unloading, the recogniser limit and the platform rules. */
public class SpeechRecognitionTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * This is the singleton from VoiceSubtitlesConfig.get, edited in place by the tests; copyInto
     * resets it without replacing the object.
     */
    private static VoiceSubtitlesConfig CFG;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.client(FOLDER.newFolder("config").toPath());
        CFG = VoiceSubtitlesConfig.get();
        // The en-zipformer folder gets files with these four names, which later tests expect to
        // load to READY.
        TestHost.install(SpeechModels.byId("en-zipformer"), "encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt");
    }

    @Before
    public void fresh() {
        // Stops recognition from the last test, then copies a fresh instance's defaults over every
        // field; autoDownloadModel is then turned off so that no missing model is fetched.
        SpeechRecognition.shutdown();
        VoiceSubtitlesConfig.copyInto(new VoiceSubtitlesConfig(), CFG);
        CFG.autoDownloadModel = false;
    }

    /**
     * Ticks until the state matches or 20 000 ms pass, returning false on timeout so that
     * assertTrue reports it.
     */
    private static boolean becomes(State state) throws InterruptedException {
        return TestHost.tickUntil(() -> SpeechRecognition.state() == state, 20_000);
    }

    @Test
    public void statesFollowTheSettingsAndTheModel() throws Exception {
        // DISABLED is read straight from the config, with no init or reload needed.
        CFG.speechEnabled = false;
        assertEquals(State.DISABLED, SpeechRecognition.state());
        CFG.speechEnabled = true;

        // en-whisper-tiny is not installed, so init stops at NO_MODEL.
        CFG.modelId = "en-whisper-tiny";
        SpeechRecognition.init();
        assertEquals(State.NO_MODEL, SpeechRecognition.state());

        SpeechModels.markInstalled(SpeechModels.byId("en-whisper-tiny")); // a model folder without its files
        SpeechRecognition.reload();
        // The load fails on the missing encoder file, and failure() says so.
        assertTrue(becomes(State.FAILED));
        assertTrue(SpeechRecognition.failure(), SpeechRecognition.failure().contains("No encoder file"));

        CFG.modelId = "en-zipformer";
        // With 60 000 ms on record for this model, loadProgress must still be between 0 and 0.1
        // just after reload while the loader is held.
        CFG.modelLoadMillis.put("en-zipformer", 60_000);
        synchronized (SherpaNatives.class) { // holds the loader back, as a slow load would
            SpeechRecognition.reload();
            assertEquals(State.LOADING, SpeechRecognition.state());
            assertEquals("en-zipformer", SpeechRecognition.currentModelId());
            float progress = SpeechRecognition.loadProgress();
            assertTrue(progress >= 0 && progress < 0.1f);
        }
        assertTrue(becomes(State.READY));
        assertTrue(CFG.modelLoadMillis.get("en-zipformer") < 40_000); // this load, averaged in
        // Once nothing is loading, loadProgress reports -1.
        assertEquals(-1f, SpeechRecognition.loadProgress(), 0);
    }

    @Test
    public void aSixthSpeakerPastTheLimitGetsNoRecogniser() throws Exception {
        SpeechRecognition.init();
        assertTrue(becomes(State.READY));
        // The reset leaves the limit at its default of 5.
        assertEquals(5, CFG.maxRecognizers);
        for (int i = 1; i <= 6; i++) {
            // Each new UUID asks for its own recogniser with 960 zero samples; the count climbs
            // from 1 to 5 and stays at 5 for the sixth.
            SpeechRecognition.feed(new UUID(7, i), new short[960]);
            assertEquals(Math.min(i, 5), SpeechRecognition.activeRecognizers());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anotherLanguagesModelIsLetGoWhenIdle() throws Exception {
        // TestHost.ALEX is marked as speaking ru, so feeding that speaker's audio opens a ru slot
        // beside en.
        CFG.translationMode = VoiceSubtitlesConfig.TranslationMode.RECOGNIZE_ONLY;
        CFG.speakerLanguages.put(TestHost.ALEX.toString(), "ru");
        TestHost.install(SpeechModels.byId("ru-whisper-tiny"), "tiny-encoder.onnx", "tiny-decoder.onnx", "tiny-tokens.txt");
        SpeechRecognition.init();
        assertTrue(becomes(State.READY));

        // SLOTS is private and is read by reflection as a map from language code to slot object.
        Field field = SpeechRecognition.class.getDeclaredField("SLOTS");
        field.setAccessible(true);
        Map<String, Object> slots = (Map<String, Object>) field.get(null);
        SpeechRecognition.feed(TestHost.ALEX, new short[960]);
        // The ru slot exists once TestHost.ALEX's audio is fed, and its own state field shows when
        // its model is READY.
        Object ru = slots.get("ru");
        Field state = ru.getClass().getDeclaredField("state");
        state.setAccessible(true);
        assertTrue(TestHost.tickUntil(() -> state(state, ru) == State.READY, 20_000));
        assertEquals(1, SpeechRecognition.activeRecognizers());

        // A tick right after use must keep the slot.
        SpeechRecognition.tick();
        assertTrue(slots.containsKey("ru"));
        Field used = ru.getClass().getDeclaredField("lastUsedAt");
        used.setAccessible(true);
        used.setLong(ru, used.getLong(ru) - 301_000); // five minutes without a word of Russian
        // lastUsedAt is now 301 000 ms older than before, so this tick drops only the ru slot and
        // the en slot stays.
        SpeechRecognition.tick();
        assertFalse(slots.containsKey("ru"));
        assertTrue(slots.containsKey("en"));
        // The ru recogniser goes away after the tick rather than during it, so the count is
        // awaited instead of being read at once.
        assertTrue(TestHost.tickUntil(() -> SpeechRecognition.activeRecognizers() == 0, 5_000));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aModelStillLoadingWhenSpeechIsSwitchedOffIsNotKept() throws Exception {
        Field field = SpeechRecognition.class.getDeclaredField("SLOTS");
        field.setAccessible(true);
        Object en;
        Thread loader;
        synchronized (SherpaNatives.class) { // holds the loader back, as a slow load would
            SpeechRecognition.init();
            assertEquals(State.LOADING, SpeechRecognition.state());
            // The slot is taken while it is LOADING so that its engine can be checked after the
            // load is abandoned.
            en = ((Map<String, Object>) field.get(null)).get("en");
            // The loader thread is found by its name so that it can be joined once the lock is
            // released.
            loader = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("voice-subtitles-model-loader-en")).findFirst().orElseThrow();
            CFG.speechEnabled = false;
            // Speech is switched off and reloaded while the loader still waits on the lock, so
            // whatever it loads afterwards arrives too late.
            SpeechRecognition.reload();
        }
        loader.join(20_000);
        Field engine = en.getClass().getDeclaredField("engine");
        engine.setAccessible(true);
        // A null engine after the loader ends shows that the late result was not kept on the slot.
        assertNull(engine.get(en));
    }

    /**
     * Reads a slot's state by reflection for use inside a lambda, where the checked
     * IllegalAccessException cannot be thrown, so it is rethrown unchecked.
     */
    private static State state(Field field, Object slot) {
        try {
            return (State) field.get(slot);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void catalogueNamesRealModelsByLanguage() {
        for (SpeechModels.Entry entry : SpeechModels.catalogue().values()) {
            // Each catalogue entry has an id that starts with its language code and a dash, an
            // https URL and more than 10 megabytes, and byFolder maps its folder back to it.
            assertTrue(entry.id(), entry.id().startsWith(entry.code() + "-"));
            assertTrue(entry.url(), entry.url().startsWith("https://"));
            assertTrue(entry.megabytes() > 10);
            assertEquals(entry, SpeechModels.byFolder(entry.folder()));
        }
        for (String code : new String[]{"en", "ru"}) {
            // For en and ru the default model has the matching code, and byId on the bare code
            // resolves to that same default.
            assertEquals(code, SpeechModels.byId(SpeechModels.defaultFor(code)).code());
            assertEquals(SpeechModels.byId(code), SpeechModels.byId(SpeechModels.defaultFor(code)));
        }
        // An unknown code has neither a default nor an entry.
        assertNull(SpeechModels.defaultFor("xx"));
        assertNull(SpeechModels.byId("xx"));
    }

    @Test
    public void voskIsTriedAgainOnceItsLibraryIsThere() throws Exception {
        // os.name and os.arch pick the platform for VoskNatives and SpeechModels, so the real
        // values are saved and put back in finally.
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        Path library = VoskNatives.directory().resolve("libvosk.so");
        try {
            System.setProperty("os.name", "Linux");
            System.setProperty("os.arch", "amd64");
            // On Linux amd64 with no libvosk.so yet, load returns false and the failure says not
            // installed.
            assertFalse(VoskNatives.load());
            assertTrue(VoskNatives.failure().contains("not installed"));
            Files.createDirectories(library.getParent());
            Files.write(library, new byte[0]); // there now, though not a library this machine can load
            // Now that the file exists, load tries again, and the UnsatisfiedLinkError from
            // loading it ends up in failure().
            assertFalse(VoskNatives.load());
            assertTrue(VoskNatives.failure(), VoskNatives.failure().contains("UnsatisfiedLinkError"));
        } finally {
            Files.deleteIfExists(library);
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void voskRunsOnlyWhereItShipsABuild() throws Exception {
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        try {
            // Each row gives os.name, os.arch and whether Vosk has a build: Linux amd64, Windows
            // amd64 and Mac OS X aarch64 do, while Linux aarch64 and x86 do not.
            for (String[] machine : new String[][]{{"Linux", "amd64", "true"}, {"Windows 11", "amd64", "true"},
                    {"Mac OS X", "aarch64", "true"}, {"Linux", "aarch64", "false"}, {"Linux", "x86", "false"}}) {
                System.setProperty("os.name", machine[0]);
                System.setProperty("os.arch", machine[1]);
                assertEquals(machine[0] + " " + machine[1], Boolean.parseBoolean(machine[2]), VoskNatives.isSupported());
            }
            System.setProperty("os.name", "Windows 11"); // sherpa-onnx has no Windows Arm build: Vosk is the default
            System.setProperty("os.arch", "aarch64");
            assertEquals("en-vosk-small", SpeechModels.defaultFor("en"));

            System.setProperty("os.name", "Linux");
            System.setProperty("os.arch", "amd64");
            // On a supported platform, with the model marked installed but libvosk missing, init
            // stops at NO_MODEL.
            CFG.modelId = "en-vosk-small";
            SpeechModels.markInstalled(SpeechModels.byId("en-vosk-small"));
            SpeechRecognition.init();
            assertEquals(State.NO_MODEL, SpeechRecognition.state()); // its library is not installed yet
            assertFalse(VoskNatives.isInstalled());

            // On Linux aarch64 the en default moves away from Vosk. A reload with the Vosk model
            // fails, download throws IOException, load returns false and VoskEngine.load throws
            // IllegalStateException.
            System.setProperty("os.arch", "aarch64");
            assertNotEquals("en-vosk-small", SpeechModels.defaultFor("en"));
            SpeechRecognition.reload();
            assertEquals(State.FAILED, SpeechRecognition.state());
            assertTrue(SpeechRecognition.failure().contains("Vosk has no build"));
            assertThrows(IOException.class, () -> VoskNatives.download((done, total) -> { }));
            assertFalse(VoskNatives.load());
            assertThrows(IllegalStateException.class, () -> VoskEngine.load(SpeechModels.byId("en-vosk-small")));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}
