/*
 * Runs offline speech recognition on float audio chunks pushed in from outside, through one shared
 * instance that holds a voice-activity detector and one sherpa-onnx offline recognizer per
 * language. Callers load models with initVAD and enableLang, then call a startRecognition variant;
 * it starts a worker thread that drains the shared queue filled by feedData until stopRecognition
 * clears the recording flag and the queue is empty. The worker splits speech at detected pauses,
 * decodes each piece, joins and recases the text, and hands it to the callback. It then writes
 * every captured chunk to a WAV file on a further thread. Model metadata comes from a JSON file
 * under the app's external files directory, and on first creation the paths it records as last
 * used are deleted.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerResult;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The unchecked warnings come from casting the parsed JSON maps to Map<String, String> and
 * Map<String, Object> throughout the class.
 */
@SuppressWarnings("unchecked")
public final class ASRService {
    /**
     * Volatile so the double-checked locking in createService sees a fully built instance once it
     * is published.
     */
    private static volatile ASRService instance;

    private static final String TAG = "ASR";
    /**
     * Held as the application context, so the long-lived singleton does not keep whatever context
     * the caller passed.
     */
    private final Context appContext;
    /**
     * Keyed by the lang string given to enableLang. Each value is a native recognizer that is
     * released when it is replaced or disabled.
     */
    private Map<String, OfflineRecognizer> modelMap = new HashMap<>();

    //待识别的音频数据队列
    private static BlockingQueue<float[]> asr_queue = new LinkedBlockingQueue<>();
    /**
     * Every non-empty chunk taken from the queue in the current session, in arrival order. It is
     * cleared at each session start and copied by saveRecordFile on another thread, so all access
     * goes through listMutex.
     */
    private ArrayList<float[]> recordAllSamples = new ArrayList<>();
    private final Object listMutex = new Object();
    //控制开始和结束录音
    private volatile boolean isRecording = false;

    //录音采样率
    private int recordSampleRate = 16000;

    /**
     * Shared by every session and reset at the start of each one. It is null until initVAD, and
     * both recognition methods report an error instead of running while it is null.
     */
    private Vad vadModel = null;

    /**
     * Its text, language, expId, timestamp and WAV path fields are cleared at each session start
     * and filled in as the session runs and after the recording is saved.
     */
    private reportParadigmService reporter = null;
    /**
     * Only the value from the first createService call reaches this field; later calls return the
     * existing instance unchanged.
     */
    private boolean isDomestic = true;
    /**
     * Initialised in the constructor; each session resets its background switch count before
     * touching any audio.
     */
    private backgroundWatcher watcher = backgroundWatcher.getInstance();
    /**
     * Maps a language key, or "vad", to a map of string fields such as "expId" and "lastUsedDir".
     * The reference is replaced as a whole whenever createService reloads the file.
     */
    private Map<String, Object> modelMetaData = new HashMap<>();
    /**
     * Held around each read of the metadata file here; it is public and static, so any other class
     * can lock on the same object.
     */
    public static final Object metaDataLock = new Object();
    /**
     * Resolved as oneClickTrans/<this name> under the external files directory in both the
     * constructor and createService.
     */
    public static final String metaDataFile = "ASRMetaData.json";

    /**
     * Runs only through createService. The watcher and reporter are set up first, then metadata is
     * loaded if the file exists. An absent file leaves the map empty, so the cleanup loop does
     * nothing.
     */
    private ASRService(Context context, boolean isDomestic) throws Exception {
        this.appContext = context.getApplicationContext();
        this.isDomestic = isDomestic;
        this.watcher.init();
        this.reporter = reportParadigmService.createService(context, isDomestic);
        File metaFile = new File(this.appContext.getExternalFilesDir(null), "oneClickTrans/" + metaDataFile);
        if(metaFile.exists()){
            synchronized (metaDataLock){
                this.modelMetaData = commonUtils.loadConfig(metaFile.getAbsolutePath());
            }
        }
        //每次新启动的时候清除上次打开但没有关闭的asr模型
        for (Map.Entry<String, Object> entry : this.modelMetaData.entrySet()) {
            // Assumes every top-level value is a map of strings; any other value makes this cast
            // throw, which fails the constructor and so createService.
            Map<String, String> modelInfo = (Map<String, String>) entry.getValue();
            String lastUsedModel = modelInfo.get("lastUsedDir");
            // Entries without a lastUsedDir, or with a blank one, are skipped and nothing is
            // deleted for them.
            if (lastUsedModel != null && !lastUsedModel.isBlank()) {
                File lastModelDir = new File(lastUsedModel);
                // The "vad" entry is removed with a plain File.delete, which only removes a file
                // or an empty directory; every other entry goes through
                // commonUtils.deleteDirectory.
                if (entry.getKey().equals("vad")) {
                    lastModelDir.delete();
                } else {
                    commonUtils.deleteDirectory(lastModelDir);
                }
            }
        }
    }

