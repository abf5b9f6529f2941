// Stands in for the sherpa-onnx Java API: one utterance for a non-streaming recogniser; keeps the samples as 16 kHz.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    final Tools.Samples samples = new Tools.Samples();
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples.add(Tools.to16k(samples, sampleRate));
    }

    public void release() {
        samples.clear();
    }
}
