/*
 * Runs the mod through TestHost with a fresh game folder each time, and serves model downloads
 * from StandInServer. It initializes the client mod, registers the voice chat plugin and fires the
 * join and connection events. It then ticks until speech recognition is ready, streams Alex's
 * speech and then a chat message, renders twenty HUD frames and prints the last one. Finally it
 * runs the command arguments, fires the stopping event and lists the server's requests.
 */
package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.speech.SpeechRecognition;

import de.maxhenkel.voicechat.plugins.PluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import standin.StandInServer;

/**
 * Plays Minecraft's part for the mod: starts it, joins a world where Alex talks over voice chat and
 * writes in the chat, prints one HUD frame, then runs the /vsub commands given as arguments (each
 * argument may hold several, split by ';').
 */
public final class HostExample {

    public static void main(String[] args) throws Exception {
        Path home = Path.of("target", "example").toAbsolutePath(); // a fresh game folder each run
        if (Files.exists(home)) {
            try (Stream<Path> old = Files.walk(home)) {
                // Reverse order deletes each child before its parent, because File.delete fails on
                // a folder that is not empty.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        class_310 client = TestHost.client(home.resolve("config"));
        try (StandInServer server = TestHost.serveDownloads(home.resolve("served"))) {
            System.out.println("config folder " + home.resolve("config") + ", downloads from " + server.baseUrl());

            new VoiceSubtitlesClient().onInitializeClient();
            PluginManager voicechat = new PluginManager();
            voicechat.register(new VoicechatSubtitlePlugin());
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, null, client);
            voicechat.dispatch(PluginManager.connection(true));

            // The first ticks fetch the speech model and sherpa-onnx, then load them.
            if (!TestHost.tickUntil(() -> SpeechRecognition.state() == SpeechRecognition.State.READY, 180_000)) {
                System.out.println("speech recognition is " + SpeechRecognition.state() + ": " + SpeechRecognition.failure());
            }

            System.out.println("Alex says \"hello world\" over voice chat");
            for (short[] frame : TestHost.speech("hello world")) {
                // Each frame is dispatched, ticked and followed by a 20 ms pause, so the audio
                // arrives at a steady pace.
                voicechat.dispatch(PluginManager.entitySound(TestHost.ALEX, frame, false, 6f));
                client.tick();
                Thread.sleep(20);
            }
            // An empty frame follows the speech; the wait below ticks for up to 20 s until Alex's
            // last line is no longer partial.
            voicechat.dispatch(PluginManager.entitySound(TestHost.ALEX, new short[0], false, 6f));
            TestHost.tickUntil(() -> {
                SubtitleFeed.Line line = SubtitleFeed.lastLineOf(TestHost.ALEX);
                return line != null && !line.partial();
            }, 20_000);

            class_2561 chat = class_2561.method_43470("<Alex> see you at spawn");
            client.addChatMessage(chat);
            // The message goes both into the client's chat and through the CHAT event, which
            // ChatSubtitles listens to.
            ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(chat, null,
                    client.networkHandler.method_2871(TestHost.ALEX).method_2966(), null, Instant.now());

            // A second of frames for the typewriter to reveal the words; the last one is printed.
            for (int frame = 1; frame <= 20; frame++) {
                client.tick();
                class_332 context = new class_332(client.guiWidth, client.guiHeight);
                context.print = frame == 20;
                if (context.print) System.out.println("HUD:");
                // The lambda returns 1f whatever its argument.
                client.inGameHud.method_1753(context, ignoreFreeze -> 1f);
                Thread.sleep(50);
            }

            for (String arg : args) {
                // For example, "vsub log;;vsub off" runs two commands: the empty piece is skipped
                // and each command is stripped of surrounding spaces.
                for (String command : arg.split(";")) {
                    if (command.isBlank()) continue;
                    System.out.println("> /" + command.strip());
                    client.networkHandler.method_45730(command.strip());
                    client.tick();
                }
            }

            // The stopping event comes before the request list, so anything sent on shutdown is
            // included.
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
            server.requests().forEach(r -> System.out.println("stand-in server got " + r.method() + " " + r.path()));
        }
    }
}
