package com.pelrorex.oneClickTranslate;

/**
 * Receives recognition results, errors and completion from speech recognition.
 */
public interface ASRCallback {
    /**
     * When a partial or final result is available
     */
    void onRecognized(String result);
    /**
     * When a ASR error occurs
     */
    void onASRError(Throwable e);
    /**
     * When a ASR completed
     */
    void onASRCompletion();
}
