// Stands in for the sherpa-onnx Java API: the files of a Moonshine model.
package com.k2fsa.sherpa.onnx;

public class OfflineMoonshineModelConfig {
    public String preprocessor = "";
    public String encoder = "";
    public String uncachedDecoder = "";
    public String cachedDecoder = "";
}
