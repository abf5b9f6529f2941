/*
 * Keeps one shared instance that holds loaded offline speech models keyed by language and turns
 * text into audio on worker threads. enableLang builds a model from a directory's config.json
 * through initTTSModel and init_Tts, replacing any earlier model for that language, and
 * disableLang releases and drops it. generate splits the prompt at punctuation, synthesizes each
 * piece while holding the instance monitor, and passes the chunks to the callback. A second thread
 * then merges them into a wav file and may copy it. Per-language metadata from TTSMetaData.json
 * supplies an experiment id for the reporter, and its lastUsedDir entries are deleted when the
 * instance is built.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * concurrent thread safe singleton tts service
 */
public final class TTSService {
    /**
     * Volatile so the unlocked first check in createService sees either null or a fully
     * constructed instance.
     */
    private static volatile TTSService instance;
    private final Context appContext;
    private static final String TAG = "TTS";
    /**
     * Guarded by the instance monitor: every synchronized method locks it, and so does the worker
     * thread in generate.
     */
    private Map<String, OfflineTts> modelMap = new HashMap<String, OfflineTts>();
    private reportParadigmService reporter = null;
    private boolean isDomestic = true;
    /**
     * Maps a language to a string map; the code reads only the keys expId and lastUsedDir. Reloads
     * replace the whole map rather than changing it in place.
     */
    private Map<String, Object> modelMetaData = new HashMap<String, Object>();
    /**
     * Guards loads of the metadata file. It is public and static so a single lock serves every
     * caller that uses it.
     */
    public static final Object metaDataLock = new Object();
    public static final String metaDataFile = "TTSMetaData.json";

    private TTSService(Context context, boolean isDomestic) throws Exception {
        // Keeps the application context rather than the passed one, so the long-lived instance
        // does not hold a shorter-lived context.
        appContext =  context.getApplicationContext();
        this.isDomestic = isDomestic;
        reporter = reportParadigmService.createService(context, isDomestic);
        // The path is <external files dir>/oneClickTrans/TTSMetaData.json. If the file is missing,
        // the metadata stays empty and the cleanup loop does nothing.
        File metaFile = new File(appContext.getExternalFilesDir(null), "oneClickTrans/" + metaDataFile);
        // load the configuration file if exists
        if (metaFile.exists()) {
            synchronized (metaDataLock) {
                modelMetaData = commonUtils.loadConfig(metaFile.getAbsolutePath());
            }
        }

        // clean the previous model
        for (Map.Entry<String, Object> entry : modelMetaData.entrySet()) {
            // Each value must be a string map; any other shape throws ClassCastException out of
            // the constructor and createService.
            Map<String, String> modelInfo = (Map<String, String>)entry.getValue();
            String lastUsedModel = modelInfo.get("lastUsedDir");

            // skip the model without last used model
            if (lastUsedModel == null || lastUsedModel.isBlank()) continue;

            // Runs before any model is enabled, so no directory recorded from a previous session
            // is in use when it is removed.
            File lastModelDir = new File(lastUsedModel);
            //  delete the previous model
            commonUtils.deleteDirectory(lastModelDir);
        }
    }

    /**
     * Only the first call builds the instance and uses isDomestic. Later calls ignore isDomestic
     * and just reload the metadata from disk.
     */
    public static TTSService createService(Context context, boolean isDomestic) throws Exception {
        if (instance == null) {
            synchronized (TTSService.class) {
                if (instance == null) {
                    // Checked again under the class lock, so two threads racing past the first
                    // check still build only one instance.
                    instance = new TTSService(context, isDomestic);
                }
            }
        } else {
            // update the information
            File metaFile = new File(context.getApplicationContext().getExternalFilesDir(null), "oneClickTrans/" + metaDataFile);
            if (metaFile.exists()) {
                synchronized (metaDataLock) {
                    // Swaps in a new map reference. Callers holding the map from getModelMetaData
                    // keep the old one.
                    instance.modelMetaData = commonUtils.loadConfig(metaFile.getAbsolutePath());
                }
            }
        }
        return instance;
    }