    /**
     * The first call builds the instance under the class lock. Later calls ignore isDomestic and
     * use the context only to find the metadata file. If that file exists, they reload it so
     * changes written to it since startup are seen.
     */
    public static ASRService createService(Context context, boolean isDomestic) throws Exception {
        if (instance == null) {
            synchronized (ASRService.class) {
                if (instance == null) {
                    instance = new ASRService(context, isDomestic);
                }
            }
        } else {
            //同步修改后的model metadata
            File metaFile = new File(context.getApplicationContext().getExternalFilesDir(null),
                    "oneClickTrans/" + metaDataFile);
            if(metaFile.exists()){
                synchronized (metaDataLock){
                    // Replaces the map reference. A session that has already looked up its expId
                    // keeps the value it read.
                    instance.modelMetaData = commonUtils.loadConfig(metaFile.getAbsolutePath());
                }
            }
        }
        return instance;
    }

    /**
     * The queue is an unbounded LinkedBlockingQueue, so offer never blocks or rejects. Chunks fed
     * before a session starts are dropped when that session clears the queue. Samples are later
     * treated as 16000 Hz audio.
     */
    public  void feedData(float[] audioData) {
        this.asr_queue.offer(audioData);
    }

    /**
     * Returns at once; all results arrive through the callback on the worker thread. This variant
     * feeds the detector 512-sample windows. Once speech has started, it re-decodes every windowed
     * sample every 200 ms to show a live partial, and each finished detector segment then replaces
     * that partial.
     */
    public  void startRecognition_weike(String lang, ASRCallback callback) {
        //音频从启动到结束都在线程内
        Thread recognizeThread = new Thread(() -> {
            //复位watcher中的后台切换次数
            watcher.resetBackgroundSwitchCount();
            //复位reporter的状态
            reporter.asrContent = "";
            reporter.translateResult = "";
            reporter.from = "";
            reporter.to = "";
            reporter.fromExpId = "";
            reporter.toExpId = "";
            reporter.startTimeStamp = 0L;
            reporter.endTimeStamp = 0L;
            reporter.recordWavPath = "";
            reporter.ttsWavPath = "";
            //临时保存识别结果
            List<String> asrResultList = new ArrayList<>();
            // The sample list is cleared and the queue emptied before isRecording is set, so
            // nothing from an earlier session or from feedData calls made before this point is
            // recorded or decoded.
            synchronized (listMutex) {
                this.recordAllSamples.clear();
            }
            this.asr_queue.clear();
            this.isRecording = true;
            // Get the recognizer
            OfflineRecognizer asrModel = modelMap.get(lang);
            // A missing model ends the session through onASRError only. onRecognized and
            // onASRCompletion are not called and no WAV is written.
            if (asrModel == null) {
                this.isRecording = false;
                callback.onASRError(new Exception("ASR model for " + lang + " not loaded"));
                return;
            }
            if (vadModel == null) {
                this.isRecording = false;
                callback.onASRError(new Exception("VAD model not loaded"));
                return;
            }
            //根据语言查找exp-id
            String fromExpId = "";
            // A language with no metadata entry falls back to an empty map, so the reported expId
            // becomes "".
            Map<String, String> modelInfo = (Map<String, String>) this.modelMetaData.getOrDefault(lang, new HashMap<>());
            fromExpId = modelInfo.getOrDefault("expId", "");
            this.reporter.fromExpId = fromExpId;

            try {
                // Reset vad model
                this.vadModel.reset();
                // 512 samples at 16000 Hz is a 32 ms detector window.
                int windowSize = 512;
                // buffer holds every sample since the last finished segment, and offset counts how
                // many of them have already gone to the detector.
                List<Float> buffer = new ArrayList<>();
                int offset = 0;
                boolean isSpeechStarted = false;
                long startTime = System.currentTimeMillis();
                String lastText = "";
                // True while the last entry of asrResultList is a live partial, so the next
                // partial or finished segment overwrites that entry instead of appending.
                boolean added = false;
                // The loop keeps running after stopRecognition until the queue is empty. The 20 ms
                // poll timeout means the flag is re-checked even when no data arrives.
                while (this.isRecording || !this.asr_queue.isEmpty()) {
                    float[] s = this.asr_queue.poll(20, TimeUnit.MILLISECONDS);
                    // Process the audio data here
                    if (s == null) continue;
                    if (s.length == 0) continue;

                    //添加到全部数据中
                    synchronized (listMutex){
                        this.recordAllSamples.add(s);
                    }

                    for (float f : s) {
                        buffer.add(f);
                    }
                    //当数据量超过512的时候执行以下逻辑
                    while (offset + windowSize < buffer.size()) {
                        float[] subArray = new float[windowSize];
                        for (int i = 0; i < windowSize; ++i) {
                            subArray[i] = buffer.get(offset + i);
                        }
                        vadModel.acceptWaveform(subArray);
                        offset += windowSize;
                        // startTime is taken only at the first detection in a segment. It is the
                        // base for the 200 ms partial timer.
                        if (!isSpeechStarted && vadModel.isSpeechDetected()) {
                            isSpeechStarted = true;
                            startTime = System.currentTimeMillis();
                        }
                    }
                    //当间隔超过200ms的时候执行以下逻辑
                    // 给用户显示实时识别结果
                    long elapsed = System.currentTimeMillis() - startTime;
                    // For example, a chunk arriving 250 ms after startTime triggers a decode of
                    // buffer[0..offset). Only samples already passed to the detector are decoded,
                    // and the unfed tail is left out.
                    if (isSpeechStarted && elapsed > 200) {
                        float[] data = new float[offset];
                        for(int i = 0; i < offset; i++){
                            data[i] = buffer.get(i);
                        }
                        Pair<String, String> result = generate(asrModel, null, data, recordSampleRate);
                        String content = result != null ? result.first : "";
                        String detectedLang = result != null ? result.second : "";
                        Log.d(TAG, "content: " + content + " ; lang: " + detectedLang);
                        // Restarting the timer here spaces partial decodes at least 200 ms apart,
                        // however fast chunks arrive.
                        startTime = System.currentTimeMillis();
                        lastText = content;
                        // Empty partials are ignored, so an earlier non-empty partial stays in the
                        // list.
                        if (!lastText.isEmpty()) {
                            if (added && asrResultList.size() > 0) {
                                asrResultList.set(asrResultList.size() - 1, lastText);
                            } else {
                                asrResultList.add(lastText);
                                added = true;
                            }
                        }
                    }
                    //把vad中已经识别到的语音进行语音识别
                    while (!vadModel.empty()) {
                        // Each finished segment carries its own samples. Those, not buffer, are
                        // decoded for the final text of that stretch of speech.
                        SpeechSegment samplesObj = vadModel.front();
                        if (samplesObj == null) {
                            break;
                        }
                        float[] samples = samplesObj.samples;
                        Pair<String, String> result = generate(asrModel, null, samples, recordSampleRate);
                        String content = result != null ? result.first : "";
                        String detectedLang = result != null ? result.second : "";
                        Log.d(TAG, "result content: " + content + " ; lang: " + detectedLang);
                        //切换识别缓冲区
                        isSpeechStarted = false;
                        vadModel.pop();
                        //清空buffer和偏移量
                        buffer.clear();
                        offset = 0;

                        // The segment result fills the slot of the live partial if one exists,
                        // otherwise it is appended. added then becomes false so the next partial
                        // opens a new entry.
                        if (!lastText.isEmpty() || !content.isEmpty()) {
                            if (added && asrResultList.size() > 0) {
                                asrResultList.set(asrResultList.size() - 1, content);
                            } else {
                                asrResultList.add(content);
                            }
                            added = false;
                        }
                    }
                }
                // Pieces are joined with no separator. For example, ["Hello", " World"] gives
                // "Hello World", then "hello world" after lowercasing, then "Hello world".
                String asrContent = "";
                for (String s : asrResultList) {
                    asrContent += s;
                }
                //把前面的大写变成小写，并且去掉首尾的空格
                asrContent = asrContent.toLowerCase().trim();
                //把asr的第一个字大写
                if(!asrContent.isEmpty()){
                    asrContent = asrContent.substring(0, 1).toUpperCase() + asrContent.substring(1);
                }
                this.reporter.asrContent = asrContent;
                // onRecognized comes before onASRCompletion, and both run on this worker thread.
                callback.onRecognized(asrContent);
                callback.onASRCompletion();

                // 保存录音数据
                Thread saveRecordThread = new Thread(this::saveRecordFile);
                saveRecordThread.start();
            } catch (Throwable e) {
                callback.onASRError(e);
            }
        });

        //音频处理线程并发启动
        recognizeThread.start();
    }

