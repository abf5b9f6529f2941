/*
 * Wraps the native offline translation library. One shared instance holds model metadata read from
 * a JSON file under the app's external files dir, enables and disables models per language pair,
 * and translates text while filling the shared reporter's fields. On first creation it deletes
 * each model directory named by a lastUsedDir entry; later createService calls only reload the
 * metadata.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.tormeria.module.offline.OfflineTranslate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class TranslateService {
    private final Context appContext;
    private static final String TAG = "Translate";
    private static volatile TranslateService instance = null;
    private reportParadigmService reporter = null;
    private boolean isDomestic = true;
    /**
     * Maps a language code to its info map (currentDir, lastUsedDir, modelLanguage, expId); stays
     * empty when the metadata file is absent.
     */
    private Map <String, Object> modelMetaData = new HashMap<>();
    /**
     * Held while the metadata file is loaded into modelMetaData.
     */
    public static final Object metaDataLock = new Object();
    public static final String metaDataFile = "translateMetaData.json";
    private TranslateService(Context context, boolean isDomestic)throws Exception {
        this.appContext = context.getApplicationContext();
        this.reporter = reportParadigmService.createService(context, isDomestic);
        this.isDomestic = isDomestic;
        File translateMetaData = new File(appContext.getExternalFilesDir(null), "oneClickTrans/" + metaDataFile);
        if (translateMetaData.exists()) {
            synchronized (metaDataLock) {
                this.modelMetaData = commonUtils.loadConfig(translateMetaData.getAbsolutePath());
            }
        }
        for (Map.Entry<String, Object> entry : modelMetaData.entrySet()) {
            Map<String, Object> modelInfo = (Map<String, Object>) entry.getValue();
            String lastUsedModel = (String) modelInfo.get("lastUsedDir");
            if (lastUsedModel != null && !lastUsedModel.isBlank()) {
                File lastModelDir = new File(lastUsedModel);
                commonUtils.deleteDirectory(lastModelDir);
            }
        }
    }

    /**
     * After the first call the Context only locates the metadata file to re-read; the first call's
     * isDomestic stays in use.
     */
    public static TranslateService createService(Context ctx, boolean isDomestic) throws Exception {
        if (instance == null) {
            synchronized (TranslateService.class) {
                if (instance == null) {
                    instance = new TranslateService(ctx, isDomestic);
                }
            }
        }else{
            File translateMetaData = new File(ctx.getApplicationContext().getExternalFilesDir(null), "oneClickTrans/" + metaDataFile);
            if(translateMetaData.exists()) {
                synchronized (metaDataLock) {
                    instance.modelMetaData = commonUtils.loadConfig(translateMetaData.getAbsolutePath());
                }
            }
        }
        return instance;
    }

    /**
     * Records from, to and each language's expId on the reporter, calls the native translator and
     * removes every "<unk>" token. Any exception goes to callback and an empty string is returned,
     * so a blank result means failure.
     */
    public String translate(String inputContent, String from, String to, TranslateCallback callback){
        try {
            reporter.from = from;
            reporter.to = to;

            String fromExpId = "";
            String toExpId = "";
            Map<String, Object> modelInfo = (Map<String, Object>) modelMetaData.getOrDefault(from, new HashMap<>());
            fromExpId = (String) modelInfo.getOrDefault("expId","");
            // Keeps an expId already set earlier in the run; the pipeline clears these fields for
            // text runs.
            if (reporter.fromExpId.isEmpty()) {
                reporter.fromExpId = fromExpId;
            }
            modelInfo = (Map<String, Object>) modelMetaData.getOrDefault(to, new HashMap<>());
            toExpId = (String) modelInfo.getOrDefault("expId","");
            if(reporter.toExpId.isEmpty()) {
                reporter.toExpId = toExpId;
            }
            String translateResult = OfflineTranslate.translateFromJNI(inputContent, from, to);
            String cleaned = translateResult.replace("<unk>", "");
            reporter.translateResult = cleaned;
            return cleaned;
        }catch (Exception e){
            callback.onTranslateError(e);
            return "";
        }
    }

    /**
     * Registers the native model under the pair's key; the pipeline enables both legs of a pivot
     * route this way.
     */
    public synchronized void enableLang(Pair<String, String> langPair, String modelDir)throws Exception{
        String langPairKey = commonUtils.getLangPairKey(langPair);
        OfflineTranslate.initTranslateModel(langPairKey, modelDir);
        Log.d(TAG, "Translate model for langPair "+langPairKey+" initiated");
    }

    public synchronized void disableLang(Pair<String, String> langPair){
        String langPairKey = commonUtils.getLangPairKey(langPair);
        OfflineTranslate.deleteTranslateModel(langPairKey);
        Log.d(TAG, "Translate model for langPair "+langPairKey+" removed");
    }

    public String[] getEnabledLangs(){
        return OfflineTranslate.getAllLoadedModels();
    }

    public Map<String, Object> getModelMetaData() {
        return modelMetaData;
    }
}