    public void generate(TTSQuery queryInfo, TTSCallback callback) {
        // Returns at once. Every result, including errors, reaches the caller through the callback
        // on worker threads.
        Thread ttsThread = new Thread(() -> {
            String lang = queryInfo.lang;
            String prompt = queryInfo.prompt;

            // each request keeps its own samples and rate; its file thread starts once the last is added
            ArrayList<float[]> ttsAllSamples = new ArrayList<>();
            // A one-element array, because a lambda can only capture effectively final locals; the
            // file thread reads the rate of the last chunk.
            int[] ttsSampleRate = {0};

            boolean firstChunk = true;

            // enableLang and disableLang wait until the model is no longer in use
            synchronized (this) {
                // Inside the lambda, this is the TTSService, so this lock is the same monitor the
                // synchronized methods use. Requests therefore run one at a time.
                OfflineTts ttsModel = modelMap.get(lang);
                if (ttsModel == null) {
                    // Returning ends the thread, so neither onTTSCompletion nor onTTSFile fires
                    // for this request.
                    callback.onTTSError(new Exception("TTS model for " + lang + " not loaded"));
                    return;
                }

                String toExpId = "";
                // A language without metadata gets an empty map, so expId is "". The reporter is
                // shared, so each request overwrites the value left by the previous one.
                Map<String, String> modelInfo = (Map<String, String>) modelMetaData.getOrDefault(lang, new HashMap<String, String>());
                toExpId = modelInfo.getOrDefault("expId", "");
                reporter.toExpId = toExpId;

                try {
                    // Split the text to sentence
                    String[] sentences = prompt.split("[،,;:!?،؛؟,.:;!?，。；：！？]");
                    for (String chunkStr : sentences) {
                        GeneratedAudio audio;

                        // 🔹 Japanese special handling
                        if (lang.equals("ja") && commonUtils.isSDKVersionGreaterOrEqual(ModelService.SDK_VERSION, "1.4")) {
                            audio = ttsModel.generateJapanese(
                                    chunkStr,
                                    ttsModel.sid,
                                    ttsModel.speed
                            );
                        }
                        // 🔹 Thai special handling
                        else if (lang.equals("th") && commonUtils.isSDKVersionGreaterOrEqual(ModelService.SDK_VERSION, "1.4")) {
                            audio = ttsModel.generateJapanese(
                                    chunkStr,
                                    ttsModel.sid,
                                    ttsModel.speed
                            );
                        }
                        // 🔹 Default handling
                        else {
                            audio = ttsModel.generate(
                                    chunkStr,
                                    ttsModel.sid,
                                    ttsModel.speed
                            );
                        }

                        Log.d(TAG, "TTS Chunk sample rate: " + audio.sampleRate);
                        Log.d(TAG, "TTS Chunk sample length: " + audio.samples.length);
                        callback.onChunk(audio);

                        // Only time to first sentence
                        if (firstChunk) {
                            firstChunk = false;
                            reporter.endTimeStamp = System.currentTimeMillis();
                            Log.d(TAG, "session latency: " +  (reporter.endTimeStamp - reporter.startTimeStamp) / 1000.0 + " s");
                        }

                        // Samples are kept in sentence order so the merged wav plays the pieces in
                        // the order they were spoken.
                        ttsAllSamples.add(audio.samples);
                        ttsSampleRate[0] = audio.sampleRate;
                    }

                    // Fires after every chunk has been delivered but before any wav exists. When
                    // generateFile is false, onTTSFile also fires at once, while a wav is still
                    // written in the background.
                    callback.onTTSCompletion();
                    // call this back current decode is not required to generate the wav file
                    if (!queryInfo.generateFile) {
                        callback.onTTSFile();
                    }

                    // Generate the TTS file in backend
                    new Thread(() -> {
                        // also save the decoded audio to a wav file
                        String ttsWavFile = "decode_" + UUID.randomUUID().toString() + ".wav";
                        // This thread runs after the monitor is released, so the next request can
                        // start synthesizing while this file is being written.
                        File storageDir = new File(appContext.getExternalFilesDir(null), "oneClickTrans");
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        String ttsFilePath = new File(storageDir, ttsWavFile).getAbsolutePath();

                        // The list is empty when the prompt had no pieces. Then no wav is saved,
                        // yet onTTSFile still fires if generateFile is set.
                        if (!ttsAllSamples.isEmpty()) {
                            // Concatenates all chunks into one array, tagged with the last chunk's
                            // sample rate.
                            GeneratedAudio ttsAudio = new GeneratedAudio(commonUtils.mergeFloatList(ttsAllSamples), ttsSampleRate[0]);
                            ttsAudio.save(ttsFilePath);
                            // The reporter gets the internal decode path, not the caller's target
                            // path.
                            reporter.ttsWavPath = ttsFilePath;
                            Log.d(TAG, ttsWavFile + " saved");

                            // user want to save the go to the target path
                            if (queryInfo.generateFile) {
                                try {
                                    Path targetPath = new File(queryInfo.ttsFilePath).toPath();
                                    Files.createDirectories(targetPath.getParent());
                                    // Copies rather than moves, so the internal decode file
                                    // remains; an existing target is overwritten.
                                    Files.copy(new File(ttsFilePath).toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                                } catch (IOException e) {
                                    Log.e(TAG, "move tts file failed");
                                    callback.onTTSError(e);
                                    // Returning skips onTTSFile, so on failure the caller gets
                                    // onTTSError instead.
                                    return;
                                }
                            }
                        }

                        // call this back current decode is required to generate the wav file
                        if (queryInfo.generateFile) {
                            callback.onTTSFile();
                        }
                    }).start();
                } catch (Exception e) {
                    // Chunks already delivered stay delivered; onTTSCompletion does not fire after
                    // an error.
                    callback.onTTSError(e);
                }
            }
        });
        ttsThread.start();
    }

    /**
     * enable the language model for generate
     * @param lang the language to enable
     * @param modelDir the directory for the language
     * @throws Throwable get the exception when the model format is invalid
     */
    public synchronized void enableLang(String lang, String modelDir) throws Throwable {
        // Being synchronized, this waits for any running generate to finish before it releases the
        // old model.
        OfflineTts ttsModel = modelMap.get(lang);
        // erase the old model
        if (ttsModel != null) {
            ttsModel.release();
        }

        ttsModel = initTTSModel(modelDir);
        modelMap.put(lang, ttsModel);

        Log.d(TAG, "TTS model " + lang + " initiated");
    }


    /**
     * disable the language model for generate
     * @param lang the language to disable
     */
    public synchronized  void disableLang(String lang) throws Throwable {
        OfflineTts ttsModel = modelMap.get(lang);
        if (ttsModel != null) {
            ttsModel.release();
        }

        modelMap.remove(lang);
        Log.d(TAG, "TTS model " + lang + " removed");
    }

    public synchronized String[] getEnabledLangs() {
        // Returns an empty array rather than null when no language is enabled.
        if (modelMap == null || modelMap.isEmpty()) {
            return new String[0];
        }

        Set<String> keys = modelMap.keySet();
        // The array is a snapshot; later enableLang or disableLang calls do not change it.
        return keys.toArray(new String[0]);
    }

    public synchronized int getSampleRate(String lang) throws Exception {
        OfflineTts ttsModel = modelMap.get(lang);
        if (ttsModel == null) {
            throw new Exception("TTS Model for " + lang + " not loaded");
        }

        // Reads the rate from the model itself, so it is available before any audio is generated.
        return ttsModel.sampleRate();
    }

    public Map<String, Object> getModelMetaData() {
        return this.modelMetaData;
    }

    /**
     * Returns a new array with the original first; for example, 3 and 2 samples give 5.
     */
    private static float[] chunkAppend(float[] original, float[] newData) {
        float[] result = new float[original.length + newData.length];
        System.arraycopy(original, 0, result, 0, original.length);
        System.arraycopy(newData, 0, result, original.length, newData.length);
        return result;
    }

    private OfflineTts init_Tts(String modelDir, String modelName, String tokensFile, String ruleFsts, String ruleFars,
                                        String lexicon, String dataDir, String dictDir,
                                        String modelType, String vocoder, int maxNumSentences, float noiseScale, float noiseScaleW,
                                        float lengthScale, int numThreads, String provider) {
        // Relative names are resolved against modelDir, and an empty value stays empty.
        if (!dataDir.isEmpty()) {
            dataDir = modelDir + "/" + dataDir;
        }

        // Rule fsts are resolved only when dictDir is set. For example, "a.fst, b.fst" becomes
        // modelDir/a.fst,modelDir/b.fst, and an empty value falls back to phone, date and number
        // fsts. ruleFars is passed on unchanged.
        if (!dictDir.isEmpty()) {
            dictDir = modelDir + "/" + dictDir;
            // resolve the rule fsts inside the model directory, defaulting to phone/date/number
            if (!ruleFsts.isEmpty()) {
                String[] ruleFstsList = ruleFsts.split(",");
                StringBuilder ruleFstsBuilder = new StringBuilder();
                for (int i = 0; i < ruleFstsList.length; i++) {
                    if (i > 0) {
                        ruleFstsBuilder.append(",");
                    }
                    ruleFstsBuilder.append(modelDir).append("/").append(ruleFstsList[i].trim());
                }
                ruleFsts = ruleFstsBuilder.toString();
            } else {
                ruleFsts = modelDir + "/phone.fst," + modelDir + "/date.fst," + modelDir + "/number.fst";
            }
        }

        OfflineTtsConfig config = OfflineTtsConfig.getOfflineTtsConfig(modelDir, modelName, tokensFile, lexicon, dataDir,
                dictDir, ruleFsts, ruleFars, modelType, vocoder, maxNumSentences, noiseScale, noiseScaleW, lengthScale, numThreads, provider);
        return new OfflineTts(config, null);
    }

    private OfflineTts initTTSModel(String modelDir) throws Exception {
        // load the configure file
        Map<String, Object> modelConfigMap = commonUtils.loadConfig(modelDir + "/config.json");
        Map<String, Object> sherpaModelConfig = (Map<String, Object>)modelConfigMap.get("sherpa");

        // global config
        String modelCategory = (String)sherpaModelConfig.get("modelCategory");
        int sid = ((Double) modelConfigMap.get("sid")).intValue();
        float speed = ((Double) modelConfigMap.get("speed")).floatValue();
        String modelPath = (String)modelConfigMap.get("model_path");

        // sherpa model config
        String tokenFile = (String)sherpaModelConfig.get("tokens");
        String lexicon  = (String)sherpaModelConfig.get("lexicon");
        String dataDir = (String)sherpaModelConfig.get("dataDir");
        String dictDir = (String)sherpaModelConfig.get("dictDir");
        float noiseScale = ((Double) sherpaModelConfig.get("noiseScale")).floatValue();
        float lengthScale = ((Double) sherpaModelConfig.get("lengthScale")).floatValue();
        int numThreads = ((Double) sherpaModelConfig.get("numThreads")).intValue();
        String provider = (String)sherpaModelConfig.get("provider");

        // TTS config
        Map<String, Object> ttsConfig = (Map<String, Object>) sherpaModelConfig.get("ttsConfig");
        String ruleFsts = (String)ttsConfig.get("ruleFsts");
        String ruleFars = (String)ttsConfig.get("ruleFars");
        int maxNumSentences = ((Double) ttsConfig.get("maxNumSentences")).intValue();

        // modelCategory config
        float noiseScaleW = 0;
        String vocoder = "";
        switch (modelCategory) {
            case "vits": {
                Map<String, Object> vitsConfig = (Map<String, Object>) sherpaModelConfig.get("vits");
                noiseScaleW = ((Double) vitsConfig.get("noiseScaleW")).floatValue();
                break;
            }

            case "matcha": {
                Map<String, Object> matchaConfig = (Map<String, Object>) sherpaModelConfig.get("matcha");
                vocoder = (String)matchaConfig.get("vocoder");
                break;
            }

            default:
                // Any category other than vits or matcha stops loading before a model is built.
                throw new Exception("unknown modelCategory " + modelCategory);
        }

        OfflineTts ttsModel =  init_Tts(modelDir, modelPath, tokenFile, ruleFsts, ruleFars,
                lexicon, dataDir, dictDir, modelCategory, vocoder, maxNumSentences,
                noiseScale, noiseScaleW, lengthScale, numThreads, provider);

        // sid and speed are stored on the model object, and generate passes them with every chunk.
        ttsModel.sid = sid;
        ttsModel.speed = speed;
        return ttsModel;
    }
}