    //停止录音，但是还是可以传入数据给recognizer，直到queue中的数据全部用完
    public void stopRecognition() {
        // Does not wait for the worker. Chunks still in the queue are processed, and the callbacks
        // fire later from the worker thread.
        this.isRecording = false;
        //结束时开始计算时间
        this.reporter.startTimeStamp = System.currentTimeMillis();
    }


    /**
     * Builds the detector from one model file path. It has to run before a session starts, or the
     * session reports "VAD model not loaded".
     */
    public void initVAD(String vadModelFile) {
        VadModelConfig vadConfig = VadModelConfig.getVadModelConfig(vadModelFile);
        this.vadModel = new Vad(null, vadConfig);
        Log.d(TAG, "VAD model initiated");
    }

    /**
     * Frees the native detector and clears the field; a second call finds null and only logs.
     */
    public void deleteVAD() throws Throwable {
        if (this.vadModel != null) {
            this.vadModel.release();
            this.vadModel = null;
        }
        Log.d(TAG, "VAD model removed");
    }

    //可重复调用初始化，但是同一个语言对应的模型只有一个
    public synchronized void enableLang(String lang, String modelDir) throws Throwable {
        OfflineRecognizer asrModel = modelMap.get(lang);
        if (asrModel != null) {
            asrModel.release();
        }
        asrModel = initAsrModel(modelDir);
        modelMap.put(lang, asrModel);
        Log.d(TAG, "ASR model " + lang + " initiated.");
    }

