// Stands in for the sherpa-onnx Java API: the file of a Paraformer model.
package com.k2fsa.sherpa.onnx;

public class OfflineParaformerModelConfig {
    public String model = "";
}
