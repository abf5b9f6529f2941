/*
 * Drives ModelService downloads against the StandInServer that SdkTestBase fills with en and es
 * packs: progress and completion events, reuse of files whose MD5 already matches, deletion,
 * resuming a stopped download through an HTTP Range header, update checks and the poll made at
 * start-up, and the errors for an unknown language and an unreachable server. The server's request
 * log is what shows which files were really fetched, so several assertions count requests by path
 * before and after a call.
 */
package com.pelrorex.oneClickTranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;

import example.OneClickExample;
import standin.StandInServer;

/** Language packages through ModelService against the stand-in server. */
public class ModelServiceTest extends SdkTestBase {

    /**
     * Reads the metadata JSON at oneClickTrans/<metaFile> in the external files folder and returns
     * the fileMd5 recorded under key; that entry is a JSON object, which loadConfig hands back as
     * a Map.
     */
    private String md5Of(String metaFile, String key) throws Exception {
        File f = new File(app.getExternalFilesDir(null), "oneClickTrans/" + metaFile);
        return (String) ((Map<String, Object>) commonUtils.loadConfig(f.getPath()).get(key)).get("fileMd5");
    }

    @Test
    public void downloadWithProgressSkipsMatchingFilesAndDeletes() throws Exception {
        ModelService models = ModelService.createService(app, true);
        assertEquals(2, models.getSupportedLangs().size());
        Events ev = new Events();
        assertTrue(models.downloadLangPackage("en", ev));
        assertEquals(Arrays.asList("onDownloadCompletion"), ev.log);
        assertEquals(100.0, ev.progress.get(ev.progress.size() - 1), 0.001);
        // Progress must never go back, besides ending at 100.
        for (int i = 1; i < ev.progress.size(); i++) assertTrue(ev.progress.get(i) >= ev.progress.get(i - 1));
        assertTrue(new File(app.getFilesDir(), "asr-en/config.json").exists());
        // The first en download fetches four files.
        assertEquals(4, requests("/packs/en/").size());

        assertTrue(models.downloadLangPackage("es", new Events()));
        assertEquals(0, requests("/packs/es/vad.onnx").size()); // same MD5 as en's vad
        Events again = new Events();
        // Downloading en again adds no request, since every local file already matches, yet
        // progress still reaches 100.
        assertTrue(models.downloadLangPackage("en", again));
        assertEquals(4, requests("/packs/en/").size());
        assertEquals(100.0, again.progress.get(again.progress.size() - 1), 0.001);
        String[] langs = models.getAllDownloadedPackages();
        Arrays.sort(langs);
        assertArrayEquals(new String[]{"en", "es"}, langs);

        // Deleting en removes only its asr-en folder and its place in the downloaded list.
        models.deleteLangPackage("en");
        assertArrayEquals(new String[]{"es"}, models.getAllDownloadedPackages());
        assertFalse(new File(app.getFilesDir(), "asr-en").exists());
        assertTrue(new File(app.getFilesDir(), "asr-es").exists());
    }

    @Test
    public void stoppedDownloadResumesAndStalePartsGo() throws Exception {
        File big = tmp.newFolder("big-asr");
        Files.copy(new File(MODELS, "asr/config.json").toPath(), new File(big, "config.json").toPath());
        // 3 MiB (3 << 20) of seeded random bytes barely compress, so the zip is big enough for a
        // stop from the first progress callback to land partway through it; the seed keeps runs
        // alike.
        byte[] noise = new byte[3 << 20];
        new Random(1).nextBytes(noise);
        Files.write(new File(big, "model.bin").toPath(), noise);
        File zip = new File(serverRoot, "packs/en/asr-en.zip");
        OneClickExample.zip(big, "asr-en", zip);
        File part = new File(app.getFilesDir(), "asr-en.zip.part");
        // A leftover part with its .meta for another pack must be gone once a download starts, as
        // asserted below.
        File stale = new File(app.getFilesDir(), "asr-old.zip.part");
        Files.writeString(stale.toPath(), "old");
        Files.writeString(new File(stale.getPath() + ".meta").toPath(), "{\"modelType\":\"asr\",\"lang\":\"en\",\"fileMd5\":\"x\"}");

        ModelService models = ModelService.createService(app, true);
        // Stops from inside the first progress callback; progress isn't recorded here, and neither
        // completion nor error may follow.
        Events stopped = new Events() {
            @Override
            public synchronized void onProgress(double p) {
                models.stopDownload();
            }
        };
        assertFalse(models.downloadLangPackage("en", stopped));
        assertEquals(Collections.emptyList(), stopped.log);
        assertFalse(stale.exists());
        long partial = part.length();
        assertTrue(partial > 0 && partial < zip.length());

        assertTrue(models.downloadLangPackage("en", new Events()));
        // The second request for the zip resumes from the bytes already on disk.
        assertEquals("bytes=" + partial + "-", requests("asr-en.zip").get(1).headers().get("Range"));
        assertFalse(part.exists());
        assertTrue(new File(app.getFilesDir(), "asr-en/model.bin").exists());

        // a part that is already complete is answered 416 and taken as it is
        models.deleteLangPackage("en");
        Files.copy(zip.toPath(), part.toPath());
        // The fileMd5 is the lowercase hex MD5 of the whole zip, so the complete part passes the
        // check.
        Files.writeString(new File(part.getPath() + ".meta").toPath(),
                "{\"modelType\":\"asr\",\"lang\":\"en\",\"fileMd5\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))) + "\"}");
        assertTrue(models.downloadLangPackage("en", new Events()));
        // The range starts at the zip's length, past its last byte.
        assertEquals("bytes=" + zip.length() + "-", requests("asr-en.zip").get(2).headers().get("Range"));
        assertTrue(new File(app.getFilesDir(), "asr-en/model.bin").exists());
    }