    /**
     * A lang that was never enabled only logs; remove on a missing key changes nothing.
     */
    public synchronized void disableLang(String lang) throws Throwable {
        OfflineRecognizer asrModel = modelMap.get(lang);
        if (asrModel != null) {
            asrModel.release();
        }
        modelMap.remove(lang);
        Log.d(TAG, "ASR model " + lang + " released.");
    }

    /**
     * Returns a new array of the enabled language keys. Its order follows HashMap iteration and is
     * not specified.
     */
    public String[] getEnabledLangs() {
        if (this.modelMap == null || this.modelMap.isEmpty()) {
            return new String[0];
        }
        Set<String> keys = this.modelMap.keySet();
        return keys.toArray(new String[0]);
    }

    /**
     * Returns the live map, not a copy. The next createService reload swaps in a different map,
     * and references held by callers stay on the old one.
     */
    public Map<String, Object> getModelMetaData() {
        return this.modelMetaData;
    }

    /**
     * Every file name is joined to baseDir with "/". modelingUnit and bpeModel are applied only
     * when non-empty; isEmpty is called on them, so null for either throws NullPointerException.
     */
    private OfflineModelConfig getOfflineWhisperModelConfig(String baseDir, String encoder, String decoder, String tokensFile,
                                                            String lang, String task, int tailPaddings,
                                                            String modelingUnit, String bpeModel, String modelType) {
        OfflineWhisperModelConfig whisper = new OfflineWhisperModelConfig(baseDir + "/" + encoder,
                baseDir + "/" + decoder);
        whisper.language = lang;
        whisper.task = task;
        whisper.tailPaddings = tailPaddings;
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.tokens = baseDir + "/" + tokensFile;
        modelConfig.whisper = whisper;
        modelConfig.modelType = modelType;
        if (!modelingUnit.isEmpty()) {
            modelConfig.modelingUnit = modelingUnit;
        }
        if (!bpeModel.isEmpty()) {
            modelConfig.bpeVocab = baseDir + "/" + bpeModel;
        }
        return modelConfig;
    }

    /**
     * SenseVoice needs a single model file plus the language and inverse-text-normalization flag.
     * Tokens, modeling unit and BPE vocabulary follow the same rules as the other builders.
     */
    private OfflineModelConfig getOfflineSenseVoiceModelConfig(String baseDir, String model, String language,
                                                               boolean useInverse, String tokensFile,
                                                               String modelingUnit, String bpeModel, String modelType) {
        OfflineSenseVoiceModelConfig senseVoice = new OfflineSenseVoiceModelConfig();
        senseVoice.model = baseDir + "/" + model;
        senseVoice.language = language;
        senseVoice.useInverseTextNormalization = useInverse;
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.senseVoice = senseVoice;
        modelConfig.tokens = baseDir + "/" + tokensFile;
        modelConfig.modelType = modelType;
        if (!modelingUnit.isEmpty()) {
            modelConfig.modelingUnit = modelingUnit;
        }
        if (!bpeModel.isEmpty()) {
            modelConfig.bpeVocab = baseDir + "/" + bpeModel;
        }
        return modelConfig;
    }

    /**
     * A transducer needs three files, encoder, decoder and joiner, each resolved against baseDir.
     */
    private OfflineModelConfig getOfflineTransducerModelConfig(String baseDir, String encoder, String decoder,
                                                               String joiner, String tokensFile,
                                                               String modelingUnit, String bpeModel, String modelType) {
        OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
        transducer.encoder = baseDir + "/" + encoder;
        transducer.decoder = baseDir + "/" + decoder;
        transducer.joiner = baseDir + "/" + joiner;
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.transducer = transducer;
        modelConfig.tokens = baseDir + "/" + tokensFile;
        modelConfig.modelType = modelType;
        if (!modelingUnit.isEmpty()) {
            modelConfig.modelingUnit = modelingUnit;
        }
        if (!bpeModel.isEmpty()) {
            modelConfig.bpeVocab = baseDir + "/" + bpeModel;
        }
        return modelConfig;
    }

    /**
     * A paraformer needs only its one model file besides tokens.
     */
    private OfflineModelConfig getOfflineParaformerModelConfig(String baseDir, String model, String tokensFile,
                                                               String modelingUnit, String bpeModel, String modelType) {
        OfflineParaformerModelConfig paraformer = new OfflineParaformerModelConfig();
        paraformer.model = baseDir + "/" + model;
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.paraformer = paraformer;
        modelConfig.tokens = baseDir + "/" + tokensFile;
        modelConfig.modelType = modelType;
        if (!modelingUnit.isEmpty()) {
            modelConfig.modelingUnit = modelingUnit;
        }
        if (!bpeModel.isEmpty()) {
            modelConfig.bpeVocab = baseDir + "/" + bpeModel;
        }
        return modelConfig;
    }

