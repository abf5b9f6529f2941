/*
 * Runs whole TranslatePipeline sessions, recognition then translation then synthesis, on en and es
 * packs downloaded from StandInServer before each test, and inspects the reports posted to the
 * server. Text sessions skip recognition; speech sessions get synthesized audio through feedData.
 * The setup fixes ANDROID_ID and loads en to es, which the reports and results below depend on.
 */
package com.pelrorex.oneClickTranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import example.OneClickExample;
import standin.StandInServer;

/** Sessions through TranslatePipeline on downloaded en and es packs, and the reports they send. */
public class TranslatePipelineTest extends SdkTestBase {
    private TranslatePipeline pipeline;

    @Before
    public void loadEnglishToSpanish() throws Exception {
        // Reports are expected to carry this value as deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ModelService models = ModelService.createService(app, true);
        assertTrue(models.downloadLangPackage("en", new Events()));
        assertTrue(models.downloadLangPackage("es", new Events()));
        pipeline = TranslatePipeline.createService(app, true);
        // Only en to es is loaded, so sessions from es to en meet an unloaded translation model.
        pipeline.loadSystem("en", "es");
    }

    /**
     * Runs a session on given text, saving speech when ttsFile isn't empty, and returns at the
     * first final or error event.
     */
    private Events textSession(String from, String to, String text, boolean withTTS, String ttsFile) throws Exception {
        Events ev = new Events();
        pipeline.startTranslatePipeline(new pipelineParam(false, withTTS, from, to, text, !ttsFile.isEmpty(), ttsFile), ev);
        // await returns the earliest matching event: without TTS it stops at
        // onTranslateCompletion, with TTS at onTTSFile, and on failure at the first error.
        ev.await("onTTSFile", "onTTSError", "onTranslateError", withTTS ? "onTTSFile" : "onTranslateCompletion");
        return ev;
    }

    @Test
    public void textAndSpeechSessionsAreTranslatedSpokenAndReported() throws Exception {
        File ttsFile = new File(tmp.getRoot(), "tts/good_morning.wav");
        Events text = textSession("en", "es", "good morning", true, ttsFile.getPath());
        assertEquals(Arrays.asList("onTranslateCompletion good morning -> buenos días", "onChunk 16000", "onTTSCompletion", "onTTSFile"), text.log);
        assertTrue(ttsFile.length() > 16000);
        awaitRequests(StandInServer.REPORT_PATH, 1); // the report reads the session the next one resets

        Events speech = new Events();
        // A recording session: the text is empty and the audio arrives through feedData until
        // stopRecord.
        pipeline.startTranslatePipeline(new pipelineParam(true, true, "en", "es", "", false, ""), speech);
        OneClickExample.feed(pipeline::feedData, OneClickExample.speak("hello world"));
        pipeline.stopRecord();
        speech.await("onTTSFile", "onASRError", "onTranslateError", "onTTSError");
        assertEquals(Arrays.asList("onRecognized Hello world", "onASRCompletion", "onTranslateCompletion Hello world -> Hola Mundo",
                "onChunk 16000", "onTTSCompletion", "onTTSFile"), speech.log);

        // The two session reports arrive in order, and reportParts splits each into its parts.
        List<StandInServer.Received> reports = awaitRequests(StandInServer.REPORT_PATH, 2);
        Map<String, String> first = OneClickExample.reportParts(reports.get(0));
        Map<String, String> second = OneClickExample.reportParts(reports.get(1));
        // Fields both reports share: result code, language pair, SDK version, the device id set
        // above and the background switch count.
        for (String field : new String[]{"\"code\":0", "\"from\":\"en\"", "\"to\":\"es\"", "\"fromExpId\":\"exp-en\"",
                "\"toExpId\":\"exp-es\"", "\"sdkVersion\":\"1.4\"", "\"deviceId\":\"device-42\"", "\"backgroundSwitchCount\":0"}) {
            assertTrue(field, first.get("data").contains(field) && second.get("data").contains(field));
        }
        assertTrue(first.get("data").contains("\"asrContent\":\"good morning\""));
        assertTrue(first.get("data").contains("\"translateResult\":\"buenos días\""));
        // The text session carries its synthesized audio, the speech session its recording.
        assertTrue(first.get("ttsWav").startsWith("WAV "));
        assertTrue(second.get("data").contains("\"asrContent\":\"Hello world\""));
        assertTrue(second.get("recordWav").startsWith("WAV "));
    }

    @Test
    public void sessionWithoutTtsAndSessionStoppedMidway() throws Exception {
        Events text = textSession("en", "es", "hello", false, "");
        assertEquals(Arrays.asList("onTranslateCompletion hello -> hola"), text.log);
        assertTrue(OneClickExample.reportParts(awaitRequests(StandInServer.REPORT_PATH, 1).get(0)).get("data")
                .contains("\"translateResult\":\"hola\""));

        Events speech = new Events();
        pipeline.startTranslatePipeline(new pipelineParam(true, true, "en", "es", "", false, ""), speech);
        OneClickExample.feed(pipeline::feedData, OneClickExample.speak("good morning"));
        // Stopping the whole pipeline after the audio: recognition still completes, but no
        // translation or synthesis follows.
        pipeline.stopPipeline();
        speech.await("onASRCompletion");
        // Gives late callbacks or a report 1.5 s to show up before asserting their absence; only
        // the text session's report exists.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("onRecognized Good morning", "onASRCompletion"), speech.log);
        assertEquals(1, requests(StandInServer.REPORT_PATH).size());
    }

    @Test
    public void emptyOrUnloadedTranslationIsAnError() throws Exception {
        // Empty input ends the session with an error before any synthesis.
        assertEquals(Arrays.asList("onTranslateError Empty translated content"), textSession("en", "es", "", true, "").log);
        Events ev = new Events();
        pipeline.startTranslatePipeline(new pipelineParam(false, true, "es", "en", "hola", false, ""), ev);
        ev.await("onTranslateError Empty");
        // The missing es-en model raises its own error, then the empty result gives the second.
        assertEquals(Arrays.asList("onTranslateError translate model for es-en not loaded", "onTranslateError Empty translated content"), ev.log);
        // Failed sessions send no report.
        assertFalse(requests(StandInServer.REPORT_PATH).size() > 0);

        // a model that fails to load is the caller's error, each time it is asked for
        commonUtils.deleteDirectory(new File(app.getFilesDir(), "tts-es"));
        for (int i = 0; i < 2; i++) {
            Exception e = assertThrows(Exception.class, () -> pipeline.loadSystem("es", "en"));
            // The error names the config.json of the deleted tts-es folder.
            assertTrue(e.getMessage(), e.getMessage().contains("tts-es/config.json"));
        }
    }
}
