// Stands in for the sherpa-onnx Java API: a streaming recogniser. Each decode hands everything heard since the
// last reset, as a 16 kHz WAV, to Debian's pocketsphinx_continuous; a stream is ready once a second of new sound
// has come in (or its input is finished). Endpoints follow sherpa's default rules on trailing silence.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizer {
    private static final int CHUNK = Tools.RATE;

    private final OnlineRecognizerConfig config;

    public OnlineRecognizer(Object assetManager, OnlineRecognizerConfig config) {
        this.config = config;
    }

    public OnlineStream createStream() {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        int fresh = stream.samples.size - stream.decoded;
        return fresh >= CHUNK || (stream.finished && fresh > 0);
    }

    public void decode(OnlineStream stream) {
        stream.text = Tools.recognize(stream.samples.data, stream.samples.size);
        stream.decoded = stream.samples.size;
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult(stream.text);
    }

    /** 2.4 s of silence with nothing heard, 1.2 s after words, or 20 s of sound. */
    public boolean isEndpoint(OnlineStream stream) {
        if (!config.enableEndpoint) return false;
        float silence = Tools.trailingSilence(stream.samples) / (float) Tools.RATE;
        if (stream.text.isEmpty()) return silence >= 2.4f;
        return silence >= 1.2f || stream.samples.size >= 20 * Tools.RATE;
    }

    public void reset(OnlineStream stream) {
        stream.samples.clear();
        stream.decoded = 0;
        stream.text = "";
    }

    public void release() {
    }
}