    /**
     * Moonshine needs four files. Argument order is encoder, preprocessor, uncached decoder,
     * cached decoder, which differs from the order the fields are assigned.
     */
    private OfflineModelConfig getOfflineMoonshineModelConfig(String baseDir, String encoder, String preprocessor,
                                                              String uncachedDecoder, String cachedDecoder,
                                                              String tokensFile, String modelingUnit,
                                                              String bpeModel, String modelType) {
        OfflineMoonshineModelConfig moonshine = new OfflineMoonshineModelConfig();
        moonshine.encoder = baseDir + "/" + encoder;
        moonshine.cachedDecoder = baseDir + "/" + cachedDecoder;
        moonshine.preprocessor = baseDir + "/" + preprocessor;
        moonshine.uncachedDecoder = baseDir + "/" + uncachedDecoder;
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        modelConfig.moonshine = moonshine;
        modelConfig.tokens = baseDir + "/" + tokensFile;
        modelConfig.modelType = modelType;
        if (!modelingUnit.isEmpty()) {
            modelConfig.modelingUnit = modelingUnit;
        }
        if (!bpeModel.isEmpty()) {
            modelConfig.bpeVocab = baseDir + "/" + bpeModel;
        }
        return modelConfig;
    }

    /**
     * Reads modelDir/config.json. The top-level "sherpa" object supplies the category, features,
     * tokens and decoding options, and "model_path" sits at the top level. Any required key that
     * is absent throws, from a cast, an unboxing or a method call on null, and that propagates to
     * enableLang.
     */
    private OfflineRecognizer initAsrModel(String modelDir) throws Exception {
        Map<String, Object> modelConfigMap = commonUtils.loadConfig(modelDir + "/config.json");
        Map<String, Object> sherpaModelConfig = (Map<String, Object>) modelConfigMap.get("sherpa");
        String modelCategory = (String) sherpaModelConfig.get("modelCategory");
        //'''sherpa/featureConfig/'''
        Map<String, Object> featureConfig = (Map<String, Object>) sherpaModelConfig.get("featureConfig");
        // featureDim alone has a default, 80, and is read through Number, so any numeric type
        // works. The other numbers below are cast to Double and must be parsed as Double.
        int featureDim = ((Number) featureConfig.getOrDefault("featureDim", 80)).intValue();
        // Fixed at 16000 Hz, the same rate as recordSampleRate, which is passed with every
        // waveform.
        FeatureConfig featConfig = FeatureConfig.getFeatureConfig(16000, featureDim);
        //'''sherpa/'''
        String modelPath = (String) modelConfigMap.get("model_path");
        String model_type = (String) sherpaModelConfig.get("modelType");
        String modelingUnit = (String) sherpaModelConfig.get("modelingUnit");
        String bpeVocab = (String) sherpaModelConfig.get("bpeVocab");
        String tokensFile = (String) sherpaModelConfig.get("tokens");
        //'''sherpa/recognizerConfig/'''
        Map<String, Object> recognizerConfig = (Map<String, Object>) sherpaModelConfig.get("recognizerConfig");
        String decodingMethod = (String) recognizerConfig.get("decodingMethod");
        int maxActivePaths = ((Double) recognizerConfig.get("maxActivePaths")).intValue();
        float hotwordsScore = ((Double) recognizerConfig.get("hotwordsScore")).floatValue();
        String hotwordsFile = (String) recognizerConfig.get("hotwordsFile");
        float blankPenalty = ((Double) recognizerConfig.get("blankPenalty")).floatValue();
        String ruleFsts = (String) recognizerConfig.get("ruleFsts");
        String ruleFars = (String) recognizerConfig.get("ruleFars");
        OfflineModelConfig asrModelConfig;
        // A switch on a null string throws NullPointerException before reaching default; an
        // unknown name reaches default and throws.
        switch (modelCategory) {
            case "whisper": {
                Map<String, Object> whisperConfig = (Map<String, Object>) sherpaModelConfig.get("whisper");
                String whisperEncoder = (String) whisperConfig.get("encoder");
                String whisperDecoder = (String) whisperConfig.get("decoder");
                String whisperLang = (String) whisperConfig.get("language");
                String task = (String) whisperConfig.get("task");
                int tailPaddings = ((Double) whisperConfig.get("tailPaddings")).intValue();
                asrModelConfig = getOfflineWhisperModelConfig(modelDir, whisperEncoder, whisperDecoder, tokensFile,
                        whisperLang, task, tailPaddings, modelingUnit, bpeVocab, model_type);
                break;
            }
            case "transducer": {
                Map<String, Object> transducerConfig = (Map<String, Object>) sherpaModelConfig.get("transducer");
                String transducerEncoder = (String) transducerConfig.get("encoder");
                String transducerDecoder = (String) transducerConfig.get("decoder");
                String transducerJoiner = (String) transducerConfig.get("joiner");
                asrModelConfig = getOfflineTransducerModelConfig(modelDir, transducerEncoder, transducerDecoder,
                        transducerJoiner, tokensFile, modelingUnit, bpeVocab, model_type);
                break;
            }
            case "moonshine": {
                Map<String, Object> moonshineConfig = (Map<String, Object>) sherpaModelConfig.get("moonshine");
                String moonshineEncoder = (String) moonshineConfig.get("encoder");
                String moonshineUncachedDecoder = (String) moonshineConfig.get("uncachedDecoder");
                String moonshineCachedDecoder = (String) moonshineConfig.get("cachedDecoder");
                String moonshinePreprocessor = (String) moonshineConfig.get("preprocessor");
                asrModelConfig = getOfflineMoonshineModelConfig(modelDir, moonshineEncoder, moonshinePreprocessor,
                        moonshineUncachedDecoder, moonshineCachedDecoder, tokensFile, modelingUnit, bpeVocab,
                        model_type);
                break;
            }
            case "sensevoice": {
                Map<String, Object> sensevoiceConfig = (Map<String, Object>) sherpaModelConfig.get("sensevoice");
                String sensevoiceLang = (String) sensevoiceConfig.get("language");
                // The cast unboxes a Boolean, so the JSON value must be true or false.
                boolean useInverse = (boolean) sensevoiceConfig.get("useInverseTextNormalization");
                asrModelConfig = getOfflineSenseVoiceModelConfig(modelDir, modelPath, sensevoiceLang, useInverse,
                        tokensFile, modelingUnit, bpeVocab, model_type);
                break;
            }
            case "paraformer": {
                asrModelConfig = getOfflineParaformerModelConfig(modelDir, modelPath, tokensFile, modelingUnit,
                        bpeVocab, model_type);
                break;
            }
            default:
                throw new Exception("unknown modelCategory " + modelCategory);
        }

        OfflineRecognizerConfig config = new OfflineRecognizerConfig(featConfig, asrModelConfig);
        config.blankPenalty = blankPenalty;
        config.decodingMethod = decodingMethod;
        config.maxActivePaths = maxActivePaths;
        config.hotwordsFile = hotwordsFile;
        config.hotwordsScore = hotwordsScore;
        // Comma-separated names are trimmed and prefixed with modelDir. For example, "a.far,
        // b.far" with modelDir /m becomes "/m/a.far,/m/b.far"; null or blank gives "".
        if (ruleFars != null && !ruleFars.isBlank()) {
            String[] farsList = ruleFars.split(",");
            StringBuilder farsBuilder = new StringBuilder();
            for (int i = 0; i < farsList.length; ++i) {
                if (i > 0) {
                    farsBuilder.append(",");
                }
                farsBuilder.append(modelDir).append("/").append(farsList[i].trim());
            }
            config.ruleFars = farsBuilder.toString();
        } else {
            config.ruleFars = "";
        }
        // Rule FSTs use the same join as the FARs above.
        if (ruleFsts != null && !ruleFsts.isBlank()) {
            String[] fstsList = ruleFsts.split(",");
            StringBuilder fstsBuilder = new StringBuilder();
            for (int i = 0; i < fstsList.length; ++i) {
                if (i > 0) {
                    fstsBuilder.append(",");
                }
                fstsBuilder.append(modelDir).append("/").append(fstsList[i].trim());
            }
            config.ruleFsts = fstsBuilder.toString();
        } else {
            config.ruleFsts = "";
        }
        return new OfflineRecognizer(null, config);
    }

