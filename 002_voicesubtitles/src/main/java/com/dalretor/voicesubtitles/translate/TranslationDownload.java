/*
 * Downloads a translation model on a daemon thread, at most once at a time per model id, using the
 * RUNNING set as the guard. While the download runs, progress goes through DownloadState: begin,
 * then update from TranslationModels.download, then end. Toasts announce the start, the finished
 * model or the failure message.
 */
package com.dalretor.voicesubtitles.translate;

import com.dalretor.voicesubtitles.VoiceSubtitles;
import com.dalretor.voicesubtitles.speech.DownloadState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Fetches a translation model in the background, announcing the start, the end
 * and any failure with toasts.
 */
final class TranslationDownload {

    /** Ids of the models being downloaded, so none is fetched twice at once. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();

    private TranslationDownload() {
    }

    static boolean startOnce(TranslationModels.Entry entry) {
        // add returns false when the id is already present, so a second request during a download
        // does nothing and returns false.
        if (!RUNNING.add(entry.id())) {
            return false;
        }

        // The starting toast is queued on the caller's thread before the download thread exists.
        toast(class_2561.method_43471("toast.voice_subtitles.translation.downloading"),
                class_2561.method_43469("toast.voice_subtitles.translation.size",
                        entry.id(), entry.megabytes()));

        VoiceSubtitles.LOGGER.info("Downloading the {} translation model ({} MB)",
                entry.id(), entry.megabytes());

        Thread thread = new Thread(() -> {
            try {
                DownloadState.begin(
                        class_2561.method_43469("voice_subtitles.download.translation", entry.id()));
                TranslationModels.download(entry, DownloadState::update);

                toast(class_2561.method_43471("toast.voice_subtitles.translation.ready"),
                        class_2561.method_43469("toast.voice_subtitles.translation.ready.detail", entry.id()));
            } catch (Exception e) {
                VoiceSubtitles.LOGGER.error("Could not download the {} translation model", entry.id(), e);

                // String.valueOf turns a null exception message into the text "null" instead of
                // throwing.
                toast(class_2561.method_43471("toast.voice_subtitles.translation.failed"),
                        class_2561.method_43470(String.valueOf(e.getMessage())).method_27692(class_124.field_1061));
            } finally {
                // Runs whether the download succeeded or failed. Removing the id lets a later
                // startOnce try the same model again.
                DownloadState.end();
                RUNNING.remove(entry.id());
            }
        }, "voice-subtitles-translation-download");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private static void toast(class_2561 title, class_2561 description) {
        class_310 client = class_310.method_1551();
        // The toast is handed to the client through execute instead of being added straight from
        // the download thread.
        client.execute(() -> client.method_1566().method_1999(
                new class_370(class_370.class_9037.field_47588, title, description)));
    }
}
