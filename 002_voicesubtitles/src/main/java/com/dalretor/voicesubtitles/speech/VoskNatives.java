package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Downloads and loads the Vosk native library: {@code libvosk.so} on Linux,
 * {@code libvosk.dylib} on macOS, and on Windows the DLL plus the MinGW runtime
 * libraries it is linked against.
 *
 * <p>The libraries are loaded from disk by absolute path with {@code System.load},
 * and their directory is also added to {@code jna.library.path}.</p>
 */
public final class VoskNatives {

    /** Vosk's own version. */
    public static final String VERSION = "0.3.45";

    /* ----- The artifact ----- */

    private static final String URL =
            "https://repo1.maven.org/maven2/com/alphacephei/vosk/" + VERSION + "/vosk-" + VERSION + ".jar";

    /** sha256 of the jar above. Checked after every download, before a byte of it is unpacked. */
    private static final String SHA256 =
            "9e38e96e4448a41d889bb254b2f8424945554945c6e77e1cd97a3d8633fac2ba";

    /**
     * Not used anywhere in this class.
     */
    public static final int MEGABYTES = 25;

    /** Files to pull out of the jar, per platform, as paths inside the jar. */
    private static final List<String> WINDOWS = List.of(
            "win32-x86-64/libwinpthread-1.dll",   // order matters: the dependencies first
            "win32-x86-64/libgcc_s_seh-1.dll",
            "win32-x86-64/libstdc++-6.dll",
            "win32-x86-64/libvosk.dll");

    private static final List<String> LINUX = List.of("linux-x86-64/libvosk.so");

    private static final List<String> MACOS = List.of("darwin/libvosk.dylib");

    private VoskNatives() {}

    public static Path directory() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("voice_subtitles").resolve("native").resolve("vosk");
    }

    /** The files to extract on this machine, or null when Vosk ships no build for it. */
    private static List<String> filesForThisMachine() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        /* Only 64-bit machines are supported. */
        boolean sixtyFour = arch.contains("64");
        // Any arch containing "64" passes here, including "amd64", "x86_64" and "aarch64". ARM is
        // only turned away on Linux, below.
        if (!sixtyFour) return null;

        if (os.contains("win"))                         return WINDOWS;
        if (os.contains("mac") || os.contains("darwin")) return MACOS;
        // Linux lists only a linux-x86-64 entry, so an "arm" or "aarch64" arch gets null even
        // though it passed the 64-bit check.
        if (os.contains("nux") || os.contains("nix"))   return arch.contains("aarch64") || arch.contains("arm") ? null : LINUX;
        return null;
    }

    /** False on platforms without a Vosk build (32-bit machines, ARM Linux). */
    public static boolean isSupported() {
        return filesForThisMachine() != null;
    }

    public static boolean isInstalled() {
        List<String> files = filesForThisMachine();
        if (files == null) return false;
        Path dir = directory();
        // One missing file makes the whole set not installed. Only presence is checked here, not
        // contents.
        return files.stream().allMatch(entry -> Files.isRegularFile(dir.resolve(nameOf(entry))));
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Last reason {@link #load()} failed, for the settings screen. */
    public static String failure() {
        return failure;
    }

    /** Destination file name for an entry, without its subdirectory. */
    private static String nameOf(String entry) {
        // "win32-x86-64/libvosk.dll" becomes "libvosk.dll". A name with no '/' has lastIndexOf -1,
        // so it is kept whole.
        return entry.substring(entry.lastIndexOf('/') + 1);
    }

    /* ----- Download ----- */

    /**
     * Fetch the Vosk jar from Maven Central and unpack the native library for this
     * machine. Throws on unsupported platforms before touching the network.
     */
    public static void download(Archives.Progress progress) throws Exception {
        List<String> files = filesForThisMachine();
        if (files == null) {
            throw new IOException("Vosk has no build for this platform");
        }

        Path dir = directory();
        Files.createDirectories(dir);
        // The jar lives beside the libraries. It is deleted after unpacking or on a checksum
        // mismatch, but is left behind if extraction throws.
        Path archive = dir.resolve("vosk-" + VERSION + ".jar");

        Archives.download(URL, archive, progress);
        DownloadState.installing();

        String actual = Archives.sha256(archive);
        // The hex is compared ignoring case, so the case returned by Archives.sha256 does not
        // matter.
        if (!actual.equalsIgnoreCase(SHA256)) {
            // The failed jar is removed so the next download starts over instead of finding an
            // unverified file.
            Files.deleteIfExists(archive);
            throw new IOException("Checksum mismatch for vosk-" + VERSION + ".jar: expected "
                    + SHA256 + ", got " + actual);
        }

        long unpacked = 0;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (String wanted : files) {
                ZipEntry entry = zip.getEntry(wanted);
                if (entry == null) {
                    throw new IOException("No " + wanted + " inside the Vosk archive");
                }

                /* Flattened into the directory under the entry's own file name. */
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = Files.newOutputStream(dir.resolve(nameOf(wanted)))) {
                    // The count is cumulative over every extracted file, not per file.
                    unpacked += in.transferTo(out);
                    // The total is passed as -1 because the unpacked size is not known in advance.
                    progress.update(unpacked, -1);
                }
            }
        }
        Files.deleteIfExists(archive);
        VoiceSubtitles.LOGGER.info("Vosk {} native library installed at {}", VERSION, dir);
    }

    /* ----- Loading ----- */

    private static volatile boolean loaded;
    private static volatile String failure = "";
    private static volatile boolean attempted;

    /**
     * Load the libraries from our own directory, in the listed order. Idempotent, and
     * idempotent about failure too: a load error is recorded in {@link #failure} and
     * not retried. A library not yet installed is looked for again next time.
     */
    public static synchronized boolean load() {
        if (loaded) return true;
        // A Throwable from an earlier System.load is final until restart.
        if (attempted) return false;

        List<String> files = filesForThisMachine();
        if (files == null) {
            failure = "Vosk has no build for " + System.getProperty("os.name") + " / "
                    + System.getProperty("os.arch");
            return false;
        }
        if (!isInstalled()) {
            failure = "the Vosk native library is not installed";
            return false;
        }

        Path dir = directory();
        // This is set only after the platform and install checks pass. Those two failures return
        // false without it and are tried again on the next call.
        attempted = true;
        try {
            /* Absolute paths only. */
            for (String entry : files) {
                // Files load in list order, so on Windows the MinGW runtime DLLs are already in
                // the process when libvosk.dll is loaded.
                System.load(dir.resolve(nameOf(entry)).toAbsolutePath().toString());
            }

            /* Also put the directory on jna.library.path so JNA can find the library there. */
            String existing = System.getProperty("jna.library.path", "");
            String path = dir.toAbsolutePath().toString();
            // This is a substring match on the whole property, so a path already present anywhere
            // in it is not appended twice.
            if (!existing.contains(path)) {
                System.setProperty("jna.library.path",
                        existing.isEmpty() ? path : existing + File.pathSeparator + path);
            }

            // Set only after every library loaded and the property was updated.
            loaded = true;
            VoiceSubtitles.LOGGER.info("Vosk {} loaded from {}", VERSION, dir);
            return true;
        } catch (Throwable t) {
            // Catches Throwable because a failed System.load throws UnsatisfiedLinkError, an Error
            // rather than an Exception.
            failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            VoiceSubtitles.LOGGER.error("Could not load the Vosk native library", t);
            return false;
        }
    }
}
