package com.dalretor.voicesubtitles;

import com.dalretor.voicesubtitles.speech.Archives;
import com.dalretor.voicesubtitles.speech.SherpaNatives;
import com.dalretor.voicesubtitles.speech.SpeechModels;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioSystem;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import standin.StandInServer;

/**
 * The host's side for the tests and the host example: the stand-in client, downloads served from this
 * machine, and speech to feed the voice-chat stand-in.
 */
public final class TestHost {

    /**
     * Fixed ids let tests look players up by UUID. ME is the local player.
     */
    public static final UUID ME = new UUID(0, 1);
    public static final UUID ALEX = new UUID(0, 2);

    static {
        // Nothing a test starts may reach past this machine; serveDownloads points this at its server.
        System.setProperty(Archives.BASE_PROPERTY, "http://127.0.0.1:9");
    }

    private TestHost() {}

    /** The client with a world and the players "Me" (local) and "Alex", both in the tab list and the world. */
    public static class_310 client(Path configDir) {
        // The config folder is set before anything reads the config.
        FabricLoader.getInstance().setConfigDir(configDir);
        // type, tr and tickUntil reach the client through method_1551, so this is the instance
        // they drive.
        class_310 client = class_310.method_1551();
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(new GameProfile(ME, "Me"));
        client.networkHandler = new class_634();
        class_742 alex = new class_742(new GameProfile(ALEX, "Alex"));
        // Each player is added to both the world's list and the handler's list.
        for (class_742 player : List.of(client.field_1724, alex)) {
            client.field_1687.players.add(player);
            client.networkHandler.addPlayer(new class_640(player.method_7334()));
        }
        return client;
    }