    /**
     * The offline recognizer is used when it is non-null, and the online one is used only
     * otherwise. The result is never null: text and language start as "" and stay so when no
     * stream or result is produced. The online path never sets a language.
     */
    private Pair<String, String> generate(OfflineRecognizer offlineRecognizer,
                                          OnlineRecognizer onlineRecognizer, float[] data,
                                          int sampleRate) throws Throwable {
        String content = "";
        String lang = "";
        if (offlineRecognizer != null) {
            // A fresh stream per call means each decode sees only the data passed in.
            OfflineStream stream = offlineRecognizer.createStream();
            if (stream != null) {
                stream.acceptWaveform(data, sampleRate);
                offlineRecognizer.decode(stream);
                OfflineRecognizerResult result = offlineRecognizer.getResult(stream);
                if (result != null) {
                    content = result.text;
                    lang = result.lang;
                    stream.release();
                }
            }

        } else if (onlineRecognizer != null) {
            OnlineStream stream = onlineRecognizer.createStream();
            if (stream != null) {
                // Accept the waveform data
                stream.acceptWaveform(data, sampleRate);

                // Prepare tail padding (simulated with zeros)
                double tailPaddingDuration = 0.5; // Tail padding duration in seconds
                // For example, 0.5 s at 16000 Hz gives 8000 zero samples appended after the real
                // audio.
                int tailPaddingSize = (int) (sampleRate * tailPaddingDuration);
                float[] tailPadding = new float[tailPaddingSize]; // Initializes as zeros by default

                // Accept tail padding to simulate end-of-input
                stream.acceptWaveform(tailPadding, sampleRate);

                // Indicate that input is finished
                stream.inputFinished();

                // Decoding loop: Process while the recognizer has frames ready for decoding
                while (onlineRecognizer.isReady(stream)) {
                    onlineRecognizer.decode(stream);

                    // Retrieve the current partial recognition result
                    OnlineRecognizerResult partialResult = onlineRecognizer.getResult(stream);
                    if (partialResult != null) {
                        // Extract and log the current recognized text
                        String partialText = partialResult.text;
                        Log.d(TAG, "current result: " + partialText);
                    }
                }

                // Get the final recognition result after decoding is complete
                OnlineRecognizerResult finalResult = onlineRecognizer.getResult(stream);
                // The final result is read after the ready loop ends.
                content = finalResult.text;
                Log.d(TAG, "final result: " + content);

                // Release the stream resources after use
                stream.release();

            }
        }
        return new Pair<>(content, lang);
    }


