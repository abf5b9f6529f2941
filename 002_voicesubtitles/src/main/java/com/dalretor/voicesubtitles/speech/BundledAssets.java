package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.dalretor.voicesubtitles.translate.TranslationModels;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Moves whatever is bundled into the jar out to where it belongs.
 *
 * <p>Those files arrive as ordinary resources, which means they sit inside the archive and nothing on the
 * machine can open them by a real path. So this copies them out once, and skips whatever is already
 * installed on every launch after that.
 */
public final class BundledAssets {

    private static final String ROOT = "bundled";

    private BundledAssets() {}

    /**
     * Whether this build carries anything of its own.
     *
     * <p>Decided by whether the folder exists in this jar rather than by the jar's name, so a different
     * build of the mod needs nothing to say so.
     *
     * @return whether there is anything to offer in place of a download
     */
    public static boolean present() {

        return root() != null;
    }

    /**
     * Moves the bundled files out, then continues with whatever was waiting.
     *
     * <p>A machine with nothing left to move, or one with no bundle at all, continues at once. The work
     * otherwise runs on its own thread, with a toast and a progress bar, so the game is not held still.
     *
     * @param next what runs once the files are in place
     */
    public static void installThen(Runnable next) {

        // With nothing to do, next runs synchronously on the caller's thread. Otherwise it runs on
        // the worker thread, so callers must accept either.
        Path root = root();
        if (root == null) {

            next.run();
            return;
        }

        List<Job> jobs = plan(root);
        if (jobs.isEmpty()) {

            next.run();
            return;
        }

        Thread thread = new Thread(() -> {

            try {

                install(jobs);
            } catch (Throwable t) {

                VoiceSubtitles.LOGGER.error("Could not unpack what the mod was built with", t);
            } finally {

                // In finally so the progress bar is cleared even when unpacking throws.
                DownloadState.end();
            }

            /* Continues even if unpacking failed. */
            try {

                next.run();
            } catch (Throwable t) {

                VoiceSubtitles.LOGGER.error("Speech recognition would not start", t);
            }
        }, "voice-subtitles-bundle");
        // A daemon thread lets the game exit mid-copy. Whole files are then untouched and only a
        // .part may remain.
        thread.setDaemon(true);
        thread.start();
    }

    private record Job(String what, Path from, Path to, long bytes, SpeechModels.Entry model) {}

    private interface Each { void accept(Path folder) throws IOException; }

    private static List<Job> plan(Path root) {

        List<Job> jobs = new ArrayList<>();
        try {

            SherpaNatives.Build build = SherpaNatives.buildForThisMachine();
            // A null build means this machine has no native build. A build without a bundled
            // folder is skipped too.
            if (build != null && !SherpaNatives.isInstalled(build)) {

                Path source = root.resolve("native").resolve(build.folder());
                if (Files.isDirectory(source)) {

                    jobs.add(new Job("sherpa-onnx " + build.platform(), source,
                            SherpaNatives.directory().resolve(build.folder()), sizeOf(source), null));
                }
            }

            each(root.resolve("models"), folder -> {

                SpeechModels.Entry entry = SpeechModels.byFolder(folder.getFileName().toString());
                if (entry != null && !SpeechModels.isInstalled(entry)) {

                    // Only speech models carry an entry. Natives and translations pass null, so
                    // install() never marks them.
                    jobs.add(new Job("model " + entry.id(), folder, SpeechModels.pathOf(entry), sizeOf(folder), entry));
                }
            });

            each(root.resolve("translate"), folder -> {

                String id = folder.getFileName().toString();
                // Folders whose name is not in the catalogue are ignored.
                TranslationModels.Entry entry = TranslationModels.catalogue().get(id);
                if (entry != null && !TranslationModels.isInstalled(entry)) {

                    jobs.add(new Job("translation " + id, folder, TranslationModels.pathOf(entry), sizeOf(folder), null));
                }
            });
        } catch (IOException e) {

            // Jobs planned before the failure are kept and still installed.
            VoiceSubtitles.LOGGER.error("Could not read what the mod was built with", e);
        }
        return jobs;
    }

