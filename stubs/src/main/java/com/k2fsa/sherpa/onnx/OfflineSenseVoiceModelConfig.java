// Stands in for the sherpa-onnx Java API: the file of a SenseVoice model.
package com.k2fsa.sherpa.onnx;

public class OfflineSenseVoiceModelConfig {
    public String model = "";
    public String language = "";
    public boolean useInverseTextNormalization = true;
}
