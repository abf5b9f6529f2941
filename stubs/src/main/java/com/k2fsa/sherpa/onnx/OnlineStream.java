// Stands in for the sherpa-onnx Java API: the sound of a streaming recogniser since its last reset, as 16 kHz.
package com.k2fsa.sherpa.onnx;

public class OnlineStream {
    final Tools.Samples samples = new Tools.Samples();
    int decoded;
    String text = "";
    boolean finished;

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples.add(Tools.to16k(samples, sampleRate));
    }

    public void inputFinished() {
        finished = true;
    }

    public void release() {
        samples.clear();
    }
}
