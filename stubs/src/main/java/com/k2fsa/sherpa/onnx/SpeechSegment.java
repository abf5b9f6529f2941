// Stands in for the sherpa-onnx Java API: one stretch of speech the detector heard.
package com.k2fsa.sherpa.onnx;

public class SpeechSegment {
    /** Where the speech began, in samples since the last reset. */
    public final int start;
    public final float[] samples;

    SpeechSegment(int start, float[] samples) {
        this.start = start;
        this.samples = samples;
    }
}
