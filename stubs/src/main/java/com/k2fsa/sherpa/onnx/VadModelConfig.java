// Stands in for the sherpa-onnx Java API: the settings of the voice activity detector (the stand-in needs no model file).
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    public int sampleRate = 16000;
    public int windowSize = 512;
    public float minSilenceDuration = 0.25f;
    public float minSpeechDuration = 0.25f;

    public static VadModelConfig getVadModelConfig(String model) {
        return new VadModelConfig();
    }
}
