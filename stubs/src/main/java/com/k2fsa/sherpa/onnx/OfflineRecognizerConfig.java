// Stands in for the sherpa-onnx Java API: the settings of a non-streaming recogniser.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    public FeatureConfig featConfig;
    public OfflineModelConfig modelConfig;
    public String decodingMethod = "greedy_search";
    public int maxActivePaths = 4;
    public String hotwordsFile = "";
    public float hotwordsScore = 1.5f;
    public String ruleFsts = "";
    public String ruleFars = "";
    public float blankPenalty;

    public OfflineRecognizerConfig(FeatureConfig featConfig, OfflineModelConfig modelConfig) {
        this.featConfig = featConfig;
        this.modelConfig = modelConfig;
    }
}