    private static void each(Path parent, Each action) throws IOException {

        if (!Files.isDirectory(parent)) return;
        try (Stream<Path> folders = Files.list(parent)) {

            for (Path folder : folders.toList()) {

                if (Files.isDirectory(folder)) action.accept(folder);
            }
        }
    }

    private static void install(List<Job> jobs) throws IOException {

        long total = jobs.stream().mapToLong(Job::bytes).sum();

        // Integer division, so 1,572,864 bytes logs as 1 MB and anything under 1 MB logs as 0.
        VoiceSubtitles.LOGGER.info("Unpacking {} MB the mod was built with: {}",
                total / 1_048_576, jobs.stream().map(Job::what).toList());

        toast(class_2561.method_43471("toast.voice_subtitles.bundle.installing"),
                class_2561.method_43469("toast.voice_subtitles.bundle.size", total / 1_048_576));

        DownloadState.unpacking(class_2561.method_43471("voice_subtitles.bundle.unpacking"), total);

        long done = 0;
        for (Job job : jobs) {

            // done carries across jobs, so the bar tracks all jobs against one total.
            done = copy(job.from(), job.to(), done, total);

            /* These were copied rather than downloaded, so they are marked installed here. */
            if (job.model() != null) SpeechModels.markInstalled(job.model());

            VoiceSubtitles.LOGGER.info("Unpacked {} into {}", job.what(), job.to());
        }

        toast(class_2561.method_43471("toast.voice_subtitles.bundle.ready"),
                class_2561.method_43471("toast.voice_subtitles.bundle.ready.detail"));
    }

    /**
     * Writes each file into a sibling and moves it into place only once the copy is whole.
     */
    private static long copy(Path from, Path to, long done, long total) throws IOException {

        Files.createDirectories(to);
        try (Stream<Path> walk = Files.walk(from)) {

            for (Path source : walk.toList()) {

                Path target = to;
                // Rebuilt part by part from strings because the source lives in the jar's file
                // system. Resolving its Path directly would throw ProviderMismatchException.
                for (Path part : from.relativize(source)) target = target.resolve(part.toString());

                // Directories are created explicitly, so empty ones are reproduced too.
                if (Files.isDirectory(source)) {

                    Files.createDirectories(target);
                    continue;
                }

                Path partial = target.resolveSibling(target.getFileName() + ".part");
                Files.copy(source, partial, StandardCopyOption.REPLACE_EXISTING);
                // A crash between these lines leaves only the .part file, never a truncated
                // target.
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);

                // Since sizeOf counts unreadable files as 0, done can end above total.
                done += Files.size(target);
                DownloadState.update(done, total);
            }
        }
        return done;
    }

    private static long sizeOf(Path folder) throws IOException {

        try (Stream<Path> walk = Files.walk(folder)) {

            return walk.filter(Files::isRegularFile).mapToLong(file -> {
                try {

                    return Files.size(file);
                } catch (IOException e) {

                    // Only the progress figures depend on this, so an unreadable size counts as 0.
                    return 0;
                }
            }).sum();
        }
    }

    /**
     * The folder inside this jar, if we were built to carry one.
     *
     * <p>Found through Fabric rather than guessed from a name: the folder is either part of this mod or
     * it is not.
     */
    private static Path root() {

        return FabricLoader.getInstance().getModContainer(VoiceSubtitles.MOD_ID)
                .flatMap(container -> container.findPath(ROOT))
                .filter(Files::isDirectory)
                .orElse(null);
    }

    static void toast(class_2561 title, class_2561 description) {

        class_310 client = class_310.method_1551();
        // Queued onto the client thread because install() calls this from the worker.
        client.execute(() -> client.method_1566()
                .method_1999(new class_370(class_370.class_9037.field_47588, title, description)));
    }
}
