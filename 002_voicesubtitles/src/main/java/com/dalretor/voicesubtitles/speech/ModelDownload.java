package com.dalretor.voicesubtitles.speech;

import com.dalretor.voicesubtitles.VoiceSubtitles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Fetches speech models and the native libraries that run them, one download at a time,
 * in the background, with toasts at the start, the end and on failure and the progress
 * bar in between.
 */
public final class ModelDownload {

    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private interface Job { void run() throws Exception; }

    private ModelDownload() {}

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Fetches a model's archive and unpacks it into {@link SpeechModels#pathOf}.
     *
     * @param then runs once the model is installed
     * @return false when another download is already running
     */
    public static boolean startOnce(SpeechModels.Entry entry, Runnable then) {
        return start(class_2561.method_43469("voice_subtitles.download.model", entry.id()), entry.megabytes(), () -> {
            Path into = SpeechModels.pathOf(entry);
            fetchAndUnpack(entry.url(), into);
            SpeechModels.markInstalled(entry);
            VoiceSubtitles.LOGGER.info("Speech model {} installed at {}", entry.id(), into);
        }, then);
    }

    /** Fetches sherpa-onnx's native libraries for this machine into {@link SherpaNatives#directory}. */
    public static boolean startNativesOnce(SherpaNatives.Build build, Runnable then) {
        return start(class_2561.method_43469("voice_subtitles.download.natives", "sherpa-onnx " + build.platform()),
                build.megabytes(), () -> {
            Path into = SherpaNatives.directory().resolve(build.folder());
            fetchAndUnpack(build.url(), into);
            VoiceSubtitles.LOGGER.info("sherpa-onnx {} native libraries installed at {}", SherpaNatives.VERSION, into);
        }, then);
    }

    /** Fetches the Vosk native library, see {@link VoskNatives#download}. */
    public static boolean startVoskNativesOnce(Runnable then) {
        return start(class_2561.method_43469("voice_subtitles.download.natives", "Vosk " + VoskNatives.VERSION),
                VoskNatives.MEGABYTES, () -> VoskNatives.download(DownloadState::update), then);
    }

    /**
     * The archive goes beside its destination, where an interrupted download is continued
     * next time, and is deleted once unpacking is over, whichever way it went.
     */
    private static void fetchAndUnpack(String url, Path into) throws Exception {
        Files.createDirectories(into.getParent());
        Path archive = into.resolveSibling(url.substring(url.lastIndexOf('/') + 1));
        Archives.download(url, archive, DownloadState::update);
        DownloadState.installing();
        try {
            Archives.unpack(archive, into, DownloadState::update);
        } finally {
            Files.deleteIfExists(archive);
        }
    }

    private static boolean start(class_2561 label, int megabytes, Job job, Runnable then) {
        if (!RUNNING.compareAndSet(false, true)) return false;

        BundledAssets.toast(class_2561.method_43471("toast.voice_subtitles.model.downloading"),
                class_2561.method_43469("toast.voice_subtitles.model.size", label, megabytes));
        VoiceSubtitles.LOGGER.info("Downloading {} ({} MB)", label.getString(), megabytes);

        Thread thread = new Thread(() -> {
            boolean done = false;
            try {
                DownloadState.begin(label);
                job.run();
                done = true;
                BundledAssets.toast(class_2561.method_43471("toast.voice_subtitles.model.ready"), label);
            } catch (Exception e) {
                VoiceSubtitles.LOGGER.error("Could not download {}", label.getString(), e);
                BundledAssets.toast(class_2561.method_43471("toast.voice_subtitles.model.failed"),
                        class_2561.method_43470(String.valueOf(e.getMessage())).method_27692(class_124.field_1061));
            } finally {
                DownloadState.end();
                RUNNING.set(false);
            }

            if (done) {
                try {
                    then.run();
                } catch (Throwable t) {
                    VoiceSubtitles.LOGGER.error("Could not carry on after the download", t);
                }
            }
        }, "voice-subtitles-model-download");
        thread.setDaemon(true);
        thread.start();
        return true;
    }
}
