/*
 * Starts the client once, from a config file that sets only two fields, and checks what that start
 * leaves behind. It checks the host registrations (HUD element, tick, join, disconnect and
 * stopping listeners, the vsub command, key bindings) and the config file written back in full. It
 * also checks that command feedback and the preview read as words rather than lang keys. The
 * config path and the client are static and shared by all tests.
 */
package com.dalretor.voicesubtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.config.VoiceSubtitlesConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModStartTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static Path config;
    private static class_310 client;

    @BeforeClass
    public static void start() throws Exception {
        Path dir = FOLDER.newFolder("config").toPath();
        config = dir.resolve("voice_subtitles.json");
        // Only these two keys are in the file before start; every other field is left to the
        // config's defaults.
        Files.writeString(config, "{\"maxLines\": 7, \"autoDownloadModel\": false}");
        client = TestHost.client(dir);
        new VoiceSubtitlesClient().onInitializeClient();
    }

    @Test
    public void registersWithTheHost() {
        assertTrue(HudElementRegistry.elements().containsKey(VoiceSubtitles.id("subtitle_feed")));
        assertFalse(ClientTickEvents.END_CLIENT_TICK.listeners().isEmpty());
        assertFalse(ClientPlayConnectionEvents.JOIN.listeners().isEmpty());
        assertFalse(ClientPlayConnectionEvents.DISCONNECT.listeners().isEmpty());
        assertFalse(ClientLifecycleEvents.CLIENT_STOPPING.listeners().isEmpty());
        assertNotNull(ClientCommandManager.getActiveDispatcher().getRoot().getChild("vsub"));
        // The list must match exactly, in this order, so adding or reordering a key binding
        // changes this expectation.
        assertEquals(List.of("key.voice_subtitles.open_log", "key.voice_subtitles.open_settings",
                        "key.voice_subtitles.preview"),
                KeyBindingHelper.registered().stream().map(class_304::getTranslationKey).toList());
    }

    @Test
    public void loadsTheConfigFileAndWritesItBackWhole() throws Exception {
        // The value from the file is the one in use after start.
        assertEquals(7, VoiceSubtitlesConfig.get().maxLines);
        JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        // After start the file holds the loaded values plus fields that were not in it, such as
        // lineLifetimeMs, and configVersion 2.
        assertEquals(7, saved.get("maxLines").getAsInt());
        assertFalse(saved.get("autoDownloadModel").getAsBoolean());
        assertTrue(saved.has("lineLifetimeMs"));
        assertEquals(2, saved.get("configVersion").getAsInt());
    }

    @Test
    public void feedbackAndPreviewReadAsWords() throws Exception {
        // The join event fires first; each command below then runs through the network handler as
        // typed text, without the slash.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, null, client);
        client.chat.clear();
        for (String command : new String[]{"vsub", "vsub lang", "vsub lang Alex es", "vsub color Alex #FF8844",
                "vsub color Alex red", "vsub color Nobody reset", "vsub model list", "vsub model status",
                "vsub model repair", "vsub preview 1"}) {
            client.networkHandler.method_45730(command);
        }
        class_332 context = new class_332(427, 240);
        // The condition is never true, so this simply ticks for about 300 ms (about six ticks at
        // 50 ms); the false it returns is ignored.
        TestHost.tickUntil(() -> false, 300);
        client.inGameHud.method_1753(context, ignoreFreeze -> 1f);

        List<String> shown = new ArrayList<>(context.drawn);
        client.chat.stream().map(class_2561::getString).forEach(shown::add);
        // Ten commands were run, and each must have put at least one line in chat.
        assertTrue(shown.toString(), client.chat.size() >= 10);
        // The preview puts a line for the local player "Me" on the HUD.
        assertTrue(shown.toString(), context.drawn.stream().anyMatch(text -> text.startsWith("Me:")));
        // Any line holding "voice_subtitles." is a lang key shown raw instead of its text.
        for (String line : shown) assertFalse(line, line.contains("voice_subtitles."));
    }
}
