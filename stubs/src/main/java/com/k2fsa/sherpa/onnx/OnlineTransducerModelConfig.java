// Stands in for the sherpa-onnx Java API: the files of a streaming transducer.
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    public String encoder = "";
    public String decoder = "";
    public String joiner = "";
}
