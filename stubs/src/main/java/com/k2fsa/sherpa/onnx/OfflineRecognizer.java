// Stands in for the sherpa-onnx Java API: a non-streaming recogniser. Decoding hands the stream's samples,
// as a 16 kHz WAV, to Debian's pocketsphinx_continuous (US English) and keeps the words it prints.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizer {
    public OfflineRecognizer(Object assetManager, OfflineRecognizerConfig config) {
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        stream.text = Tools.recognize(stream.samples.data, stream.samples.size);
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text, "en");
    }

    public void release() {
    }
}