    @Test
    public void checkUpdateAndPollingFetchChangedFiles() throws Exception {
        ModelService models = ModelService.createService(app, true);
        assertTrue(models.downloadLangPackage("en", new Events()));
        // Right after downloading, en has no update.
        assertEquals(Collections.singletonMap("en", false), models.checkUpdate());

        File ttsDir = tmp.newFolder("tts-v2");
        Files.copy(new File(MODELS, "tts/config.json").toPath(), new File(ttsDir, "config.json").toPath());
        Files.writeString(new File(ttsDir, "voice.txt").toPath(), "v2");
        // Replacing tts-en.zip on the server with new content makes checkUpdate report en as
        // changed.
        OneClickExample.zip(ttsDir, "tts-en", new File(serverRoot, "packs/en/tts-en.zip"));
        assertEquals(Collections.singletonMap("en", true), models.checkUpdate());

        // a stop between two files: the changed tts file after the unchanged ones is not fetched
        String before = md5Of("TTSMetaData.json", "en");
        // A separate local because models is reassigned below, and the anonymous class can only
        // capture an effectively final one.
        ModelService stopping = models;
        assertFalse(models.downloadLangPackage("en", new Events() {
            @Override
            public synchronized void onProgress(double p) {
                stopping.stopDownload();
            }
        }));
        // Only the first download's request for tts-en.zip exists, so the stopped run fetched
        // nothing for it.
        assertEquals(1, requests("tts-en.zip").size());

        // a new start of the SDK polls at once and downloads the update, while the user downloads es
        int polls = requests(StandInServer.PACKS_PATH).size();
        // Clearing the singletons also disables polling on the old ModelService, so the next poll
        // counted must come from the new one.
        resetSingletons();
        models = ModelService.createService(app, true);
        // One poll more than before shows the new service polls at once.
        awaitRequests(StandInServer.PACKS_PATH, polls + 1);
        // Each progress callback blocks until the recorded en TTS MD5 changes or 20 s pass, so the
        // es download can only finish after the update lands beside it; onProgress can't throw
        // checked exceptions, hence the AssertionError wrapper.
        assertTrue(models.downloadLangPackage("es", new Events() {
            @Override
            public synchronized void onProgress(double p) {
                try {
                    long deadline = System.currentTimeMillis() + 20000;
                    while (md5Of("TTSMetaData.json", "en").equals(before) && System.currentTimeMillis() < deadline) Thread.sleep(100);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }));
        assertNotEquals(before, md5Of("TTSMetaData.json", "en"));
        assertTrue(new File(app.getFilesDir(), "tts-en/voice.txt").exists());
        // Both languages are up to date afterwards.
        assertEquals(Map.of("en", false, "es", false), models.checkUpdate());
    }

    @Test
    public void missingPackAndUnreachableServerAreErrors() throws Exception {
        ModelService models = ModelService.createService(app, true);
        Events ev = new Events();
        // The server has no pack for fr.
        assertFalse(models.downloadLangPackage("fr", ev));
        assertEquals(Arrays.asList("onDownloadError No pack found for lang=fr"), ev.log);

        int closedPort;
        // Port 0 takes a free port, and closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The existing ModelService follows the changed system properties, as the empty
        // supported-language list below shows.
        pointAt("http://127.0.0.1:" + closedPort);
        Events down = new Events();
        assertFalse(models.downloadLangPackage("en", down));
        assertEquals(Arrays.asList("onDownloadError No internet to download models"), down.log);
        assertTrue(models.getSupportedLangs().isEmpty());
        reportParadigmService.createService(app, true).report(1, "unreachable"); // logged, not thrown
    }
}