    /** The mod's config file in the config folder. */
    public static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("voice_subtitles.json");
    }

    /**
     * Serves, from {@code folder}, the speech model this machine picks for English and sherpa-onnx's
     * natives (the stand-in JNI library with the real ONNX Runtime), and points every download there.
     */
    public static StandInServer serveDownloads(Path folder) throws IOException {
        // Archive paths come from each entry's url, so the mod's request path matches the file
        // written here.
        SpeechModels.Entry model = SpeechModels.byId("en");
        try (TarArchiveOutputStream tar = archive(folder, model.url())) {
            for (String part : List.of("encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt")) {
                add(tar, model.folder() + "/" + part, new byte[0]);
            }
        }
        SherpaNatives.Build build = SherpaNatives.buildForThisMachine();
        try (TarArchiveOutputStream tar = archive(folder, build.url())) {
            for (String library : build.libraries()) {
                try (InputStream in = library(build, library)) {
                    add(tar, build.folder() + "/" + library, in.readAllBytes());
                }
            }
        }
        StandInServer server = StandInServer.start(folder.toFile());
        // Set only once the archives exist and the server runs. It replaces the local default from
        // the static block.
        System.setProperty(Archives.BASE_PROPERTY, server.baseUrl());
        return server;
    }

    /** Puts sherpa-onnx's natives and {@code model} (empty {@code files} and its marker) in place, as installed. */
    public static void install(SpeechModels.Entry model, String... files) throws IOException {
        // Folders are made only for files. With none, only the marker is written, as for whisper.
        for (String file : files) {
            Files.createDirectories(SpeechModels.pathOf(model));
            Files.write(SpeechModels.pathOf(model).resolve(file), new byte[0]);
        }
        SpeechModels.markInstalled(model);
        SherpaNatives.Build build = SherpaNatives.buildForThisMachine();
        for (String library : build.libraries()) {
            // Existing files are replaced, so install can run more than once in the same config
            // folder.
            Path to = SherpaNatives.directory().resolve(build.folder()).resolve(library);
            Files.createDirectories(to.getParent());
            try (InputStream in = library(build, library)) {
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The real ONNX Runtime from its jar, or the stand-in JNI library the build made. */
    static InputStream library(SherpaNatives.Build build, String library) throws IOException {
        String name = Path.of(library).getFileName().toString();
        // ONNX Runtime comes from the classpath for the build's platform. Every other library is
        // found on java.library.path.
        return name.contains("onnxruntime") ? TestHost.class.getResourceAsStream(
                "/ai/onnxruntime/native/" + build.platform() + "/" + name) : Files.newInputStream(nativeLibrary(name));
    }

    private static TarArchiveOutputStream archive(Path folder, String url) throws IOException {
        // The url path without its leading slash becomes the file under folder, e.g.
        // "/a/b.tar.bz2" to folder/a/b.tar.bz2, so the server answers that same path.
        Path file = folder.resolve(URI.create(url).getPath().substring(1));
        Files.createDirectories(file.getParent());
        // Block size 1 is bzip2's smallest, 100 000 bytes.
        return new TarArchiveOutputStream(new BZip2CompressorOutputStream(Files.newOutputStream(file), 1));
    }

    private static void add(TarArchiveOutputStream tar, String name, byte[] bytes) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size must be set before putArchiveEntry, because the tar header carries it and
        // writing more bytes than declared fails.
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    private static Path nativeLibrary(String name) throws IOException {
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            Path file = Path.of(dir, name);
            if (Files.isRegularFile(file)) return file;
        }
        throw new IOException(name + " is not on java.library.path");
    }

    /** flite saying {@code words}, as voice chat's 48 kHz frames of 960 samples, then a second of silence. */
    public static List<short[]> speech(String words) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        try {
            // flite runs as an external program and must be on the PATH.
            new ProcessBuilder("flite", "-voice", "slt", "-t", words, "-o", wav.getPath()).inheritIO().start().waitFor();
            // Read as 16-bit little-endian samples. The threefold step below relies on flite's
            // output being 16 kHz mono.
            ShortBuffer in = ByteBuffer.wrap(AudioSystem.getAudioInputStream(wav).readAllBytes())
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // 4 000 samples at 16 kHz are 0.25 s, which becomes 12 000 zeros at 48 kHz.
            short[] out = new short[(in.limit() + 4_000) * 3]; // a quarter second of silence after the words
            // out[3j] is in[j], and out[3j+1] is in[j] + (in[j+1] - in[j]) / 3. The last sample
            // slopes toward 0, and the loop stops before the trailing zeros.
            for (int i = 0; i / 3 < in.limit(); i++) { // 16 kHz to 48 kHz, linear
                int j = i / 3, next = j + 1 < in.limit() ? in.get(j + 1) : 0;
                out[i] = (short) (in.get(j) + (next - in.get(j)) * (i % 3) / 3);
            }
            List<short[]> frames = new ArrayList<>();
            // Only whole frames are kept. For example, 1 s gives (16 000 + 4 000) × 3 = 60 000
            // samples, which is 62 frames, with 480 samples dropped.
            for (int i = 0; i + 960 <= out.length; i += 960) frames.add(Arrays.copyOfRange(out, i, i + 960));
            return frames;
        } finally {
            wav.delete();
        }
    }

    /** Runs a command as the player types it (without the slash); the chat lines it brought. */
    public static List<String> type(String command) {
        List<class_2561> chat = class_310.method_1551().chat;
        // Only lines added by the time the command returns are given back.
        int before = chat.size();
        class_310.method_1551().networkHandler.method_45730(command);
        return chat.subList(before, chat.size()).stream().map(class_2561::getString).toList();
    }

    /** The lang file's text for {@code key}. */
    public static String tr(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }

    /** What the dispatcher offers for the last word of {@code input}, each as "text" or "text: tooltip". */
    public static String suggest(String input) {
        // join blocks until the suggestions are computed.
        return ClientCommandManager.getActiveDispatcher().getCompletionSuggestions(input, ClientCommandManager.source())
                .join().getList().stream().map(s -> s.getText() + (s.getTooltip() == null ? "" : ": "
                        + s.getTooltip().getString())).collect(Collectors.joining(", "));
    }

    /** Ticks the client every 50 ms until {@code done} or the time is up; says whether it got done. */
    public static boolean tickUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Done is checked before each tick, so this returns true at once without ticking if it
        // already holds. Each wait step is 50 ms plus a tick.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            class_310.method_1551().tick();
            Thread.sleep(50);
        }
        return true;
    }
}