    /**
     * Returns at once; results arrive through the callback on the worker thread. Speech is judged
     * per whole queued chunk, and one stream collects a segment's audio until enough silent chunks
     * follow. Each segment is decoded once, with no live partials.
     */
    public void startRecognition(String lang, ASRCallback callback) {
        //预缓冲最多保存的数据块个数
        int preBufferLimit = 5;
        //连续n个静音数据块就认为是一个分割点
        int maxSilenceCount = 4;
        //音频从启动到结束都在线程内
        Thread recognizeThread = new Thread(() -> {
            //复位watcher中的后台切换次数
            watcher.resetBackgroundSwitchCount();
            //复位reporter的状态
            this.reporter.asrContent = "";
            this.reporter.translateResult = "";
            this.reporter.from = "";
            this.reporter.to = "";
            this.reporter.fromExpId = "";
            this.reporter.toExpId = "";
            this.reporter.startTimeStamp = 0L;
            this.reporter.endTimeStamp = 0L;
            this.reporter.recordWavPath = "";
            this.reporter.ttsWavPath = "";
            //临时保存识别结果
            List<String> asrResultList = new ArrayList<>();
            synchronized (listMutex) {
                this.recordAllSamples.clear();
            }
            this.asr_queue.clear();
            this.isRecording = true;
            // Get the recognizer
            OfflineRecognizer recognizer = modelMap.get(lang);
            if (recognizer == null) {
                this.isRecording = false;
                callback.onASRError(new Exception("ASR model for " + lang + " not loaded"));
                return;
            }
            if (vadModel == null) {
                this.isRecording = false;
                callback.onASRError(new Exception("VAD model not loaded"));
                return;
            }
            //根据语言查找exp-id
            String fromExpId = "";
            // A language with no metadata entry gives an empty expId.
            Map<String, String> modelInfo = (Map<String, String>) this.modelMetaData.getOrDefault(lang, new HashMap<String, String>());
            fromExpId = modelInfo.getOrDefault("expId", "");
            this.reporter.fromExpId = fromExpId;

            try {
                // Reset vad model
                this.vadModel.reset();

                // silenceCounter counts consecutive silent chunks since the last speech chunk;
                // validCounter counts speech chunks in the current segment.
                int silenceCounter = 0;
                int validCounter = 0;
                // True from the first speech chunk of a segment until it is decoded; while it is
                // true every chunk, silent or not, goes into the stream.
                boolean canAddData = false;
                LinkedList<float[]> preBufferQueue = new LinkedList<>();
                //Initiate recognition stream
                OfflineStream asrStream = recognizer.createStream();
                while (this.isRecording || !this.asr_queue.isEmpty()) {
                    float[] s = this.asr_queue.poll(20, TimeUnit.MILLISECONDS);
                    //最多等待20ms, 没有数据时返回null
                    if (s == null) continue;
                    if (s.length == 0) continue;
                    //添加到全部数据中
                    synchronized (listMutex){
                        this.recordAllSamples.add(s);
                    }
                    //送入VAD检测
                    this.vadModel.acceptWaveform(s);
                    // Detection is checked once per whole chunk, so the chunk size sets how fine
                    // the counters are.
                    boolean isSpeechDetected = this.vadModel.isSpeechDetected();
                    if (!isSpeechDetected) {
                        if (!canAddData) {
                            if (preBufferQueue.size() >= preBufferLimit) {
                                // With five silent chunks already held, a sixth drops the oldest,
                                // so the window always holds the latest five.
                                preBufferQueue.poll(); // 移除最早的数据
                            }
                            preBufferQueue.offer(s);
                        }
                        silenceCounter += 1;
                    } else {
                        if (!canAddData) {
                            // The buffered silence is flushed before the current chunk is added
                            // below, which keeps the stream in time order.
                            canAddData = true;
                            // 将缓冲的数据添加到 asrStream
                            while (!preBufferQueue.isEmpty()) {
                                asrStream.acceptWaveform(preBufferQueue.poll(), this.recordSampleRate);
                            }
                        }
                        validCounter += 1;
                        //出现有效语音时清零静音计数器
                        silenceCounter = 0;
                    }

                    //只有录入了有效数据时才执行
                    if (canAddData) {
                        asrStream.acceptWaveform(s, this.recordSampleRate);
                    }
                    // 判断是否达到分割点
                    if (silenceCounter >= maxSilenceCount && validCounter > 1) {
                        //完成语音识别后就把vadModel清空
                        this.vadModel.clear();
                        // Reached when at least four silent chunks follow at least two speech
                        // chunks. For example, speech, speech and four silences split on the
                        // fourth silence. A lone speech chunk followed by silence does not split,
                        // and the stream stays open until more speech arrives.
                        recognizer.decode(asrStream);
                        OfflineRecognizerResult result = recognizer.getResult(asrStream);
                        // 识别语音
                        String detectedContent = result != null ? result.text : "";
                        String detectedLang = result != null ? result.lang : "";
                        Log.d(TAG, "content: " + detectedContent + "; lang: " + detectedLang);
                        // Empty results are dropped, so silent splits add nothing to the text.
                        if (!detectedContent.isEmpty()) {
                            asrResultList.add(detectedContent);
                        }
                        // 释放当前录入流
                        asrStream.release();
                        // 释放后重新创建流
                        asrStream = recognizer.createStream();
                        // 重置所有状态
                        canAddData = false;
                        // Reset together with canAddData, so the next segment starts with
                        // pre-buffering again.
                        silenceCounter = 0;
                        validCounter = 0;
                        preBufferQueue.clear();
                    }
                }
                // 判断是否需要完成最后的识别
                if (canAddData) {
                    //完成语音识别后就把vadModel清空
                    this.vadModel.clear();
                    // Reached when the queue is drained while a segment is still open, so speech
                    // cut off by stopRecognition is still decoded.
                    recognizer.decode(asrStream);
                    OfflineRecognizerResult result = recognizer.getResult(asrStream);
                    // 识别语音
                    String detectedContent = result != null ? result.text : "";
                    String detectedLang = result != null ? result.lang : "";
                    Log.d(TAG, "content: " + detectedContent + "; lang: " + detectedLang);
                    if (!detectedContent.isEmpty()) {
                        asrResultList.add(detectedContent);
                    }
                }
                // 释放当前流
                asrStream.release();
                // The stream released just above is not replaced here.
                preBufferQueue.clear();
                // Joined and recased the same way as in startRecognition_weike.
                String asrContent = "";
                for (String s : asrResultList) {
                    asrContent += s;
                }
                //把前面的大写变成小写，并且去掉首尾的空格
                asrContent = asrContent.toLowerCase().trim();
                //把asr的第一个字大写
                if(!asrContent.isEmpty()){
                    asrContent = asrContent.substring(0, 1).toUpperCase() + asrContent.substring(1);
                }
                this.reporter.asrContent = asrContent;
                callback.onRecognized(asrContent);
                callback.onASRCompletion();

                // 保存录音数据
                Thread saveRecordThread = new Thread(this::saveRecordFile);
                saveRecordThread.start();
            } catch (Throwable e) {
                callback.onASRError(e);
            }
        });

        //音频处理线程并发启动
        recognizeThread.start();
    }

