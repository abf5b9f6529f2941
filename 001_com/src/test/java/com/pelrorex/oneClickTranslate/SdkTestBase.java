/*
 * Runs every test under Robolectric with a fresh SDK: before each test it clears the static
 * singletons and the translation models OfflineTranslate has loaded, builds en and es packs in a
 * temporary server folder, starts StandInServer on it and points the SDK's URL system properties
 * there. After each test it clears the singletons again and closes the server. Subclasses use the
 * request helpers to see what reached the server and Events to wait for callbacks.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.tormeria.module.offline.OfflineTranslate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.OneClickExample;
import standin.StandInServer;

/** Fresh SDK singletons and a stand-in server with en and es packs for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Sample model folder used by tests that enable models directly, without downloading.
     */
    static final File MODELS = OneClickExample.MODELS;
    /**
     * Each test gets its own temporary folder, deleted afterwards; server files and outputs live
     * there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Context app;
    protected File serverRoot;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before each test too, in case an earlier run left an instance behind.
        resetSingletons();
        // Models loaded through OfflineTranslate's static calls outlive the singleton reset, so
        // they are deleted one by one.
        for (String pair : OfflineTranslate.getAllLoadedModels()) {
            OfflineTranslate.deleteTranslateModel(pair);
        }
        serverRoot = tmp.newFolder("server");
        OneClickExample.makePacks(serverRoot, "en", "es");
        server = StandInServer.start(serverRoot);
        pointAt(server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        resetSingletons();
        server.close();
    }

    /**
     * Sets the model-info and report URLs; tests call it again to redirect a service that already
     * exists.
     */
    static void pointAt(String baseUrl) {
        System.setProperty("oneClickTranslate.modelInfoUrl", baseUrl + StandInServer.PACKS_PATH);
        System.setProperty("oneClickTranslate.reportUrl", baseUrl + StandInServer.REPORT_PATH);
    }

    /** Forgets the SDK's singletons (stopping ModelService's polling) as a fresh app start would. */
    static void resetSingletons() throws Exception {
        // Each of the six classes keeps its singleton in a static field named instance, reached by
        // reflection and set to null; a ModelService gets disableUpdate first so its polling
        // doesn't run on beside the next instance.
        for (Class<?> c : Arrays.asList(ModelService.class, ASRService.class, TTSService.class, TranslateService.class,
                TranslatePipeline.class, reportParadigmService.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof ModelService) ((ModelService) f.get(null)).disableUpdate();
            f.set(null, null);
        }
    }

    /**
     * A substring match on the path, kept in the order the server logged the requests.
     */
    List<StandInServer.Received> requests(String pathPart) {
        List<StandInServer.Received> found = new ArrayList<>();
        for (StandInServer.Received r : server.requests()) {
            if (r.path().contains(pathPart)) found.add(r);
        }
        return found;
    }

    /** Waits until the server has received n requests whose path contains pathPart. */
    List<StandInServer.Received> awaitRequests(String pathPart, int n) throws InterruptedException {
        // Polls every 50 ms for up to 20 s and returns whatever has arrived, so a caller needing n
        // requests must still check the count or index into it.
        long deadline = System.currentTimeMillis() + 20000;
        while (requests(pathPart).size() < n && System.currentTimeMillis() < deadline) Thread.sleep(50);
        return requests(pathPart);
    }

    /** Records every callback of every kind as "name detail". */
    static class Events implements pipelineCallback, ASRCallback, TTSCallback, TranslateCallback, downloadCallback {
        /**
         * Guarded by this object's monitor: add appends under it and notifyAll wakes any await.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Kept apart from log, so progress never counts as an event.
         */
        final List<Double> progress = new ArrayList<>();

        synchronized void add(String event) {
            log.add(event);
            notifyAll();
        }

        /** Waits for the first event that starts with one of names and returns it. */
        synchronized String await(String... names) throws InterruptedException {
            // Scans from the oldest event, so the earliest match to any of names wins, not the
            // first name given; wait(100) releases the monitor so callbacks on other threads can
            // add meanwhile. After 60 s it fails with the whole log.
            long deadline = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < deadline) {
                for (String e : log) {
                    for (String n : names) if (e.startsWith(n)) return e;
                }
                wait(100);
            }
            throw new AssertionError("none of " + Arrays.toString(names) + " in " + log);
        }

        public void onRecognized(String content) { add("onRecognized " + content); }
        public void onASRError(Throwable e) { add("onASRError " + e.getMessage()); }
        public void onASRCompletion() { add("onASRCompletion"); }
        public void onTranslateError(Throwable e) { add("onTranslateError " + e.getMessage()); }
        public void onTranslateCompletion(String input, String result) { add("onTranslateCompletion " + input + " -> " + result); }
        public void onChunk(GeneratedAudio audio) { add("onChunk " + audio.sampleRate); }
        public void onTTSError(Throwable e) { add("onTTSError " + e.getMessage()); }
        public void onTTSCompletion() { add("onTTSCompletion"); }
        public void onTTSFile() { add("onTTSFile"); }
        /**
         * Not logged, so a stopped download can leave log empty.
         */
        public synchronized void onProgress(double p) { progress.add(p); }
        public void onDownloadCompletion() { add("onDownloadCompletion"); }
        public void onDownloadError(Throwable e) { add("onDownloadError " + e.getMessage()); }
    }
}
