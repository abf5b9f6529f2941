/*
 * Sends the record of one translation session to a report endpoint as a multipart form. The parts
 * are a JSON "data" field, plus the recorded and TTS WAV files when their paths name existing
 * files. Services write the session into the public volatile fields, and report reads whatever
 * they hold at the moment it is called. One instance is shared through createService. The URL
 * comes from the oneClickTranslate.reportUrl system property when it is set, and otherwise from
 * isDomestic.
 */
package com.pelrorex.oneClickTranslate;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the record of one translation session (texts, languages, timing, audio) to the report endpoint
 */
public class reportParadigmService {
    private static final String TAG = "Report";
    /**
     * volatile is needed for the double-checked locking in createService to publish a fully built
     * instance.
     */
    private static volatile reportParadigmService instance;
    private final Context appContext;
    private boolean isDomestic = true;
    private backgroundWatcher watcher = backgroundWatcher.getInstance();

    // the current session, set by the services
    public volatile String asrContent = "";
    public volatile String translateResult = "";
    public volatile String from = "";
    public volatile String to = "";
    public volatile String fromExpId = "";
    public volatile String toExpId = "";
    public volatile long startTimeStamp = 0L;
    public volatile long endTimeStamp = 0L;
    public volatile String recordWavPath = "";
    public volatile String ttsWavPath = "";

    private static final String DOMESTIC_REPORT_URL = "https://models-domestic.example/ai/api/v1/translate/ab/report";
    private static final String OVERSEAS_REPORT_URL = "https://models-overseas.example/ai/api/v1/translate/ab/report";
    /**
     * One client is shared by every report. The 30 s write timeout is the longest because the body
     * may carry two WAV files.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private reportParadigmService(Context context, boolean isDomestic) {
        // Keeping the application context means the singleton holds no Activity.
        appContext = context.getApplicationContext();
        this.isDomestic = isDomestic;
    }

    /**
     * The context and isDomestic of the first call win; later calls get the same instance and
     * their arguments are ignored.
     */
    public static reportParadigmService createService(Context context, boolean isDomestic) {
        if (instance == null) {
            synchronized (reportParadigmService.class) {
                if (instance == null) {
                    instance = new reportParadigmService(context, isDomestic);
                }
            }
        }
        return instance;
    }

    /**
     * Reports the current session with its result code (0 = success) and message; failures are only logged
     */
    public void report(int code, String message) {
        try {
            Map<String, Object> record = new HashMap<>();
            record.put("code", code);
            record.put("message", message);
            record.put("sdkVersion", ModelService.SDK_VERSION);
            record.put("deviceId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            record.put("asrContent", asrContent);
            record.put("translateResult", translateResult);
            record.put("from", from);
            record.put("to", to);
            record.put("fromExpId", fromExpId);
            record.put("toExpId", toExpId);
            record.put("startTimeStamp", startTimeStamp);
            record.put("endTimeStamp", endTimeStamp);
            // Read when the report is sent, so it holds the watcher's count at that moment.
            record.put("backgroundSwitchCount", watcher.getBackgroundSwitchCount());
            MultipartBody.Builder body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("data", new Gson().toJson(record));
            File recordWav = new File(recordWavPath);
            // A blank path is skipped before the existence check, so a session without a recording
            // sends only the JSON part.
            if (!recordWavPath.isBlank() && recordWav.exists()) {
                body.addFormDataPart("recordWav", recordWav.getName(), RequestBody.create(recordWav, MediaType.parse("audio/wav")));
            }
            File ttsWav = new File(ttsWavPath);
            if (!ttsWavPath.isBlank() && ttsWav.exists()) {
                body.addFormDataPart("ttsWav", ttsWav.getName(), RequestBody.create(ttsWav, MediaType.parse("audio/wav")));
            }
            // The property is read on each report, so it can be set after createService.
            String reportUrl = System.getProperty("oneClickTranslate.reportUrl", isDomestic ? DOMESTIC_REPORT_URL : OVERSEAS_REPORT_URL);
            Request request = new Request.Builder().url(reportUrl).post(body.build()).build();
            // Only the status is logged; the body is not read and a non-2xx code is not treated as
            // a failure.
            try (Response response = client.newCall(request).execute()) {
                Log.d(TAG, "report sent: HTTP " + response.code());
            }
        } catch (Exception e) {
            // Every failure, network errors included, ends here, so the caller never learns that a
            // report was lost.
            Log.e(TAG, "report failed: " + e.getMessage());
        }
    }
}
