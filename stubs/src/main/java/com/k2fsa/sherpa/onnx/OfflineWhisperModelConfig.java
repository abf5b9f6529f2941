// Stands in for the sherpa-onnx Java API: the files of a Whisper model.
package com.k2fsa.sherpa.onnx;

public class OfflineWhisperModelConfig {
    public String encoder;
    public String decoder;
    public String language = "";
    public String task = "transcribe";
    public int tailPaddings = -1;

    public OfflineWhisperModelConfig(String encoder, String decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }
}
