/*
 * Receives a run's events stage by stage: recognition, translation, then synthesized audio chunks
 * and the finished file, with an error hook for each stage.
 */
package com.pelrorex.oneClickTranslate;

import com.k2fsa.sherpa.onnx.GeneratedAudio;

public interface pipelineCallback {
    public void onRecognized(String content);
    public void onASRError(Throwable e);
    public void onASRCompletion();
    public void onTranslateError(Throwable e);
    public void onTranslateCompletion(String input, String result);
    public void onChunk(GeneratedAudio audio);
    public void onTTSError(Throwable e);
    public void onTTSCompletion();
    public void onTTSFile();
}
