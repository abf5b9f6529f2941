// Stands in for the sherpa-onnx Java API: what a streaming recogniser has heard so far.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    public final String text;

    OnlineRecognizerResult(String text) {
        this.text = text;
    }
}
