/*
 * Runs speech all the way from voice-chat frames to the screen. Class setup builds a client with
 * TestHost, serves downloads from a temporary folder and initializes the client entry point. It
 * then registers the subtitle plugin with one PluginManager and fires the join event. Setup waits
 * for SpeechRecognition to reach READY before any test runs. Tests push frames through say(), tick
 * the client, and then read SubtitleFeed lines, the HUD draw list and the world-render draw list.
 * The client, server and global config are static and shared by all tests, and some tests change
 * config fields and set them back.
 */
package com.dalretor.voicesubtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.plugins.PluginManager;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/** Voice chat frames through the plugin, sherpa-onnx (served, unpacked and loaded) and the feed to the screen. */
public class LiveSubtitlesTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * flite is asked to say these words, and the settled line must equal them exactly, so
     * recognition has to reproduce every word.
     */
    private static final String WORDS = "the weather is nice today";
    /**
     * Used with lastLineOf to pass over lines whose text is still empty.
     */
    private static final Predicate<SubtitleFeed.Line> SPOKEN = line -> !line.text().isEmpty();

    private static class_310 client;
    private static StandInServer server;
    /**
     * Every frame that say() sends goes through this manager, so the plugin must be registered in
     * start() before any test dispatches.
     */
    private static final PluginManager VOICECHAT = new PluginManager();

    @BeforeClass
    public static void start() throws Exception {
        client = TestHost.client(FOLDER.newFolder("config").toPath());
        server = TestHost.serveDownloads(FOLDER.newFolder("served").toPath());
        new VoiceSubtitlesClient().onInitializeClient();
        VOICECHAT.register(new VoicechatSubtitlePlugin());
        // The second argument is null; the client and its networkHandler come from
        // TestHost.client.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, null, client);
        // The failure message is the assertion text, so a timeout reports why recognition did not
        // become ready.
        assertTrue(SpeechRecognition.failure(),
                TestHost.tickUntil(() -> SpeechRecognition.state() == SpeechRecognition.State.READY, 120_000));
        // Exactly two requests, both GET, reached the server during startup; a third request or a
        // retry fails this check.
        assertEquals(List.of("GET", "GET"), server.requests().stream().map(StandInServer.Received::method).toList());
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Tests follow the last audio frame with an empty frame from the same speaker.
     */
    private static void say(UUID speaker, short[] frame, boolean whisper, float distance) {
        VOICECHAT.dispatch(PluginManager.entitySound(speaker, frame, whisper, distance));
    }

    private static List<String> hud() {
        // A fresh 427x240 context on each call keeps its drawn list from holding text left over
        // from earlier calls.
        class_332 context = new class_332(427, 240);
        client.inGameHud.method_1753(context, ignoreFreeze -> 1f);
        return context.drawn;
    }

    private static List<String> overHead() {
        // The font's drawn list is shared across calls, so it is cleared before the world-render
        // event draws into it.
        client.field_1772.drawn.clear();
        WorldRenderEvents.LAST.invoker().onLast(
                WorldRenderContext.of(new class_4587(), null, new class_4184(), ignoreFreeze -> 1f));
        return client.field_1772.drawn;
    }

    @Test
    public void spokenWordsShowWhileSpokenThenSettleOnScreen() throws Exception {
        // Keep the settled line on screen through the checks below, however slow the machine.
        VoiceSubtitlesConfig.get().lineLifetimeMs = VoiceSubtitlesConfig.get().maxLifetimeMs = 30_000;
        // A one-element array lets the lambda set the flag. The OR keeps it true once any
        // non-empty partial line has been seen, even after the line settles.
        boolean[] partial = {false};
        Runnable watch = () -> {
            SubtitleFeed.Line line = SubtitleFeed.lastLineOf(TestHost.ALEX);
            partial[0] |= line != null && line.partial() && !line.text().isEmpty();
        };
        // Each frame holds 960 samples at 48 kHz, which is 20 ms of audio, so sleeping 20 ms per
        // frame feeds speech at about real-time pace.
        for (short[] frame : TestHost.speech(WORDS)) {
            say(TestHost.ALEX, frame, false, 6f);
            client.tick();
            watch.run();
            Thread.sleep(20);
        }
        say(TestHost.ALEX, new short[0], false, 6f);
        // The result is not asserted here; the assertEquals below reports the actual text if the
        // wait ran out.
        TestHost.tickUntil(() -> {
            watch.run();
            SubtitleFeed.Line line = SubtitleFeed.lastLineOf(TestHost.ALEX, SPOKEN);
            return line != null && WORDS.equals(line.text()) && !line.partial();
        }, 30_000);
        assertEquals(WORDS, SubtitleFeed.lastLineOf(TestHost.ALEX, SPOKEN).text());
        assertTrue("no partial words while speaking", partial[0]);

        // In the FEED placement the HUD shows the line prefixed with the speaker's name.
        assertTrue(hud().toString(), TestHost.tickUntil(() -> hud().contains("Alex: " + WORDS), 5_000));
        // Nothing is drawn in the world while the placement is FEED.
        assertTrue(overHead().isEmpty());
        VoiceSubtitlesConfig.get().voicePlacement = VoiceSubtitlesConfig.Placement.OVER_HEAD;
        try {
            // The bubble may wrap over several rows. Each row's text is taken from between its
            // first and last double quote, and the rows are joined with spaces so they rebuild the
            // whole line.
            assertEquals("Alex: " + WORDS, overHead().stream() // the bubble's rows, as drawn in the world
                    .map(row -> row.substring(row.indexOf('"') + 1, row.lastIndexOf('"'))).collect(Collectors.joining(" ")));
            assertFalse(hud().contains("Alex: " + WORDS));
        } finally {
            // The placement is restored in finally so the other tests in this class still see
            // FEED.
            VoiceSubtitlesConfig.get().voicePlacement = VoiceSubtitlesConfig.Placement.FEED;
        }
    }

    @Test
    public void silenceClosesTheLineWithoutText() throws Exception {
        // Differs from ME (0,1), ALEX (0,2) and Sam (0,3), so this speaker has no earlier line.
        UUID quiet = new UUID(0, 9);
        // 50 frames of zeros at 20 ms each make one second of silence.
        for (int i = 0; i < 50; i++) say(quiet, new short[960], false, 6f);
        say(quiet, new short[0], false, 6f);
        assertTrue(TestHost.tickUntil(() -> !SubtitleFeed.lastLineOf(quiet).open(), 10_000));
        assertEquals("", SubtitleFeed.lastLineOf(quiet).text());
    }

    @Test
    public void whisperedAndFarLinesFade() throws Exception {
        VoiceSubtitlesConfig cfg = VoiceSubtitlesConfig.get();
        cfg.fadeMillis = 0;
        UUID id = new UUID(0, 3);
        class_742 sam = new class_742(new GameProfile(id, "Sam"));
        client.field_1687.players.add(sam);

        // The range given to say() is 16, so x = 4 lies inside half of it (8).
        sam.pos = new class_243(4, 64, 0); // within half the range: no distance fade
        say(id, new short[960], true, 16f);
        SubtitleFeed.Line whispered = SubtitleFeed.openOrCreate(id);
        SubtitleFeed.setText(whispered, "psst", true);
        client.tick();
        // The expected alpha is 255 scaled by the whisper percentage, with a tolerance of 1; a
        // whisperOpacity of 50, for example, expects 127.5.
        assertEquals(255 * cfg.whisperOpacity / 100f, Captions.alphaOf(whispered, System.currentTimeMillis()), 1);

        // x = 16 equals the distance passed to say(), so the far-opacity value is expected.
        sam.pos = new class_243(16, 64, 0); // at the edge of the range
        say(id, new short[960], false, 16f);
        SubtitleFeed.Line far = SubtitleFeed.openOrCreate(id);
        SubtitleFeed.setText(far, "over here", true);
        client.tick();
        assertEquals(255 * cfg.farOpacity / 100f, Captions.alphaOf(far, System.currentTimeMillis()), 1);

        // With distance fade off, the same far line is drawn at full alpha 255.
        cfg.distanceFade = false;
        client.tick();
        assertEquals(255, Captions.alphaOf(far, System.currentTimeMillis()));
        cfg.distanceFade = true;
    }
}
