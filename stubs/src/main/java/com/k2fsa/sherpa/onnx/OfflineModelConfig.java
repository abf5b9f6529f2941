// Stands in for the sherpa-onnx Java API: which non-streaming model to load (the stand-in listens with pocketsphinx whatever it names).
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    public OfflineWhisperModelConfig whisper;
    public OfflineSenseVoiceModelConfig senseVoice;
    public OfflineTransducerModelConfig transducer;
    public OfflineParaformerModelConfig paraformer;
    public OfflineMoonshineModelConfig moonshine;
    public String tokens = "";
    public String modelType = "";
    public String modelingUnit = "";
    public String bpeVocab = "";
}
