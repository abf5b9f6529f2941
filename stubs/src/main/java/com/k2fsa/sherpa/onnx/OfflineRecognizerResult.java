// Stands in for the sherpa-onnx Java API: what a non-streaming recogniser heard.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    public final String text;
    public final String lang;

    OfflineRecognizerResult(String text, String lang) {
        this.text = text;
        this.lang = lang;
    }
}
