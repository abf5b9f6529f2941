package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Finds and loads sherpa-onnx's native libraries: its JNI library and the ONNX Runtime it is linked
 * against, which translation borrows too.
 *
 * <p>Each build is one archive, {@code <folder>.tar.bz2}, holding one folder:
 * <pre>
 * sherpa-onnx-v&lt;VERSION&gt;-&lt;platform&gt;-jni/
 *     lib/libonnxruntime.so        (onnxruntime.dll, libonnxruntime.dylib)
 *     lib/libsherpa-onnx-jni.so    (sherpa-onnx-jni.dll, libsherpa-onnx-jni.dylib)
 * </pre>
 * That folder's contents are installed to {@code directory()/<folder>/}, and the libraries are
 * loaded from there by absolute path with {@code System.load}, ONNX Runtime first.</p>
 */
public final class SherpaNatives {

    /** sherpa-onnx's own version. */
    public static final String VERSION = "1.12.1";

    /**
     * One platform's build.
     *
     * @param platform  sherpa-onnx's name for it, for example {@code linux-x64}
     * @param megabytes the size of the download
     * @param libraries the files to load, relative to the folder, in order
     */
    public record Build(String platform, int megabytes, List<String> libraries) {

        public String folder() {
            return "sherpa-onnx-v" + VERSION + "-" + platform + "-jni";
        }

        public String url() {
            return "https://github.com/k2-fsa/sherpa-onnx/releases/download/v" + VERSION + "/" + folder() + ".tar.bz2";
        }
    }

    private static final List<String> LINUX = List.of("lib/libonnxruntime.so", "lib/libsherpa-onnx-jni.so");
    private static final List<String> MACOS = List.of("lib/libonnxruntime.dylib", "lib/libsherpa-onnx-jni.dylib");
    private static final List<String> WINDOWS = List.of("lib/onnxruntime.dll", "lib/sherpa-onnx-jni.dll");

    private static volatile boolean loaded;
    private static volatile boolean attempted;
    private static volatile String failure = "";

    private SherpaNatives() {}

    /** The build for this machine, or null when sherpa-onnx ships none. */
    public static Build buildForThisMachine() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");
        boolean x64 = arch.contains("amd64") || arch.contains("x86_64");

        if (os.contains("win")) return x64 ? new Build("win-x64", 21, WINDOWS) : null;
        if (os.contains("mac") || os.contains("darwin")) {
            return arm ? new Build("osx-arm64", 16, MACOS) : x64 ? new Build("osx-x86_64", 18, MACOS) : null;
        }
        if (os.contains("nux") || os.contains("nix")) {
            return arm ? new Build("linux-aarch64", 24, LINUX) : x64 ? new Build("linux-x64", 26, LINUX) : null;
        }
        return null;
    }

    public static Path directory() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("voice_subtitles").resolve("native").resolve("sherpa-onnx");
    }

    public static boolean isInstalled(Build build) {
        Path dir = directory().resolve(build.folder());
        return build.libraries().stream().allMatch(file -> Files.isRegularFile(dir.resolve(file)));
    }

    /** Last reason {@link #load()} failed. */
    public static String failure() {
        return failure;
    }

    /** ONNX Runtime as this machine's build has it on disk, or null when it is not there. */
    public static Path onnxRuntimeLibrary() {
        Build build = buildForThisMachine();
        if (build == null || !isInstalled(build)) return null;
        return directory().resolve(build.folder()).resolve(build.libraries().get(0));
    }

    /**
     * Loads the libraries, in order. Idempotent, and so is a failure to load them: it is recorded in
     * {@link #failure()} and not retried. Libraries not yet installed are looked for again next time.
     */
    public static synchronized boolean load() {
        if (loaded) return true;

        Build build = buildForThisMachine();
        if (build == null) {
            failure = "sherpa-onnx has no build for " + System.getProperty("os.name") + " / "
                    + System.getProperty("os.arch");
            return false;
        }
        if (!isInstalled(build)) {
            failure = "the sherpa-onnx native library is not installed";
            return false;
        }

        if (attempted) return false;
        attempted = true;

        Path dir = directory().resolve(build.folder());
        try {
            for (String file : build.libraries()) {
                System.load(dir.resolve(file).toAbsolutePath().toString());
            }
            loaded = true;
            failure = "";
            VoiceSubtitles.LOGGER.info("sherpa-onnx {} loaded from {}", VERSION, dir);
            return true;
        } catch (Throwable t) {
            failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            VoiceSubtitles.LOGGER.error("Could not load the sherpa-onnx native library", t);
            return false;
        }
    }
}
