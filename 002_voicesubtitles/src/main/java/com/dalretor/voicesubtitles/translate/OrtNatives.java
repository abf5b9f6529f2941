/*
 * Loads ONNX Runtime's native code by pointing the Java binding at the runtime library that
 * SherpaNatives reports and at a JNI shim copied out of the mod's resources into the config
 * directory. The synchronized load() remembers its outcome: success sets loaded, and a non-empty
 * failure makes every later call return false without trying again. The steps run in a fixed
 * order. The platform must map to a shim, SherpaNatives.load() must succeed, and its runtime path
 * must exist. Then the shim is unpacked and both system properties are set before
 * OrtEnvironment.getEnvironment() loads the natives.
 */
package com.dalretor.voicesubtitles.translate;

import ai.onnxruntime.OrtEnvironment;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.dalretor.voicesubtitles.speech.SherpaNatives;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads ONNX Runtime from the library the speech engine already has on disk,
 * together with the Java binding unpacked from the mod's resources.
 */
public final class OrtNatives {

    /**
     * Keys must match the strings platform() returns exactly, because unpackShim builds both the
     * resource path and the target folder from the key.
     */
    private static final Map<String, String> SHIMS = Map.of(
            "win-x64", "onnxruntime4j_jni.dll",
            "linux-x64", "libonnxruntime4j_jni.so",
            "linux-aarch64", "libonnxruntime4j_jni.so",
            "osx-aarch64", "libonnxruntime4j_jni.dylib");

    private static volatile boolean loaded;
    /**
     * An empty string means nothing has failed yet. The first failure reason written here also
     * works as the flag that stops load() from retrying.
     */
    private static volatile String failure = "";

    private OrtNatives() {
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static String failure() {
        return failure;
    }

    /**
     * Returns null where no shim exists, which is Windows on ARM and macOS on Intel. For example,
     * os.name "Mac OS X" with os.arch "aarch64" gives "osx-aarch64", while "amd64" on the same
     * system gives null.
     */
    public static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");

        if (os.contains("win")) {
            return arm ? null : "win-x64";
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return arm ? "osx-aarch64" : null;
        }
        // "nux" matches "Linux", and "nix" covers other names ending that way.
        if (os.contains("nux") || os.contains("nix")) {
            return arm ? "linux-aarch64" : "linux-x64";
        }
        return null;
    }

    public static boolean isSupported() {
        return platform() != null;
    }

    private static Path directory() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("voice_subtitles").resolve("native").resolve("onnxruntime4j");
    }

    /**
     * Loads ONNX Runtime using the copy of the runtime library that the speech
     * engine provides. A failure is remembered and not retried.
     */
    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }
        // A failure stays until the JVM restarts, so a later call returns false at once.
        if (!failure.isEmpty()) {
            return false;
        }

        String platform = platform();
        if (platform == null) {
            failure = "ONNX Runtime has no build for " + System.getProperty("os.name")
                    + " / " + System.getProperty("os.arch");
            return false;
        }
        // SherpaNatives has to load first because the runtime path below comes from it.
        if (!SherpaNatives.load()) {
            failure = "the speech engine's library is not loaded: " + SherpaNatives.failure();
            return false;
        }
        Path runtime = SherpaNatives.onnxRuntimeLibrary();
        if (runtime == null) {
            failure = "onnxruntime is not on disk; download a sherpa-onnx model first";
            return false;
        }

        try {
            Path shim = unpackShim(platform);
            // Both properties must be set before the binding is first used, because getEnvironment
            // reads them when it loads the natives.
            System.setProperty("onnxruntime.native.onnxruntime.path",
                    runtime.toAbsolutePath().toString());
            System.setProperty("onnxruntime.native.onnxruntime4j_jni.path",
                    shim.toAbsolutePath().toString());

            // Initialises the binding, which loads the natives from the paths set above.
            OrtEnvironment.getEnvironment();

            loaded = true;
            VoiceSubtitles.LOGGER.info("ONNX Runtime loaded: runtime {}, binding {}", runtime, shim);
            return true;
        } catch (Throwable t) {
            // Catching Throwable also records link errors, which are Errors and not Exceptions.
            failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            VoiceSubtitles.LOGGER.error("Could not load ONNX Runtime; translation is off", t);
            return false;
        }
    }

    private static Path unpackShim(String platform) throws Exception {
        String name = SHIMS.get(platform);
        Path target = directory().resolve(platform).resolve(name);
        // A non-empty file already on disk is used as it is, so the copy from resources happens
        // only once per platform folder. An empty file left by an interrupted copy is written
        // again.
        if (Files.isRegularFile(target) && Files.size(target) > 0) {
            return target;
        }
        Files.createDirectories(target.getParent());

        String resource = "/assets/voice_subtitles/onnxruntime/" + platform + "/" + name;
        try (InputStream in = OrtNatives.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(
                        "The mod was built without the ONNX Runtime binding for " + platform);
            }
            // REPLACE_EXISTING overwrites that empty leftover instead of failing on it.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
