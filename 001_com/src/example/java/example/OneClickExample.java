/*
 * Builds en and es packs from the local model folders and serves them with StandInServer. It then
 * drives ModelService and TranslatePipeline the way an app would, with two system properties
 * pointing the SDK's model-info and report URLs at that server. The run goes in order: download
 * both languages, load en to es, one text-in session that writes a TTS file, then one speech-in
 * session fed with flite audio. Each session waits on its own CountDownLatch, which the printing
 * callback counts down. The run then prints every request the server got, with report form fields
 * decoded by reportParts, and finally offloads and deletes.
 */
package example;

import android.content.Context;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.pelrorex.oneClickTranslate.ModelService;
import com.pelrorex.oneClickTranslate.TranslatePipeline;
import com.pelrorex.oneClickTranslate.downloadCallback;
import com.pelrorex.oneClickTranslate.pipelineCallback;
import com.pelrorex.oneClickTranslate.pipelineParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

/**
 * The SDK used as an app would, under Robolectric, against the stand-in server:
 * download en and es, load en to es, one text-in and one speech-in session, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class OneClickExample {
    /**
     * Relative to the working directory; must hold the folders asr, tts and translate and the file
     * vad.onnx.
     */
    public static final File MODELS = new File("example/models");

    /** Writes packs for each language, made from the model folders in MODELS, where StandInServer serves them. */
    public static void makePacks(File serverRoot, String... langs) throws IOException {
        for (String lang : langs) {
            File dir = new File(serverRoot, "packs/" + lang);
            dir.mkdirs();
            for (String type : new String[]{"asr", "tts", "translate"}) {
                // Every language gets the same MODELS/type folder, so only the zip name and its
                // top folder (for example "asr-es") differ between en and es.
                zip(new File(MODELS, type), type + "-" + lang, new File(dir, type + "-" + lang + ".zip"));
            }
            // REPLACE_EXISTING lets makePacks run again into a root that already holds packs.
            Files.copy(new File(MODELS, "vad.onnx").toPath(), new File(dir, "vad.onnx").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Zips the files of folder under the top folder name top. */
    public static void zip(File folder, String top, File zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The entry name ends in "/", which marks it as a directory in the zip, so the archive
            // unpacks into one top folder.
            zos.putNextEntry(new ZipEntry(top + "/"));
            File[] files = folder.listFiles();
            // listFiles gives no fixed order, so sorting keeps the entry order the same on every
            // run; if folder is missing, listFiles returns null and the sort throws.
            Arrays.sort(files);
            for (File f : files) {
                zos.putNextEntry(new ZipEntry(top + "/" + f.getName()));
                // Only the files directly in folder are written; a subfolder would make
                // readAllBytes throw.
                zos.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** The text spoken by flite's 16 kHz slt voice, followed by half a second of silence. */
    public static float[] speak(String text) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        // waitFor blocks until flite exits, but its exit code is not checked; a failed run shows
        // up as a missing or short WAV when it is read.
        new ProcessBuilder("flite", "-voice", "slt", "-t", text, "-o", wav.getPath()).start().waitFor();
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        wav.delete();
        // The RIFF header ("RIFF", size, "WAVE") takes 12 bytes, so chunks start at offset 12.
        int pos = 12;
        while (!new String(b.array(), pos, 4, StandardCharsets.US_ASCII).equals("data")) {
            // Each chunk header is a 4-byte id plus a 4-byte little-endian size, so this hops from
            // chunk to chunk until it reaches "data". For example, a 16-byte fmt chunk at 12 puts
            // the next chunk at 36.
            pos += 8 + b.getInt(pos + 4);
        }
        // The data size in bytes is halved to count samples, which reads the data as 16-bit mono.
        int n = b.getInt(pos + 4) / 2;
        // The 8000 extra floats stay 0, which is half a second at 16 kHz.
        float[] samples = new float[n + 8000];
        for (int i = 0; i < n; i++) {
            // Dividing by 32768 maps the range -32768..32767 to -1..just under 1.
            samples[i] = b.getShort(pos + 8 + 2 * i) / 32768f;
        }
        return samples;
    }

    /** Feeds audio the way a microphone would, a 100 ms chunk every 100 ms. */
    public static void feed(Consumer<float[]> feedData, float[] audio) throws InterruptedException {
        Thread.sleep(300);
        // 1600 samples is 100 ms at 16 kHz, and the last chunk may be shorter. For example, 24,000
        // samples go out as 15 chunks over about 1.5 s, plus the first 300 ms wait.
        for (int i = 0; i < audio.length; i += 1600) {
            feedData.accept(Arrays.copyOfRange(audio, i, Math.min(audio.length, i + 1600)));
            Thread.sleep(100);
        }
    }

    /** The form fields of a report as received: text as it is, a WAV file as "WAV n bytes". */
    public static Map<String, String> reportParts(StandInServer.Received report) {
        Map<String, String> parts = new LinkedHashMap<>();
        // ISO-8859-1 maps each byte to one char, so binary WAV parts survive the split and their
        // length in chars is their length in bytes.
        String body = new String(report.body(), StandardCharsets.ISO_8859_1);
        // Each part delimiter is "--" plus the boundary from the Content-Type header; if that
        // header is missing, this throws.
        String boundary = "--" + report.headers().get("Content-Type").split("boundary=")[1];
        // Pattern.quote keeps regex characters in the boundary literal. The empty preamble and the
        // closing "--" piece have no blank line and are skipped below.
        for (String part : body.split(Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (sep < 0 || !name.find()) continue;
            // Drops the CRLF that comes just before the next delimiter.
            String content = part.substring(sep + 4, part.length() - 2);
            // Text parts are turned back into bytes and read as UTF-8, so non-ASCII characters in
            // the translation print correctly.
            parts.put(name.group(1), content.startsWith("RIFF") ? "WAV " + content.length() + " bytes"
                    : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }

    private static void awaitReports(StandInServer server, int n) throws InterruptedException {
        // Polls every 100 ms for up to 10 s, and returns quietly on timeout.
        long deadline = System.currentTimeMillis() + 10000;
        // Counts every report request so far, so n is a running total: 1 after the first session,
        // 2 after the second.
        while (server.requests().stream().filter(r -> r.path().equals(StandInServer.REPORT_PATH)).count() < n
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
    }

    /** A pipeline callback that prints every call and counts down when the session is over. */
    public static pipelineCallback printing(String session, CountDownLatch done) {
        // Each error callback and onTTSFile count down. With a latch of 1, whichever comes first
        // ends the wait, and later calls change nothing.
        return new pipelineCallback() {
            public void onRecognized(String content) { say("onRecognized: " + content); }
            public void onASRError(Throwable e) { say("onASRError: " + e); done.countDown(); }
            public void onASRCompletion() { say("onASRCompletion"); }
            public void onTranslateError(Throwable e) { say("onTranslateError: " + e); done.countDown(); }
            public void onTranslateCompletion(String input, String result) { say("onTranslateCompletion: " + input + " -> " + result); }
            public void onChunk(GeneratedAudio audio) { say("onChunk: " + audio.samples.length + " samples at " + audio.sampleRate + " Hz"); }
            public void onTTSError(Throwable e) { say("onTTSError: " + e); done.countDown(); }
            public void onTTSCompletion() { say("onTTSCompletion"); }
            public void onTTSFile() { say("onTTSFile"); done.countDown(); }

            // The session label lets the output of the two sessions be told apart.
            private void say(String s) { System.out.println("  [" + session + "] " + s); }
        };
    }

    private static downloadCallback progress(String lang) {
        return new downloadCallback() {
            // "%%" prints a literal percent sign; p is shown as given, to one decimal.
            public void onProgress(double p) { System.out.printf("  [%s] onProgress %.1f%%%n", lang, p); }
            public void onDownloadCompletion() { System.out.println("  [" + lang + "] onDownloadCompletion"); }
            public void onDownloadError(Throwable e) { System.out.println("  [" + lang + "] onDownloadError: " + e); }
        };
    }

    @Test
    public void run() throws Exception {
        // Robolectric supplies the Application used as the SDK's Context.
        Context app = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("oneclick-server").toFile();
        // Packs are written before the server starts, so the first request already finds them.
        makePacks(root, "en", "es");
        try (StandInServer server = StandInServer.start(root)) {
            System.out.println("stand-in server at " + server.baseUrl());
            // reportParadigmService.report reads oneClickTranslate.reportUrl on every call and
            // falls back to its built-in URLs only when the property is unset.
            System.setProperty("oneClickTranslate.modelInfoUrl", server.baseUrl() + StandInServer.PACKS_PATH);
            System.setProperty("oneClickTranslate.reportUrl", server.baseUrl() + StandInServer.REPORT_PATH);

            ModelService models = ModelService.createService(app, false);
            System.out.println("getSupportedLangs: " + models.getSupportedLangs());
            for (String lang : new String[]{"en", "es"}) {
                System.out.println("downloadLangPackage(" + lang + ")");
                // Downloads run one language after the other, and each call's return value is
                // printed.
                System.out.println("  -> " + models.downloadLangPackage(lang, progress(lang)));
            }
            System.out.println("checkUpdate: " + models.checkUpdate());
            System.out.println("getAllDownloadedPackages: " + Arrays.toString(models.getAllDownloadedPackages()));

            TranslatePipeline pipeline = TranslatePipeline.createService(app, false);
            // Loads en to es from the packs downloaded above; the three lists printed next show
            // which languages each service enabled.
            pipeline.loadSystem("en", "es");
            System.out.println("loadSystem(en, es): ASR " + Arrays.toString(pipeline.asrService.getEnabledLangs())
                    + ", translate " + Arrays.toString(pipeline.translateService.getEnabledLangs())
                    + ", TTS " + Arrays.toString(pipeline.ttsService.getEnabledLangs()));

            File ttsFile = new File("target/example/good_morning_es.wav").getAbsoluteFile();
            System.out.println("text-in session: \"good morning\", speech to " + ttsFile);
            CountDownLatch textDone = new CountDownLatch(1);
            pipeline.startTranslatePipeline(new pipelineParam(false, true, "en", "es", "good morning", true, ttsFile.getPath()),
                    printing("text", textDone));
            // await returns false on timeout, and that result is ignored, so the run goes on
            // either way.
            textDone.await(60, TimeUnit.SECONDS);
            // The length is 0 if no file was written.
            System.out.println("  file written: " + ttsFile + " (" + ttsFile.length() + " bytes)");
            awaitReports(server, 1); // the report reads the session record, which the next session resets

            System.out.println("speech-in session: flite says \"hello world\" at 16 kHz, fed through feedData");
            CountDownLatch speechDone = new CountDownLatch(1);
            // Speech input takes no text and no TTS file path, so those arguments are empty.
            pipeline.startTranslatePipeline(new pipelineParam(true, true, "en", "es", "", false, ""), printing("speech", speechDone));
            // feed blocks until all the audio has been handed to feedData at real-time pace, and
            // only then does stopRecord run.
            feed(pipeline::feedData, speak("hello world"));
            pipeline.stopRecord();
            speechDone.await(60, TimeUnit.SECONDS);

            // Waits until the second report has arrived too, so both show in the list below.
            awaitReports(server, 2);
            System.out.println("requests the server got:");
            for (StandInServer.Received r : server.requests()) {
                // A Range header marks a request for only part of a file.
                System.out.println("  " + r.method() + " " + r.path() + (r.headers().containsKey("Range") ? " Range: " + r.headers().get("Range") : ""));
                if (r.path().equals(StandInServer.REPORT_PATH)) {
                    reportParts(r).forEach((k, v) -> System.out.println("      " + k + ": " + v));
                }
            }

            // Offloads the pipeline before deleting the packs it loaded.
            pipeline.offloadSystem();
            models.deleteLangPackage("en");
            models.deleteLangPackage("es");
            System.out.println("after deleteLangPackage(en, es): " + Arrays.toString(models.getAllDownloadedPackages()));
            models.disableUpdate();
        }
    }
}
