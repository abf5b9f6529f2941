// Stands in for the sherpa-onnx Java API: the files of a non-streaming transducer.
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    public String encoder = "";
    public String decoder = "";
    public String joiner = "";
}
