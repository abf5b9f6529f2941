/*
 * Packs a jar whose /bundled tree holds this machine's sherpa-onnx libraries, the files of the
 * en-zipformer model and of the ru-en translation, adds its root to the mod's root paths and
 * starts the client. Once recognition reaches READY, the natives, the model and the translation
 * must each count as installed, and exactly two toasts must show: installing with the size, then
 * ready. A second installThen must run its callback at once and add no toast.
 */
package com.dalretor.voicesubtitles;

import static com.dalretor.voicesubtitles.TestHost.tr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalretor.voicesubtitles.speech.BundledAssets;
import com.dalretor.voicesubtitles.speech.SherpaNatives;
import com.dalretor.voicesubtitles.speech.SpeechModels;
import com.dalretor.voicesubtitles.speech.SpeechRecognition;
import com.dalretor.voicesubtitles.translate.TranslationModels;

import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A build of the mod that carries bundled/ in its jar: installed once, then recognition starts. */
public class BundledAssetsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @Test
    public void aBundleIsInstalledOnceThenSkipped() throws Exception {
        class_310 client = TestHost.client(FOLDER.newFolder("config").toPath());
        Files.writeString(TestHost.configFile(), "{\"autoDownloadModel\": false, \"autoDownloadTranslation\": false}");
        SpeechModels.Entry model = SpeechModels.byId("en-zipformer");
        TranslationModels.Entry translation = TranslationModels.catalogue().get("ru-en");
        // Null on a machine sherpa-onnx has no build for; the loop below uses it without a check,
        // so this needs a supported machine.
        SherpaNatives.Build build = SherpaNatives.buildForThisMachine();

        // The "create" option makes the zip file system write a new jar at that path.
        FileSystem jar = FileSystems.newFileSystem(FOLDER.getRoot().toPath().resolve("voice_subtitles-bundled.jar"),
                Map.of("create", "true"));
        Path bundled = jar.getPath("/bundled");
        // Starts at 8 because the four translation files hold "{}", two bytes each, and the model
        // files are empty. The copied library sizes are added below, and the toast shows bytes /
        // 1_048_576 truncated: 3,000,008 bytes would show as 2.
        long bytes = 4 * 2; // the translation's four files
        for (String library : build.libraries()) {
            Path to = bundled.resolve("native/" + build.folder() + "/" + library);
            Files.createDirectories(to.getParent());
            try (InputStream in = TestHost.library(build, library)) {
                bytes += Files.copy(in, to);
            }
        }
        for (String file : List.of("encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt")) {
            write(bundled.resolve("models/" + model.folder() + "/" + file), "");
        }
        for (String file : List.of("encoder.onnx", "decoder.onnx", "tokenizer.json", "generation_config.json")) {
            write(bundled.resolve("translate/ru-en/" + file), "{}");
        }
        // The jar root joins the mod's root paths, after which BundledAssets.present() must report
        // the bundle.
        FabricLoader.getInstance().getModContainer("voice_subtitles").orElseThrow().getRootPaths().add(jar.getPath("/"));
        assertTrue(BundledAssets.present());

        new VoiceSubtitlesClient().onInitializeClient();
        assertTrue(SpeechRecognition.failure(), TestHost.tickUntil(
                () -> SpeechRecognition.state() == SpeechRecognition.State.READY, 20_000));
        assertTrue(SherpaNatives.isInstalled(build));
        assertTrue(SpeechModels.isInstalled(model));
        assertTrue(TranslationModels.isInstalled(translation));
        client.tick();
        // Each toast prints as title / detail. The installing toast comes first and carries the
        // whole size in megabytes.
        assertEquals(List.of(tr("toast.voice_subtitles.bundle.installing") + " / " + tr("toast.voice_subtitles.bundle.size", bytes / 1_048_576),
                        tr("toast.voice_subtitles.bundle.ready") + " / " + tr("toast.voice_subtitles.bundle.ready.detail")),
                client.method_1566().toasts.stream().map(Object::toString).toList());

        // The next start finds everything in place: it carries on at once, without copying or a toast.
        AtomicBoolean next = new AtomicBoolean();
        // next is read right after the call, so the callback must run synchronously when
        // everything is already installed.
        BundledAssets.installThen(() -> next.set(true));
        assertTrue(next.get());
        client.tick();
        // Still only the two toasts from the first start.
        assertEquals(2, client.method_1566().toasts.size());
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
