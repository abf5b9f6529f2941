// Stands in for the sherpa-onnx Java API: the settings of a streaming recogniser.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    public FeatureConfig featConfig;
    public OnlineModelConfig modelConfig;
    public boolean enableEndpoint = true;

    public OnlineRecognizerConfig(FeatureConfig featConfig, OnlineModelConfig modelConfig) {
        this.featConfig = featConfig;
        this.modelConfig = modelConfig;
    }
}
