/*
 * Manages offline language packages. It fetches the server's pack list with an authenticated POST,
 * downloads each pack's files with resumable HTTP range requests, unzips them, and records their
 * directories and MD5s in three JSON metadata files (ASR, TTS, translate), each guarded by its own
 * lock. A single scheduled thread polls every 60 seconds and re-downloads packs whose server MD5
 * differs from the local record. User downloads, deletes and stop requests coordinate with that
 * thread through volatile flags and a delete generation counter. The keys of the TTS metadata file
 * serve as the list of downloaded languages, and callers obtain the one shared instance through
 * createService, which also starts polling.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ModelService {
    public static final String SDK_VERSION = "1.4";
    private static final String TAG = "ModelService";
    /**
     * Volatile so the unsynchronized first check in createService sees a fully constructed
     * instance.
     */
    private static volatile ModelService instance;
    /**
     * A single thread, so polling cycles never overlap each other; each runs
     * updateDownloadedPackages to completion before the next delay starts.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Holds the application context rather than the caller's context, because this singleton lives
     * as long as the process.
     */
    private Context appContext;
    /**
     * Chooses which model-info endpoint getModelInfo posts to. It is fixed by the first
     * createService call, because later calls reuse the existing instance.
     */
    private boolean isDomestic = true;
    /**
     * Kept only so disableUpdate can cancel the repeating poll.
     */
    private ScheduledFuture<?> pollingTask;
    /**
     * True for the duration of downloadLangPackage. The polling task skips a whole cycle when it
     * sees this at the start, but a cycle already running is not interrupted.
     */
    private volatile boolean userDownloadInProgress = false;
    // Incremented on every deleteLangPackage call so running updates can detect a delete.
    private volatile int deleteGeneration = 0;
    /**
     * Set by stopDownload and reset at the start of each downloadLangPackage call, so a stop
     * issued before a download begins has no effect on it. downloadLangHelper checks it before
     * each file and after a failed transfer.
     */
    private volatile boolean userDownloadStopRequested = false;
    // Only set during user-initiated download/update (isUserDownload=true); null during polling.
    private volatile Call activeUserDownloadCall = null;

    /**
     * Default endpoint when isDomestic is true; getModelInfo lets the system property
     * oneClickTranslate.modelInfoUrl override either endpoint.
     */
    private static final String DOMESTIC_MODEL_INFO_URL = "https://models-domestic.example/ai/api/v1/translate/ab/offline-packs";
    private static final String OVERSEAS_MODEL_INFO_URL = "https://models-overseas.example/ai/api/v1/translate/ab/offline-packs";
    private static final String BASIC_AUTH_CREDENTIALS = "YOUR_USERNAME:YOUR_PASSWORD";
    /**
     * Encoded once at class load; NO_WRAP keeps the Base64 output on one line so it can go into a
     * single Authorization header value.
     */
    private static final String ENCODED_CREDENTIALS = Base64.encodeToString(BASIC_AUTH_CREDENTIALS.getBytes(), Base64.NO_WRAP);
    /**
     * Shared by the model-info request and every file download. The read timeout limits each wait
     * between reads, not the whole transfer, so a large file can take longer than 15 seconds
     * overall.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();


    /**
     * The constructor starts polling at once, so the first update check runs on the scheduler
     * thread with zero delay, right after the first createService call.
     */
    private ModelService(Context context, boolean isDomestic) {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        appContext = context.getApplicationContext();
        this.isDomestic = isDomestic;
        startPolling();
    }

    /**
     * Double-checked locking: only the first call builds the instance, and later calls return it
     * with their context and isDomestic ignored.
     */
    public static ModelService createService(Context context, boolean isDomestic) {
        if (instance == null) {
            synchronized (ModelService.class) {
                if (instance == null) {
                    instance = new ModelService(context, isDomestic);
                }
            }
        }
        return instance;
    }

    /**
     * scheduleWithFixedDelay measures the 60 seconds from the end of one run. The catch inside the
     * task matters because a task that throws would have all its later runs suppressed by the
     * executor.
     */
    private void startPolling() {
        // Polls immediately, then with a fixed delay of 60 seconds between runs
        pollingTask = scheduler.scheduleWithFixedDelay(() -> {
            try {
                updateDownloadedPackages();
            } catch (Exception e) {
                Log.e(TAG, "Polling error", e);
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a cycle that is already running finish. startPolling is called only from
     * the constructor, so polling cannot be restarted on this instance.
     */
    public void disableUpdate() {
        if (pollingTask != null && !pollingTask.isCancelled()) {
            pollingTask.cancel(false);
            Log.d(TAG, "disableUpdate: polling task cancelled");
        }
    }

    /**
     * The flag is set before the call is cancelled, so when the cancelled transfer fails,
     * downloadLangHelper already sees a stop and returns without reporting an error. The field is
     * copied to a local so it cannot become null between the check and cancel().
     */
    public void stopDownload() {
        userDownloadStopRequested = true;
        Call call = activeUserDownloadCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Returns the keys of the TTS metadata map, or an empty array when that file does not exist
     * yet. The read is done under the TTS lock so it does not interleave with a writer.
     */
    public String[] getAllDownloadedPackages() throws Exception {
        File metaDataFile = new File(appContext.getExternalFilesDir(null), "oneClickTrans/" + TTSService.metaDataFile);
        if (!metaDataFile.exists()) {
            return new String[0];
        }
        Map<String, Object> metaData;
        synchronized (TTSService.metaDataLock) {
            metaData = commonUtils.loadConfig(metaDataFile.getAbsolutePath());
        }
        return metaData.keySet().toArray(new String[0]);
    }

    /**
     * Synchronized with deleteLangPackage, so a user download and a delete on this instance never
     * run at once. It returns true when every file of the language's pack is either already
     * current or downloaded and saved, and the in-progress flag is cleared in finally on every
     * path.
     */
    public synchronized boolean downloadLangPackage(String lang, downloadCallback callback) {
        userDownloadInProgress = true;
        userDownloadStopRequested = false;
        try {
            if (!commonUtils.isNetworkAvailable(appContext)) {
                Log.d(TAG, "No internet to download models");
                callback.onDownloadError(new Exception("No internet to download models"));
                return false;
            }
            File baseDir = new File(appContext.getExternalFilesDir(null), "oneClickTrans");
            Map<String, Object> asrMetaData = new HashMap<>();
            Map<String, Object> ttsMetaData = new HashMap<>();
            Map<String, Object> transMetaData = new HashMap<>();
            // 1. get current meta data
            try {
                synchronized (ASRService.metaDataLock) {
                    asrMetaData = commonUtils.loadConfig(new File(baseDir, ASRService.metaDataFile).getAbsolutePath());
                }
                synchronized (TTSService.metaDataLock) {
                    ttsMetaData = commonUtils.loadConfig(new File(baseDir, TTSService.metaDataFile).getAbsolutePath());
                }
                synchronized (TranslateService.metaDataLock) {
                    transMetaData = commonUtils.loadConfig(new File(baseDir, TranslateService.metaDataFile).getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 2. get server meta data
            Map<String, Object> modelInfo = getModelInfo();
            // An empty map covers HTTP errors, IO failures and a missing data field alike, all
            // reported to the caller with the same no-internet message.
            if (modelInfo.isEmpty()) {
                Log.e(TAG, "downloadLang: getModelInfo returned empty");
                callback.onDownloadError(new Exception("No internet to download models"));
                return false;
            }
            // 3. download in ordering and replace it in meta data
            return downloadLangHelper(asrMetaData, transMetaData, ttsMetaData, modelInfo, lang, false, true, 0, callback);
        } finally {
            userDownloadInProgress = false;
        }
    }

    /**
     * Increments the generation first, so an update the polling thread is running notices the
     * delete at its next check and rolls back. Each of the three metadata files is handled on its
     * own thread, and the latch blocks until all three have counted down. Failures are only
     * logged, and an interrupt ends the wait early while the threads carry on.
     */
    public synchronized void deleteLangPackage(String lang) {
        deleteGeneration++;
        File baseDir = new File(appContext.getExternalFilesDir(null), "oneClickTrans");
        // One Gson instance is shared by the three threads; Gson instances are thread-safe.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // 3-thread concurrent deletion, one per meta data file
        CountDownLatch latch = new CountDownLatch(3);
        new Thread(() -> {
            try {
                this.removeFromMetaData(new File(baseDir, ASRService.metaDataFile), ASRService.metaDataLock, lang, gson);
            } catch (Exception e) {
                Log.e(TAG, "deleteLangPackage ASR failed", e);
            } finally {
                latch.countDown();
            }
        }).start();
        new Thread(() -> {
            try {
                this.removeFromMetaData(new File(baseDir, TTSService.metaDataFile), TTSService.metaDataLock, lang, gson);
            } catch (Exception e) {
                Log.e(TAG, "deleteLangPackage TTS failed", e);
            } finally {
                latch.countDown();
            }
        }).start();
        new Thread(() -> {
            try {
                this.removeFromMetaData(new File(baseDir, TranslateService.metaDataFile), TranslateService.metaDataLock, lang, gson);
            } catch (Exception e) {
                Log.e(TAG, "deleteLangPackage Translate failed", e);
            } finally {
                latch.countDown();
            }
        }).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // map supported lang to packageSize
    public Map<String, Map<String, Object>> getSupportedLangs() {
        // Sizes include every file of the pack, vad too, unlike the progress total in
        // downloadLangHelper. If two packs name the same modelLanguage, the later one replaces the
        // earlier one in the result.
        Map<String, Object> modelInfo = getModelInfo();
        if (modelInfo.isEmpty()) {
            Log.e(TAG, "getSupportedLangs: getModelInfo returned empty, cannot get supported langs");
            return new HashMap<>();
        }
        Object packsObj = modelInfo.get("packs");
        if (!(packsObj instanceof List)) {
            Log.e(TAG, "getSupportedLangs: 'packs' field missing or not a list");
            return new HashMap<>();
        }
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> pack : (List<Map<String, Object>>) packsObj) {
            Object modelLanguage = pack.get("modelLanguage");
            if (!(modelLanguage instanceof String)) continue;
            String lang = (String) modelLanguage;
            long totalBytes = 0L;
            Object fileListObj = pack.get("aiOfflineFileList");
            if (fileListObj instanceof List) {
                for (Map<String, Object> fileEntry : (List<Map<String, Object>>) fileListObj) {
                    Object fileSize = fileEntry.get("fileSize");
                    if (fileSize instanceof Number) {
                        totalBytes += ((Number) fileSize).longValue();
                    }
                }
            }
            // Bytes to mebibytes in float arithmetic; for example, files of 41943040 and 10485760
            // bytes give 52428800 / 1048576 = 50.0.
            float packageSizeMB = totalBytes / (1024f * 1024f);
            Map<String, Object> langInfo = new HashMap<>();
            langInfo.put("packageSize", packageSizeMB);
            result.put(lang, langInfo);
        }
        return result;
    }

    // map downloaded lang to true/false
    public Map<String, Boolean> checkUpdate() throws Exception {
        File baseDir = new File(appContext.getExternalFilesDir(null), "oneClickTrans");
        // Only the TTS file's existence is checked, because its keys define which languages are
        // downloaded; the ASR and translate files are loaded without this check.
        if (!new File(baseDir, TTSService.metaDataFile).exists()) {
            Log.d(TAG, "No downloaded langs, skip check");
            return new HashMap<>();
        }
        // 1. get current meta data
        Map<String, Object> asrMetaData;
        synchronized (ASRService.metaDataLock) {
            asrMetaData = commonUtils.loadConfig(new File(baseDir, ASRService.metaDataFile).getAbsolutePath());
        }
        Map<String, Object> ttsMetaData;
        synchronized (TTSService.metaDataLock) {
            ttsMetaData = commonUtils.loadConfig(new File(baseDir, TTSService.metaDataFile).getAbsolutePath());
        }
        Map<String, Object> transMetaData;
        synchronized (TranslateService.metaDataLock) {
            transMetaData = commonUtils.loadConfig(new File(baseDir, TranslateService.metaDataFile).getAbsolutePath());
        }
        // 2. get server meta data
        Map<String, Object> modelInfo = getModelInfo();
        if (modelInfo.isEmpty()) {
            Log.e(TAG, "checkUpdate: getModelInfo failed, skip update check");
            return new HashMap<>();
        }
        return checkUpdateHelper(asrMetaData, transMetaData, ttsMetaData, modelInfo);
    }

    // Called by the polling task; downloads any available updates.
    private void updateDownloadedPackages() throws Exception {
        if (!commonUtils.isNetworkAvailable(appContext)) {
            Log.d(TAG, "No internet to update downloaded models");
            return;
        }
        if (userDownloadInProgress) {
            Log.d(TAG, "updateDownloadedPackages: user download in progress, skipping this cycle");
            return;
        }
        File baseDir = new File(appContext.getExternalFilesDir(null), "oneClickTrans");
        if (!new File(baseDir, TTSService.metaDataFile).exists()) {
            Log.d(TAG, "updateDownloadedPackages: no downloaded packages, skip");
            return;
        }
        // 1. get current meta data
        Map<String, Object> asrMetaData;
        synchronized (ASRService.metaDataLock) {
            asrMetaData = commonUtils.loadConfig(new File(baseDir, ASRService.metaDataFile).getAbsolutePath());
        }
        Map<String, Object> ttsMetaData;
        synchronized (TTSService.metaDataLock) {
            ttsMetaData = commonUtils.loadConfig(new File(baseDir, TTSService.metaDataFile).getAbsolutePath());
        }
        Map<String, Object> transMetaData;
        synchronized (TranslateService.metaDataLock) {
            transMetaData = commonUtils.loadConfig(new File(baseDir, TranslateService.metaDataFile).getAbsolutePath());
        }
        // 2. get server meta data
        Map<String, Object> modelInfo = getModelInfo();
        if (modelInfo.isEmpty()) {
            Log.e(TAG, "updateDownloadedPackages: getModelInfo failed, skip");
            return;
        }
        // 3. compare fileMd5 for each downloaded lang
        Map<String, Boolean> updateMap = checkUpdateHelper(asrMetaData, transMetaData, ttsMetaData, modelInfo);
        if (updateMap.isEmpty()) {
            Log.d(TAG, "updateDownloadedPackages: nothing to update");
            return;
        }
        // 4. download updated packages
        // Capture the generation after modelInfo is fetched, so deletes that happen
        // during the download are detected and abort the update.
        int genAtStart = deleteGeneration;
        // Polling has no user callback: errors and completion are only logged.
        downloadCallback pollingCallback = new downloadCallback() {
            @Override
            public void onDownloadError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onProgress(double percentage) {
            }

            @Override
            public void onDownloadCompletion() {
                Log.d(TAG, "update package completed");
            }
        };
        // The same metadata maps are passed for every language and downloadLangHelper updates them
        // in place. After one language refreshes the shared vad entry, the next language sees a
        // matching MD5 and skips vad.
        for (Map.Entry<String, Boolean> entry : updateMap.entrySet()) {
            if (!entry.getValue()) continue;
            String lang = entry.getKey();
            Log.d(TAG, "updateDownloadedPackages: updating lang=" + lang);
            // A failure for one language is logged and the loop moves on. After a delete, the
            // generation stays changed, so every remaining language also returns false at its
            // first check.
            boolean success = downloadLangHelper(asrMetaData, transMetaData, ttsMetaData, modelInfo, lang, true, false, genAtStart, pollingCallback);
            if (!success) {
                Log.e(TAG, "updateDownloadedPackages: failed to update lang=" + lang);
            }
        }
    }

    /**
     * Reads, removes and rewrites the entry under the file's lock, then deletes both directories
     * outside the lock to keep the lock held briefly. A missing file or key returns without
     * change, and a failed write is only logged while the directories are still removed. The
     * shared vad entry in the ASR file is left in place unless lang itself is "vad".
     */
    private void removeFromMetaData(File metaDataFile, Object lock, String lang, Gson gson) throws Exception {
        if (!metaDataFile.exists()) return;
        String currentDir;
        String lastUsedDir;
        synchronized (lock) {
            Map<String, Object> metaData = commonUtils.loadConfig(metaDataFile.getAbsolutePath());
            if (!metaData.containsKey(lang)) return;
            Map<String, Object> langInfo = (Map<String, Object>) metaData.get(lang);
            currentDir = (String) langInfo.get("currentDir");
            lastUsedDir = (String) langInfo.get("lastUsedDir");
            metaData.remove(lang);
            try (FileWriter writer = new FileWriter(metaDataFile, false)) {
                gson.toJson(metaData, writer);
            } catch (IOException e) {
                Log.e(TAG, "deleteLangPackage: failed to write " + metaDataFile.getName(), e);
            }
        }
        // Fresh downloads store lastUsedDir as an empty string, so the blank check keeps new
        // File("") from being passed to deleteDirectory.
        if (currentDir != null && !currentDir.isBlank()) {
            commonUtils.deleteDirectory(new File(currentDir));
        }
        if (lastUsedDir != null && !lastUsedDir.isBlank()) {
            commonUtils.deleteDirectory(new File(lastUsedDir));
        }
    }

    // Writes one entry over what is on disk now: another download may have saved the file since this one read it.
    private void putInMetaData(File metaFile, Object lock, String metaKey, Map<String, Object> langInfo, Gson gson) {
        // The parent directory is created first so the writer can open the file on the first
        // download. An IOException during load or write is only logged, leaving the previous file
        // content or a partly written file.
        synchronized (lock) {
            File parent = metaFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try {
                Map<String, Object> metaData = metaFile.exists() ? commonUtils.loadConfig(metaFile.getAbsolutePath()) : new HashMap<>();
                metaData.put(metaKey, langInfo);
                try (FileWriter writer = new FileWriter(metaFile, false)) {
                    gson.toJson(metaData, writer);
                }
            } catch (IOException e) {
                Log.e(TAG, "downloadLangHelper: failed to save " + metaFile.getName(), e);
            }
        }
    }

    /**
     * Posts the Android ID and SDK_VERSION as JSON with Basic authentication, blocking the calling
     * thread. It returns the response's data object, or an empty map on a non-2xx status, an
     * IOException, or a data field that is not an object.
     */
    private Map<String, Object> getModelInfo() {
        String deviceId = Settings.Secure.getString(
                appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        Log.d(TAG, "device Id: " + deviceId);
        Map<String, String> bodyMap = new HashMap<>();
        bodyMap.put("deviceId", deviceId);
        bodyMap.put("sdkVersion", SDK_VERSION);
        String bodyJson = new Gson().toJson(bodyMap);
        RequestBody requestBody = RequestBody.create(
                bodyJson,
                MediaType.parse("application/json"));
        // The system property, when set, wins over both built-in endpoints.
        String model_info_url = System.getProperty("oneClickTranslate.modelInfoUrl", isDomestic ? DOMESTIC_MODEL_INFO_URL : OVERSEAS_MODEL_INFO_URL);
        Request request = new Request.Builder()
                .url(model_info_url)
                .addHeader("Authorization", "Basic " + ENCODED_CREDENTIALS)
                .post(requestBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "getModelInfo request failed: HTTP " + response.code() + " " + response.message());
                return new HashMap<>();
            }
            String respBody = response.body() != null ? response.body().string() : "";
            // A TypeToken is needed so Gson produces a Map of String to Object; nested objects
            // come back as maps and arrays as lists, which the casts below depend on.
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> respMap = new Gson().fromJson(respBody, type);
            Object data = respMap.get("data");
            if (data instanceof Map) {
                return (Map<String, Object>) data;
            }
            Log.e(TAG, "getModelInfo: 'data' field missing or unexpected type in response: " + respBody);
            return new HashMap<>();
        } catch (IOException e) {
            Log.e(TAG, "getModelInfo request failed: " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * For each language in the TTS metadata, this uses the first pack with a matching
     * modelLanguage and stops at the first file whose server MD5 differs from the local one. A
     * missing local entry, or an unknown modelType, leaves localMD5 null and so counts as a
     * mismatch. Languages without a pack are left out of the result, and a pack without a file
     * list maps to false. Example: a local tts fileMd5 "a1" against a remote "b2" gives true.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Boolean> checkUpdateHelper(Map<String, Object> asrMetaData,
                                                   Map<String, Object> transMetaData,
                                                   Map<String, Object> ttsMetaData,
                                                   Map<String, Object> modelInfo) {
        // Skip update check if server returned a fallback response
        Map<String, Object> metaDataField = (Map<String, Object>) modelInfo.get("metaData");
        if (metaDataField != null && Boolean.TRUE.equals(metaDataField.get("isFallback"))) {
            Log.d(TAG, "checkUpdate: isFallback=true, skip update check");
            return new HashMap<>();
        }
        Object packsObj = modelInfo.get("packs");
        if (!(packsObj instanceof List)) {
            Log.e(TAG, "checkUpdate: 'packs' field missing or not a list");
            return new HashMap<>();
        }
        List<Map<String, Object>> packs = (List<Map<String, Object>>) packsObj;
        // compare downloaded lang's MD5 between server and local along with modelType, if not same, need update
        String[] downloadedLangs = ttsMetaData.keySet().toArray(new String[0]);
        Map<String, Boolean> result = new HashMap<>();
        for (String lang : downloadedLangs) {
            // 1. find matching pack
            Map<String, Object> targetPack = null;
            for (Map<String, Object> pack : packs) {
                if (lang.equals(pack.get("modelLanguage"))) {
                    targetPack = pack;
                    break;
                }
            }
            if (targetPack == null) {
                Log.d(TAG, "checkUpdate: no pack found for lang=" + lang + ", skip");
                continue;
            }
            // 2. compare fileMd5 per modelType
            Object fileListObj = targetPack.get("aiOfflineFileList");
            if (!(fileListObj instanceof List)) {
                result.put(lang, false);
                continue;
            }
            List<Map<String, Object>> fileList = (List<Map<String, Object>>) fileListObj;
            boolean needsUpdate = false;
            for (Map<String, Object> fileEntry : fileList) {
                String modelType = (String) fileEntry.get("modelType");
                String remoteMD5 = (String) fileEntry.get("fileMd5");
                if (remoteMD5 == null || modelType == null) continue;
                String localMD5 = null;
                switch (modelType) {
                    case "asr": {
                        Map<String, Object> info = (Map<String, Object>) asrMetaData.get(lang);
                        if (info != null) localMD5 = (String) info.get("fileMd5");
                        break;
                    }
                    case "tts": {
                        Map<String, Object> info = (Map<String, Object>) ttsMetaData.get(lang);
                        if (info != null) localMD5 = (String) info.get("fileMd5");
                        break;
                    }
                    case "translate": {
                        Map<String, Object> info = (Map<String, Object>) transMetaData.get(lang);
                        if (info != null) localMD5 = (String) info.get("fileMd5");
                        break;
                    }
                    // VAD is stored once under the key "vad" in the ASR metadata and shared by all
                    // languages, so every pack's vad file is compared against that single entry.
                    case "vad": {
                        Map<String, Object> info = (Map<String, Object>) asrMetaData.get("vad");
                        if (info != null) localMD5 = (String) info.get("fileMd5");
                        break;
                    }
                    default:
                        Log.w(TAG, "checkUpdate: unknown modelType=" + modelType);
                        break;
                }
                if (!remoteMD5.equals(localMD5)) {
                    needsUpdate = true;
                    Log.d(TAG, "checkUpdate: lang=" + lang + " modelType=" + modelType + " MD5 mismatch, needs update");
                    break;
                }
            }
            result.put(lang, needsUpdate);
        }
        return result;
    }

    // VAD is downloaded as a single file without unzipping
    // NOTE: Download & Update for unzipped ASR/TTS Files & Trans Files
    // this method support both download & update
    @SuppressWarnings("unchecked")
    private boolean downloadLangHelper(Map<String, Object> asrMetaData, Map<String, Object> transMetaData, Map<String, Object> ttsMetaData,
                                       Map<String, Object> modelInfo, String lang, boolean respectCancel, boolean isUserDownload, int genAtStart, downloadCallback callback) {
        // fallback: skip download if the lang is already downloaded
        Map<String, Object> metaDataField = (Map<String, Object>) modelInfo.get("metaData");
        boolean isFallback = metaDataField != null && Boolean.TRUE.equals(metaDataField.get("isFallback"));
        // In fallback mode an installed language returns true immediately, without calling
        // onDownloadCompletion.
        if (isFallback && ttsMetaData.containsKey(lang)) {
            Log.d(TAG, "downloadLangHelper: isFallback=true and lang=" + lang + " exists, skip download");
            return true;
        }
        // 1. find matching pack
        List<Map<String, Object>> packs = (List<Map<String, Object>>) modelInfo.get("packs");
        if (packs == null) {
            callback.onDownloadError(new Exception("packs field missing in modelInfo"));
            return false;
        }
        Map<String, Object> targetPack = null;
        for (Map<String, Object> pack : packs) {
            if (lang.equals(pack.get("modelLanguage"))) {
                targetPack = pack;
                break;
            }
        }
        if (targetPack == null) {
            callback.onDownloadError(new Exception("No pack found for lang=" + lang));
            return false;
        }
        String expId = (String) targetPack.getOrDefault("expId", "");
        // 2. get & sort aiOfflineFileList
        List<Map<String, Object>> fileList = (List<Map<String, Object>>) targetPack.get("aiOfflineFileList");
        if (fileList == null || fileList.isEmpty()) {
            callback.onDownloadError(new Exception("aiOfflineFileList empty for lang=" + lang));
            return false;
        }
        // Downloads run in the order vad, asr, translate, unknown types (3), then tts last. The
        // TTS entry is what marks a language as downloaded, so it is written only after the other
        // files have been saved.
        Map<String, Integer> typeOrder = new HashMap<>();
        typeOrder.put("vad", 0);
        typeOrder.put("asr", 1);
        typeOrder.put("translate", 2);
        typeOrder.put("tts", Integer.MAX_VALUE);
        // Sorting a copy leaves the server's list untouched, because the same modelInfo is reused
        // for other languages by the polling loop.
        fileList = new ArrayList<>(fileList);
        fileList.sort((a, b) -> {
            int oa = typeOrder.getOrDefault(a.get("modelType"), 3);
            int ob = typeOrder.getOrDefault(b.get("modelType"), 3);
            return Integer.compare(oa, ob);
        });
        File filesDir = appContext.getFilesDir();
        File baseDir = new File(appContext.getExternalFilesDir(null), "oneClickTrans");
        // 3. iterate
        int totalFiles = fileList.size();
        // NOTE: vad doesn't contribute totalPackSize and completedBytes
        long totalPackSize = 0L;
        // The total excludes vad; for example, asr 30 MB, translate 20 MB, tts 50 MB and vad 2 MB
        // give a total of 100 MB.
        for (Map<String, Object> fe : fileList) {
            String ft = (String) fe.get("modelType");
            if (!"vad".equals(ft) && fe.get("fileSize") instanceof Number) {
                totalPackSize += ((Number) fe.get("fileSize")).longValue();
            }
        }
        long completedBytes = 0L;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // build (modelType|metaKey → [expectedPartName, expectedMd5]) lookup from current aiOfflineFileList
        Map<String, String[]> taskPartInfo = new HashMap<>();
        for (Map<String, Object> fe : fileList) {
            String ft = (String) fe.get("modelType");
            String fp = (String) fe.get("filePath");
            String md5 = (String) fe.get("fileMd5");
            if (ft == null || fp == null) continue;
            String mk = ft.equals("vad") ? "vad" : lang;
            String partName = fp.substring(fp.lastIndexOf('/') + 1) + ".part";
            taskPartInfo.put(ft + "|" + mk, new String[]{partName, md5 != null ? md5 : ""});
        }
        // scan appContext.getFilesDir() for .part files and delete any that don't match the expected set.
        // Two independent checks catch stale cases:
        //   1. Filename not in expected names  → filePath/URL changed on server
        //   2. Filename valid but stored MD5 differs from server → same URL with new MD5
        File[] allPartFiles = filesDir.listFiles(f -> f.getName().endsWith(".part") && !f.getName().endsWith(".meta.part"));
        if (allPartFiles != null) {
            // Parts without a .meta file, and parts whose task is not in this pack (for example,
            // another language's), are left untouched; only parts of this pack's own tasks can be
            // deleted here.
            for (File partCandidate : allPartFiles) {
                File metaCandidate = new File(partCandidate.getAbsolutePath() + ".meta");
                if (!metaCandidate.exists()) continue;
                try {
                    String metaJson = new String(Files.readAllBytes(metaCandidate.toPath()));
                    Map<String, Object> metaMap = new Gson().fromJson(metaJson, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    String pModelType = (String) metaMap.get("modelType");
                    String pLang = (String) metaMap.get("lang");
                    String pMd5 = (String) metaMap.getOrDefault("fileMd5", "");
                    String taskKey = pModelType + "|" + pLang;
                    String[] expected = taskPartInfo.get(taskKey);
                    if (expected != null) {
                        // Task still exists: validate both partFileName and fileMd5
                        boolean nameChanged = !partCandidate.getName().equals(expected[0]);
                        boolean md5Changed = !pMd5.equals(expected[1]);
                        if (nameChanged || md5Changed) {
                            partCandidate.delete();
                            metaCandidate.delete();
                            Log.d(TAG, "downloadLangHelper: deleted stale part: " + partCandidate.getName()
                                    + " nameChanged=" + nameChanged + " md5Changed=" + md5Changed);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "downloadLangHelper: failed to read part meta: " + metaCandidate.getName());
                }
            }
        }
        for (int i = 0; i < totalFiles; i++) {
            // Checked before every file, so a delete or stop takes effect between files. A
            // transfer already under way is only ended by stopDownload's call cancel.
            if (respectCancel && deleteGeneration != genAtStart) {
                Log.d(TAG, "downloadLangHelper: delete detected (gen changed), stopping update for lang=" + lang);
                return false;
            }
            if (isUserDownload && userDownloadStopRequested) {
                Log.d(TAG, "downloadLangHelper: user stop requested, aborting lang=" + lang);
                return false;
            }
            List<String> remoteModelLanguage = new ArrayList<>();
            Map<String, Object> fileEntry = fileList.get(i);
            String modelType = (String) fileEntry.get("modelType");
            String fileUrl = (String) fileEntry.get("filePath");
            String remoteMD5 = (String) fileEntry.get("fileMd5");
            Object remoteLanguageInfo = fileEntry.get("modelLanguage");
            // A string such as "zh" becomes [zh, en], "en" stays [en], and "zh,en" stays as
            // parsed; a non-string value is used as the list itself.
            if (modelType.equals("translate")) {
                if (remoteLanguageInfo instanceof String) {
                    remoteModelLanguage = commonUtils.parseList((String) remoteLanguageInfo); // remoteLanguageInfo: "zh,en", "zh-hant,en" or "en"
                    // a single non-en lang gets en added as the mandatory second lang
                    if (remoteModelLanguage.size() == 1 && !remoteModelLanguage.get(0).equals("en")) {
                        remoteModelLanguage.add("en");
                    }
                } else {
                    remoteModelLanguage = (List<String>) remoteLanguageInfo; // remoteLanguageInfo: ["zh", "en"]
                }
            }
            if (modelType == null || fileUrl == null) continue;
            String metaKey;
            Map<String, Object> targetMeta;
            Object lock;
            File metaFile;
            // Maps each modelType to its metadata key, in-memory map, lock and file. VAD shares
            // the ASR file and lock but uses the fixed key "vad".
            switch (modelType) {
                case "asr":
                    metaKey = lang;
                    targetMeta = asrMetaData;
                    lock = ASRService.metaDataLock;
                    metaFile = new File(baseDir, ASRService.metaDataFile);
                    break;
                case "vad":
                    metaKey = "vad";
                    targetMeta = asrMetaData;
                    lock = ASRService.metaDataLock;
                    metaFile = new File(baseDir, ASRService.metaDataFile);
                    break;
                case "tts":
                    metaKey = lang;
                    targetMeta = ttsMetaData;
                    lock = TTSService.metaDataLock;
                    metaFile = new File(baseDir, TTSService.metaDataFile);
                    break;
                case "translate":
                    metaKey = lang;
                    targetMeta = transMetaData;
                    lock = TranslateService.metaDataLock;
                    metaFile = new File(baseDir, TranslateService.metaDataFile);
                    break;
                default:
                    Log.w(TAG, "downloadLangHelper: unknown modelType=" + modelType + ", skip");
                    continue;
            }
            Map<String, Object> langInfo = (Map<String, Object>) targetMeta.get(metaKey);
            // skip this file when the remote MD5 matches the local one
            long fileSize = fileEntry.get("fileSize") instanceof Number
                    ? ((Number) fileEntry.get("fileSize")).longValue() : 0L;
            String localMD5 = langInfo != null ? (String) langInfo.get("fileMd5") : null;
            // A matching MD5 skips the transfer, refreshes only expId, and still advances progress
            // by the file's size. For example, a matched 30 MB asr in a 100 MB pack reports 30%.
            if (remoteMD5 != null && remoteMD5.equals(localMD5)) {
                Log.d(TAG, "downloadLangHelper: MD5 match, skip download for modelType=" + modelType + " lang=" + lang + ", updating expId only");
                if (langInfo != null) {
                    langInfo.put("expId", expId);
                    putInMetaData(metaFile, lock, metaKey, langInfo, gson);
                }
                // NOTE: vad doesn't contribute totalPackSize and completedBytes
                if (!"vad".equals(modelType) && totalPackSize > 0) {
                    completedBytes = Math.min(completedBytes + fileSize, totalPackSize);
                    double packPercentage = Math.min(completedBytes * 100.0 / totalPackSize, 100.0);
                    callback.onProgress(packPercentage);
                }
                continue;
            }
            // download file into filesDir
            String zipFileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
            File zipFile = new File(filesDir, zipFileName);
            File partFile = new File(filesDir, zipFileName + ".part");
            File partMeta = new File(partFile.getAbsolutePath() + ".meta");
            // a changed fileMd5 in .part.meta means the partial download is outdated
            if (partFile.exists() && partMeta.exists()) {
                try {
                    String metaJson = new String(Files.readAllBytes(partMeta.toPath()));
                    Map<String, Object> metaMap = new Gson().fromJson(metaJson, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    String storedMd5 = (String) metaMap.getOrDefault("fileMd5", "");
                    if (!storedMd5.equals(remoteMD5 != null ? remoteMD5 : "")) {
                        partFile.delete();
                        partMeta.delete();
                        Log.d(TAG, "downloadLangHelper: fileMd5 changed for same URL, restarting download");
                    }
                } catch (IOException e) {
                    Log.w(TAG, "downloadLangHelper: failed to read .part.meta, restarting download");
                    partFile.delete();
                    partMeta.delete();
                }
            }
            // These copies exist because the lambda below may capture only effectively final
            // locals.
            long prevCompleted = completedBytes;
            boolean isVad = "vad".equals(modelType);
            long finalTotalPackSize = totalPackSize;
            boolean downloadOk = downloadFileWithResume(fileUrl, zipFile, partFile, partMeta,
                    modelType, metaKey, remoteMD5 != null ? remoteMD5 : "", isUserDownload,
                    bytesDownloaded -> {
                        if (!isVad && finalTotalPackSize > 0) {
                            double pct = Math.min((prevCompleted + bytesDownloaded) * 100.0 / finalTotalPackSize, 100.0);
                            callback.onProgress(pct);
                        }
                    });
            // Progress advances by the file's declared size, not by the bytes actually received.
            if (!isVad) {
                completedBytes = Math.min(completedBytes + fileSize, totalPackSize);
            }
            if (!downloadOk) {
                // distinguish a cancelled call (user stop) from other errors (update fail)
                if (isUserDownload && userDownloadStopRequested) {
                    Log.d(TAG, "downloadLangHelper: user stop requested, aborting lang=" + lang);
                    return false;
                }
                callback.onDownloadError(new Exception("Download failed: modelType=" + modelType + " lang=" + lang));
                return false;
            }
            // handle unzip folder
            String extractedPath = null;
            if (!isVad) {
                // The zip is deleted whether or not extraction succeeds. A null return from
                // unzipFile is treated as failure, and any other return is stored as currentDir.
                extractedPath = commonUtils.unzipFile(zipFile, filesDir);
                zipFile.delete();
                if (extractedPath == null) {
                    callback.onDownloadError(new Exception("Unzip failed: modelType=" + modelType + " lang=" + lang));
                    return false;
                }
            } else {
                extractedPath = zipFile.getAbsolutePath();
            }
            // Check for deletion after download but before committing metadata.
            // If deleteGeneration changed, the user deleted the lang while we were downloading.
            // Delete the newly downloaded file/dir and abort without writing metadata.
            if (respectCancel && deleteGeneration != genAtStart) {
                Log.d(TAG, "downloadLangHelper: delete detected during download, rolling back lang=" + lang + " modelType=" + modelType);
                if (!isVad) commonUtils.deleteDirectory(new File(extractedPath));
                else new File(extractedPath).delete();
                return false;
            }
            // NOTE: notice the difference between download & update
            if (langInfo == null) {
                // fresh download: init lastUsedDir as empty
                langInfo = new HashMap<>();
                langInfo.put("lastUsedDir", "");
                targetMeta.put(metaKey, langInfo);
            }
            // update meta data: if old currentDir exists and differs, shift it to lastUsedDir before overwriting
            String oldCurrentDir = (String) langInfo.get("currentDir");
            if (oldCurrentDir != null && !oldCurrentDir.equals(extractedPath)) {
                langInfo.put("lastUsedDir", oldCurrentDir);
            }
            langInfo.put("currentDir", extractedPath);
            langInfo.put("fileMd5", remoteMD5);
            langInfo.put("expId", expId);
            if (modelType.equals("translate")) {
                // In fallback mode a one-language list gets a second language: [fr] becomes [fr,
                // en] and [en] becomes [en, zh].
                if (isFallback && remoteModelLanguage.size() < 2) {
                    // add en as mandatory lang if the model isn't for en
                    if (!remoteModelLanguage.get(0).equals("en"))
                        remoteModelLanguage.add("en");
                    else
                        // if the model is only for en, add zh as mandatory
                        remoteModelLanguage.add("zh");
                }
                langInfo.put("modelLanguage", remoteModelLanguage);
            }
            // Each file's entry is saved as soon as that file is done, so after a later abort the
            // finished files are already recorded and are skipped by the MD5 check on the next
            // attempt.
            putInMetaData(metaFile, lock, metaKey, langInfo, gson);
        }
        callback.onDownloadCompletion();
        return true;
    }

    /**
     * Receives the cumulative byte count of the current file, including any bytes resumed from the
     * part file.
     */
    private interface ProgressListener {
        void onProgress(long bytesDownloaded);
    }

    // downloads url to destFile with HTTP Range support for resuming interrupted downloads.
    // partFile holds partial data; partMeta records modelType, lang, fileMd5 for identity checks.
    private boolean downloadFileWithResume(String url, File destFile, File partFile, File partMeta,
                                           String modelType, String metaKey, String remoteMD5,
                                           boolean isUserDownload, ProgressListener listener) {
        // Rejects null, blank, non-HTTP(S) and unparseable URLs before any request is made,
        // returning false.
        if (url == null) {
            Log.e(TAG, "downloadFileWithResume: url is null");
            return false;
        }
        url = url.trim();
        if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Log.e(TAG, "downloadFileWithResume: invalid URL: " + url);
            return false;
        }
        if (HttpUrl.parse(url) == null) {
            Log.e(TAG, "downloadFileWithResume: malformed URL: " + url);
            return false;
        }
        // A non-empty part file turns into a Range request; for example, 4096 existing bytes send
        // "bytes=4096-". The .part.meta is written only when starting from zero, so a resume keeps
        // the MD5 recorded when that part began.
        long existingBytes = partFile.exists() ? partFile.length() : 0L;
        // record modelType, lang, fileMd5 in .part.meta only for fresh downloads
        if (existingBytes == 0) {
            Map<String, String> metaMap = new HashMap<>();
            metaMap.put("modelType", modelType);
            metaMap.put("lang", metaKey);
            metaMap.put("fileMd5", remoteMD5);
            try (FileWriter fw = new FileWriter(partMeta, false)) {
                new Gson().toJson(metaMap, fw);
            } catch (IOException e) {
                Log.w(TAG, "downloadFileWithResume: failed to write .part.meta, resume tracking disabled");
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (existingBytes > 0) {
            requestBuilder.addHeader("Range", "bytes=" + existingBytes + "-");
        }
        Call call = client.newCall(requestBuilder.build());
        // Only user downloads are registered, so stopDownload can never cancel a polling update's
        // transfer.
        if (isUserDownload) {
            activeUserDownloadCall = call;
        }
        try (Response response = call.execute()) {
            int code = response.code();
            // A 416 means the server has no bytes past the part's length, so the part is taken as
            // the complete file.
            if (code == 416) {
                // Server says range not satisfiable — partFile is already complete
                partFile.renameTo(destFile);
                partMeta.delete();
                return true;
            }
            if (!response.isSuccessful() && code != 206) {
                Log.e(TAG, "downloadFileWithResume: HTTP " + code + " for " + url);
                return false;
            }
            boolean isResume = (code == 206);
            // A 200 reply to a Range request carries the whole file. The part is dropped, and
            // since append is false below, writing starts over.
            if (!isResume && existingBytes > 0) {
                // Server ignored Range header — restart from scratch
                partFile.delete();
                existingBytes = 0;
            }
            long contentLength = response.body() != null ? response.body().contentLength() : -1L;
            long totalBytes = (contentLength > 0) ? existingBytes + contentLength : -1L;
            try (InputStream is = response.body().byteStream();
                 FileOutputStream fos = new FileOutputStream(partFile, isResume)) {
                byte[] buffer = new byte[8192];
                long downloaded = existingBytes;
                int read;
                // Data is written straight to the part file, so an interruption keeps what arrived
                // and the next attempt resumes from there.
                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                    downloaded += read;
                    if (listener != null) listener.onProgress(downloaded);
                }
            }
            // The file is promoted and its meta removed only after the body has been read to the
            // end, so the stale-part scan no longer sees it.
            partFile.renameTo(destFile);
            partMeta.delete();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "downloadFileWithResume failed: " + e.getMessage());
            return false;
        } finally {
            // Cleared on every path so a later stopDownload cannot cancel a call that has already
            // finished.
            if (isUserDownload) activeUserDownloadCall = null;
        }
    }
}
