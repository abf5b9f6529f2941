/*
 * Checks ASRService, TranslateService and TTSService on the sample models directly, with no packs
 * downloaded: recognition in both start variants, errors for models not loaded or an unknown
 * modelCategory, translation by a loaded pair or through en as a pivot, and synthesis to callbacks
 * and WAV files, including two requests at once. Audio input is speech made by OneClickExample
 * from text.
 */
package com.pelrorex.oneClickTranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import example.OneClickExample;

/** Recognition, translation and synthesis through ASRService, TranslateService and TTSService. */
public class ServicesTest extends SdkTestBase {

    /**
     * Starts one recognition in the chosen variant, feeds the spoken text, stops, waits for
     * completion or an error and returns the recorded events.
     */
    private List<String> recognize(ASRService asr, boolean weike, String lang, String text) throws Exception {
        Events ev = new Events();
        if (weike) asr.startRecognition_weike(lang, ev);
        else asr.startRecognition(lang, ev);
        OneClickExample.feed(asr::feedData, OneClickExample.speak(text));
        asr.stopRecognition();
        ev.await("onASRCompletion", "onASRError");
        return ev.log;
    }

    @Test
    public void recognitionHearsTheWordsInBothVariants() throws Throwable {
        ASRService asr = ASRService.createService(app, true);
        // Without the VAD loaded a session fails, as recognitionAndSynthesisErrors shows.
        asr.initVAD(new File(MODELS, "vad.onnx").getPath());
        asr.enableLang("en", new File(MODELS, "asr").getPath());
        assertEquals(Arrays.asList("onRecognized Good morning", "onASRCompletion"), recognize(asr, false, "en", "good morning"));
        assertEquals(Arrays.asList("onRecognized Hello world", "onASRCompletion"), recognize(asr, true, "en", "hello world"));

        // an utterance that ends before the first partial result still counts
        Events ev = new Events();
        asr.startRecognition_weike("en", ev);
        Thread.sleep(300);
        // The whole clip goes to feedData in one call after a 300 ms pause, instead of through
        // OneClickExample.feed.
        asr.feedData(OneClickExample.speak("good morning"));
        asr.stopRecognition();
        ev.await("onASRCompletion", "onASRError");
        assertEquals(Arrays.asList("onRecognized Good morning", "onASRCompletion"), ev.log);
    }

    @Test
    public void recognitionAndSynthesisErrors() throws Throwable {
        ASRService asr = ASRService.createService(app, true);
        asr.enableLang("en", new File(MODELS, "asr").getPath());
        // Only en is enabled, so es ends in an error with no completion.
        assertEquals(Arrays.asList("onASRError ASR model for es not loaded"), recognize(asr, false, "es", "hello"));
        // en is enabled, but initVAD was never called on this instance.
        assertEquals(Arrays.asList("onASRError VAD model not loaded"), recognize(asr, false, "en", "hello"));

        Events ev = new Events();
        TTSService tts = TTSService.createService(app, true);
        tts.generate(new TTSQuery("es", "hola", false, ""), ev);
        // The prefix "onTTS" matches any TTS event; the one that comes is the error for es.
        assertEquals("onTTSError TTS model for es not loaded", ev.await("onTTS"));

        for (String part : new String[]{"asr", "tts"}) {
            File dir = tmp.newFolder("bad-" + part);
            String config = Files.readString(new File(MODELS, part + "/config.json").toPath());
            // replaceFirst matches only a value written with one space after the colon, as in the
            // sample configs; both services reject the unknown category with the same message.
            Files.writeString(new File(dir, "config.json").toPath(), config.replaceFirst("\"modelCategory\": \"\\w+\"", "\"modelCategory\": \"nope\""));
            Exception e = assertThrows(Exception.class, () -> {
                if (part.equals("asr")) asr.enableLang("en", dir.getPath());
                else tts.enableLang("en", dir.getPath());
            });
            assertEquals("unknown modelCategory nope", e.getMessage());
        }
    }

    @Test
    public void translationByLoadedPairOrPivot() throws Exception {
        TranslateService translate = TranslateService.createService(app, true);
        String dir = new File(MODELS, "translate").getPath();
        translate.enableLang(new Pair<>("en", "es"), dir);
        Events ev = new Events();
        // The result is returned directly as well.
        assertEquals("Buenos días", translate.translate("Good morning", "en", "es", ev));
        assertArrayEquals(new String[]{"en-es"}, translate.getEnabledLangs());

        // A pair not loaded gives an empty string and an error event.
        assertEquals("", translate.translate("Buenos días", "es", "en", ev));
        assertEquals(Arrays.asList("onTranslateError translate model for es-en not loaded"), ev.log);

        translate.enableLang(new Pair<>("es", "en"), dir);
        assertEquals("Good morning", translate.translate("Buenos días", "es", "en", ev));
        assertEquals("Buenos días", translate.translate("Buenos días", "es", "es", ev)); // es -> en -> es
        // Disabling removes only that pair.
        translate.disableLang(new Pair<>("es", "en"));
        assertArrayEquals(new String[]{"en-es"}, translate.getEnabledLangs());
    }

    @Test
    public void synthesisSpeaksEachSentenceAndCopiesTheFile() throws Throwable {
        TTSService tts = TTSService.createService(app, true);
        tts.enableLang("en", new File(MODELS, "tts").getPath());
        File target = new File(tmp.getRoot(), "out/speech.wav");
        Events ev = new Events();
        // Two sentences give two onChunk events at 16 kHz, then completion, then onTTSFile once
        // the WAV is written to target, whose out folder doesn't exist beforehand.
        tts.generate(new TTSQuery("en", "Good morning. How are you?", true, target.getPath()), ev);
        ev.await("onTTSFile", "onTTSError");
        assertEquals(Arrays.asList("onChunk 16000", "onChunk 16000", "onTTSCompletion", "onTTSFile"), ev.log);
        byte[] wav = Files.readAllBytes(target.toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertTrue(wav.length > 16000);
        assertEquals(16000, tts.getSampleRate("en"));

        // two requests at once each save their own audio
        long[] samples = new long[2];
        Events[] both = new Events[2];
        File[] files = {new File(tmp.getRoot(), "a.wav"), new File(tmp.getRoot(), "b.wav")};
        for (int i = 0; i < 2; i++) {
            // An effectively final copy of i for the anonymous class.
            int k = i;
            both[i] = new Events() {
                @Override
                public void onChunk(GeneratedAudio audio) {
                    samples[k] += audio.samples.length;
                }
            };
            tts.generate(new TTSQuery("en", i == 0 ? "Good morning. How are you?" : "Hello world. See you soon.", true, files[i].getPath()), both[i]);
        }
        for (int i = 0; i < 2; i++) {
            both[i].await("onTTSFile", "onTTSError");
            // A 44-byte header plus two bytes per sample, the layout saveAsWav writes, shows each
            // file holds only its own request's audio.
            assertEquals(44 + 2 * samples[i], files[i].length());
        }
    }
}
