// Stands in for the sherpa-onnx Java API: synthesised sound, which can be saved as a 16-bit WAV.
package com.k2fsa.sherpa.onnx;

import java.io.File;

public class GeneratedAudio {
    public final float[] samples;
    public final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public boolean save(String filename) {
        Tools.writeWav(samples, samples.length, sampleRate, new File(filename));
        return true;
    }
}
