/*
 * Runs one translation job on a background thread: speech recognition (or typed text), then
 * offline translation, then optional speech synthesis. Each stage reports through its own
 * callback, which forwards to the caller's pipelineCallback. One shared instance owns the ASR,
 * translate and TTS services. loadSystem enables models for a language pair and offloadSystem
 * releases them, each spreading the work over three threads joined by a CountDownLatch. The
 * volatile flags stopRequested, asrFinish and isPipelineRunning are shared by the caller, the
 * worker thread and the callbacks, and decide when a run ends early and when models may be
 * released.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.util.Pair;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TranslatePipeline {
    private final Context appContext;
    private static final String TAG = "translatePipeline";
    private static volatile TranslatePipeline instance = null;
    /**
     * Pair key of the models last loaded by loadSystem; cleared by offloadSystem and by a failed
     * initAllModels, so a later loadSystem does not treat that pair as loaded.
     */
    private String currentLangSet = "";
    private boolean isDomestic = true;
    public ASRService asrService = null;
    /**
     * Set by the ASR callbacks on completion or error; the worker thread spins on it before
     * translating.
     */
    private volatile boolean asrFinish = false;
    public TranslateService translateService = null;
    public TTSService ttsService = null;
    private reportParadigmService reporter = null;
    private backgroundWatcher watcher = backgroundWatcher.getInstance();
    /**
     * Set by stopPipeline and checked by the worker between stages and by the TTS callbacks;
     * whichever acts on it resets it to false.
     */
    private volatile boolean stopRequested = false;
    /**
     * True from the start of a run until the worker or a TTS callback ends it; offloadSystem waits
     * on it before releasing models.
     */
    private volatile boolean isPipelineRunning = false;
    /**
     * Ends recognition before raising the flag, which is only acted on once the worker passes its
     * ASR wait or reaches a later check.
     */
    public void stopPipeline(){
        stopRecord();
        stopRequested = true;
    }

    private TranslatePipeline(Context ctx, boolean isDomestic){
        appContext = ctx.getApplicationContext();
        this.isDomestic = isDomestic;
        reporter = reportParadigmService.createService(appContext, isDomestic);
        initAllService();
    }

    /**
     * Double-checked lazy singleton: the Context and isDomestic of the first call are kept, and
     * later arguments are ignored.
     */
    public static TranslatePipeline createService(Context ctx, boolean isDomestic){
        if(instance == null){
            synchronized(TranslatePipeline.class){
                if (instance == null) {
                    instance = new TranslatePipeline(ctx, isDomestic);
                }
            }
        }
        return instance;
    }

    public void feedData(float[] input){
        asrService.feedData(input);
    }

    public void stopRecord(){
        asrService.stopRecognition();
    }

    /**
     * Returns at once. On the new thread the order is recognition or supplied text, wait for ASR,
     * error and stop checks, translation, another stop check, then either a report or TTS, whose
     * callbacks end the run.
     */
    public void startTranslatePipeline(pipelineParam pipelineParam, pipelineCallback callback){
       stopRequested = false;
       isPipelineRunning = true;
       new Thread(()->{
           // One-element arrays let the anonymous callbacks store values that the worker reads
           // after its wait.
           String[] asrResult = new String[]{""};
           boolean[] asrErrorOccurred = new boolean[]{false};
           ASRCallback asrCallback = new ASRCallback() {
               @Override
               public void onRecognized(String result) {
                   asrResult[0] = result;
                   callback.onRecognized(result);
               }

               @Override
               public void onASRError(Throwable e) {
                   asrErrorOccurred[0] = true;
                   asrFinish = true;
                   callback.onASRError(e);
               }

               @Override
               public void onASRCompletion() {
                    asrFinish = true;
                   callback.onASRCompletion();
               }
           };
           TranslateCallback transCallback = new TranslateCallback(){
               @Override
               public void onTranslateError(Throwable e) {
                    callback.onTranslateError(e);
               }
           };
           TTSCallback ttsCallback = new TTSCallback() {
               @Override
               public void onChunk(GeneratedAudio audio) {
                   callback.onChunk(audio);
               }

               // A stopped run only clears the flag and skips the code-1 report; the caller hears
               // of the error in both cases.
               @Override
               public void onTTSError(Throwable e) {
                   isPipelineRunning = false;
                   if (stopRequested){
                       stopRequested = false;
                   }else{
                       new Thread(()-> {reporter.report(1, e.toString());}).start();
                   }
                   callback.onTTSError(e);
               }

               @Override
               public void onTTSCompletion() {
                   callback.onTTSCompletion();
               }

               // On a stop, the recording and TTS wav files named by the reporter are deleted and
               // the caller gets no onTTSFile; otherwise a code-0 report goes out on its own
               // thread.
               @Override
               public void onTTSFile() {
                   isPipelineRunning = false;
                   if (stopRequested) {
                       stopRequested = false;
                       if(!reporter.recordWavPath.isBlank()) {
                           File recordFile = new File(reporter.recordWavPath);
                           recordFile.delete();
                       }
                       if (!reporter.ttsWavPath.isBlank()){
                           File ttsFile = new File(reporter.ttsWavPath);
                           ttsFile.delete();
                       }
                   }else{
                       new Thread(()-> {reporter.report(0, "");}).start();
                       callback.onTTSFile();
                   }
               }
           };

           // Reset before recognition starts so that a previous run's completion cannot end this
           // run's wait.
           asrFinish = false;
           if(pipelineParam.withASR){
               asrService.startRecognition(pipelineParam.fromLang, asrCallback);
           }else{
               // Text input skips recognition, so the wait below passes at once and userInputText
               // is translated as is.
               asrFinish = true;
               asrResult[0] = pipelineParam.userInputText;
           }
           // Spins until onASRCompletion or onASRError sets asrFinish.
           while(!asrFinish){
               // waiting the recording finish
           }
           // The caller already received onASRError, so the run just ends.
           if (asrErrorOccurred[0]) {
               isPipelineRunning = false;
               return;
           }
           if (stopRequested){
               stopRequested = false;
               cleanupRecordFile(pipelineParam.withASR);
               isPipelineRunning = false;
               return;
           }
           // For text runs the reporter's per-run fields are reset here, with the typed text as
           // asrContent and the start time set now; ASR runs skip this block.
           if (!pipelineParam.withASR){
               watcher.resetBackgroundSwitchCount();
               reporter.asrContent = asrResult[0];
               reporter.startTimeStamp = System.currentTimeMillis();
               reporter.translateResult = "";
               reporter.from = "";
               reporter.to = "";
               reporter.fromExpId = "";
               reporter.toExpId = "";
               reporter.endTimeStamp = 0L;
               reporter.recordWavPath = "";
               reporter.ttsWavPath = "";
           }
           // On an exception translate calls transCallback and returns an empty string, which the
           // check below then also treats as empty output.
           String translatedText = translateService.translate(asrResult[0], pipelineParam.fromLang, pipelineParam.toLang, transCallback);
           if (translatedText == null || translatedText.isBlank()){
               cleanupRecordFile(pipelineParam.withASR);
               isPipelineRunning = false;
               callback.onTranslateError(new Throwable("Empty translated content"));
               return;
           }
           callback.onTranslateCompletion(asrResult[0], translatedText);
           // Checked after onTranslateCompletion, so a stop raised now still delivers the
           // translation but skips TTS.
           if (stopRequested){
               stopRequested = false;
               cleanupRecordFile(pipelineParam.withASR);
               isPipelineRunning = false;
               return;
           }
           // Without TTS the run ends here with an end time and a code-0 report. With TTS,
           // isPipelineRunning stays true until onTTSFile or onTTSError.
           if (!pipelineParam.withTTS){
               reporter.endTimeStamp = System.currentTimeMillis();
               isPipelineRunning = false;
               new Thread(()-> {reporter.report(0, "");}).start();
           }else {
               TTSQuery ttsQuery = new TTSQuery(pipelineParam.toLang, translatedText, pipelineParam.generateFile, pipelineParam.ttsFilePath);
               ttsService.generate(ttsQuery, ttsCallback);
           }
       }).start();
    }

    public int getTTSSampleRate(String tgtLang)throws Exception{
        return ttsService.getSampleRate(tgtLang);
    }

    /**
     * Synchronized so loads do not interleave. It always refreshes the services first. A second
     * call with the same pair then returns without reloading; a new pair releases every loaded
     * model before the new ones are enabled.
     */
    public synchronized void loadSystem(String fromLang, String toLang) throws Exception {
        initAllService();
        String langSetting = commonUtils.getLangPairKey(new Pair<>(fromLang, toLang));
        if (langSetting.equals(currentLangSet)){
            return;
        }
        currentLangSet = langSetting;
        releaseAllModels();
        initAllModels(fromLang, toLang);
    }

    /**
     * Polls every 50 ms until no run is active, ignoring interrupts, then unloads everything and
     * clears the loaded pair.
     */
    public void offloadSystem(){
        while (isPipelineRunning) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        releaseAllModels();
        currentLangSet = "";
    }

    /**
     * Text runs have no recording. Otherwise it waits up to 3000 ms, polling every 50 ms, for
     * recordWavPath to become non-blank, then deletes that file and clears the path; if it stays
     * blank nothing is deleted.
     */
    private void cleanupRecordFile(boolean withASR) {
        if (!withASR) {
            return;
        }
        long deadline = System.currentTimeMillis() + 3000;
        while (reporter.recordWavPath.isBlank() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        if (!reporter.recordWavPath.isBlank()) {
            new File(reporter.recordWavPath).delete();
            reporter.recordWavPath = "";
        }
    }

    /**
     * Unloads ASR languages plus VAD, TTS languages and translation pairs on three parallel
     * threads; each counts down in finally, so a failure in one still lets await return.
     */
    private void releaseAllModels(){
        CountDownLatch latch = new CountDownLatch(3);
        new Thread(()->{
            try{
                String[] asrEnabledLangs = asrService.getEnabledLangs();
                for (String lang: asrEnabledLangs){
                    asrService.disableLang(lang);
                }
                asrService.deleteVAD();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        }).start();

        new Thread(()-> {
            try {
                String[] ttsEnabledLangs = ttsService.getEnabledLangs();
                for (String lang : ttsEnabledLangs) {
                    ttsService.disableLang(lang);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        }).start();

        new Thread(()-> {
            try {
                String[] transEnabledLangs = translateService.getEnabledLangs();
                for(String lang: transEnabledLangs){
                    // Each loaded key is split on '-' into a from/to pair; a key without '-'
                    // throws, and the catch below ends this thread's loop.
                    String [] langList = lang.split("-");
                    Pair<String, String> langPair = new Pair<>(langList[0], langList[1]);
                    translateService.disableLang(langPair);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
        }).start();

        try{
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A language with no metadata entry or a blank currentDir is skipped without error. An
     * exception from any loader is stored in failure and rethrown wrapped after all three threads
     * finish.
     */
    private void initAllModels(String fromLang, String toLang) throws Exception {
        CountDownLatch modelLatch = new CountDownLatch(3);
        // a model that failed to load, handed on to loadSystem's caller
        Throwable[] failure = new Throwable[1];
        new Thread(()-> {
            try {
                Map<String, Object> asrMetaData = asrService.getModelMetaData();
                for (String lang : new String[]{fromLang, toLang}) {
                    Map<String, Object> langInfo = (Map<String, Object>) asrMetaData.get(lang);
                    if (langInfo != null) {
                        String currentDir = (String) langInfo.get("currentDir");
                        if (currentDir != null && !currentDir.isBlank()) {
                            asrService.enableLang(lang, currentDir);
                        }
                    }
                }

                Map<String, Object> vadMetaData = (Map<String, Object>) asrMetaData.get("vad");
                if (vadMetaData != null) {
                    String currentDir = (String) vadMetaData.get("currentDir");
                    if (currentDir != null && !currentDir.isBlank()) {
                        asrService.initVAD(currentDir);
                    }
                }
            }catch (Throwable e){
                failure[0] = e;
            }finally {
                modelLatch.countDown();
            }
        }).start();

        // A direct model comes first: the source model if it lists the target, else the target
        // model if it lists the source. Failing that, pivots zh then en are tried, skipping any
        // pivot equal to either language, and both models must list it. Example: fr→de with no
        // direct model loads fr→en and en→de when zh is not listed by both. If nothing matches, no
        // translation model is loaded and nothing is thrown.
        new Thread(()-> {
            try {
                Map<String, Object> transMetaData = translateService.getModelMetaData();
                Map<String, Object> fromInfo = (Map<String, Object>) transMetaData.get(fromLang);
                Map<String, Object> toInfo = (Map<String, Object>) transMetaData.get(toLang);
                List<String> fromSupportedLangs = fromInfo != null ? (List<String>) fromInfo.get("modelLanguage") : null;
                List<String> toSupportedLangs = toInfo != null ? (List<String>) toInfo.get("modelLanguage") : null;
                String fromCurrentDir = fromInfo != null ? (String) fromInfo.get("currentDir") : null;
                String toCurrentDir = toInfo != null ? (String) toInfo.get("currentDir") : null;

                if (fromSupportedLangs != null && fromSupportedLangs.contains(toLang) && fromCurrentDir != null && !fromCurrentDir.isBlank()) {
                    translateService.enableLang(new Pair<>(fromLang, toLang), fromCurrentDir);
                } else if (toSupportedLangs != null && toSupportedLangs.contains(fromLang) && toCurrentDir != null && !toCurrentDir.isBlank()) {
                    translateService.enableLang(new Pair<>(fromLang, toLang), toCurrentDir);
                } else {
                    List<String> pivots = Arrays.asList("zh", "en");
                    for (String pivot : pivots) {
                        if (pivot.equals(fromLang) || pivot.equals(toLang)) {
                            continue;
                        }
                        boolean firstLegSupported = fromSupportedLangs != null && fromSupportedLangs.contains(pivot) && fromCurrentDir != null && !fromCurrentDir.isBlank();
                        boolean secondLegSupported = toSupportedLangs != null && toSupportedLangs.contains(pivot) && toCurrentDir != null && !toCurrentDir.isBlank();
                        if (firstLegSupported && secondLegSupported) {
                            translateService.enableLang(new Pair<>(fromLang, pivot), fromCurrentDir);
                            translateService.enableLang(new Pair<>(pivot, toLang), toCurrentDir);
                            break;
                        }
                    }
                }
            }catch (Exception e){
                failure[0] = e;
            } finally {
                modelLatch.countDown();
            }
        }).start();

        new Thread(()-> {
            try {
                Map<String, Object> ttsMetaData = ttsService.getModelMetaData();
                for (String lang : new String[]{fromLang, toLang}) {
                    Map<String, Object> langInfo = (Map<String, Object>) ttsMetaData.get(lang);
                    if (langInfo != null) {
                        String currentDir = (String) langInfo.get("currentDir");
                        if (currentDir != null && !currentDir.isBlank()) {
                            ttsService.enableLang(lang, currentDir);
                        }
                    }
                }
            }catch (Throwable e){
                failure[0] = e;
            } finally {
                modelLatch.countDown();
            }
        }).start();

        try{
            modelLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Models that did load stay enabled; clearing the key makes the next loadSystem release
        // them before retrying.
        if (failure[0] != null) {
            currentLangSet = "";
            throw new Exception(failure[0]);
        }
    }

    /**
     * Fetches the three service singletons in parallel and waits for all; a creation exception is
     * rethrown inside its own thread, not to this caller, and that field keeps its previous value.
     */
    private void initAllService(){
        CountDownLatch serviceLatch = new CountDownLatch(3);
        new Thread(()->{
            try {
                this.asrService = ASRService.createService(appContext, isDomestic);
            }catch (Exception e){
                throw new RuntimeException(e);
            }finally {
                serviceLatch.countDown();
            }

        }).start();

        new Thread(()->{
            try {
                this.translateService = TranslateService.createService(appContext, isDomestic);
            }catch (Exception e){
                throw new RuntimeException(e);
            }finally {
                serviceLatch.countDown();
            }

        }).start();

        new Thread(()->{
            try {
                this.ttsService = TTSService.createService(appContext, isDomestic);
            }catch (Exception e){
                throw new RuntimeException(e);
            }finally {
                serviceLatch.countDown();
            }
        }).start();

        try{
            serviceLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
