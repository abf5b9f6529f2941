// Stands in for the sherpa-onnx Java API: the feature settings of a recogniser.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    public int sampleRate = 16000;
    public int featureDim = 80;

    public static FeatureConfig getFeatureConfig(int sampleRate, int featureDim) {
        FeatureConfig config = new FeatureConfig();
        config.sampleRate = sampleRate;
        config.featureDim = featureDim;
        return config;
    }
}