    /**
     * Names the file encode_<random UUID>.wav inside oneClickTrans under the external files
     * directory. Only IOException is caught; on that path recordWavPath keeps the "" set at
     * session start.
     */
    private void saveRecordFile() {
        //随机产生文件名称
        String recordWavFile = "encode_" + UUID.randomUUID().toString() + ".wav";
        //构建文件夹路径和文件路径
        File storageDir = new File(this.appContext.getExternalFilesDir(null), "oneClickTrans");
        //确认文件夹存在
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File recordFilePath = new File(storageDir, recordWavFile);
        try {
            ArrayList<float[]> snapshot;
            synchronized (listMutex) {
                // The ArrayList copy is shallow: it copies the list of chunk references, not the
                // sample arrays, and it lets merging run outside the lock.
                snapshot = new ArrayList<>(recordAllSamples);
            }
            float[] pcmData = commonUtils.mergeFloatList(snapshot);
            // The merged samples are written at recordSampleRate, the same 16000 Hz the recognizer
            // was given.
            commonUtils.saveAsWav(pcmData, recordFilePath, this.recordSampleRate);
            //保存录音文件成功后更新reporter
            reporter.recordWavPath = recordFilePath.getAbsolutePath();
            Log.d(TAG, recordWavFile + " saved");
        } catch (IOException e) {
            Log.e(TAG, "Failed to save recordFile");
        }
    }
}
