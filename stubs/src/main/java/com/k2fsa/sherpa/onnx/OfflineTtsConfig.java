// Stands in for the sherpa-onnx Java API: which synthesis model to load (the stand-in speaks with flite whatever it names).
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {

    public static OfflineTtsConfig getOfflineTtsConfig(String modelDir, String modelName, String tokens, String lexicon,
            String dataDir, String dictDir, String ruleFsts, String ruleFars, String modelType, String vocoder,
            int maxNumSentences, float noiseScale, float noiseScaleW, float lengthScale, int numThreads, String provider) {
        return new OfflineTtsConfig();
    }
}
