// Stands in for the sherpa-onnx Java API: which streaming model to load (the stand-in listens with pocketsphinx whatever it names).
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    public OnlineTransducerModelConfig transducer;
    public String tokens = "";
}
